/*
 * Shows a day list for the year and month passed in, loaded from a page on the device, and hands a
 * picked day to MediaFlowView. Year and month arrive as extras on the activity's intent. Init
 * takes them and removes them, and jsMethod writes them back with the picked day just before it
 * creates the next page, so the intent carries the values only from one page to the next.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

/**
 * Day list for one year and month, taken from the activity intent; picking a day opens
 * MediaFlowView.
 */
public class MediaDayListView extends BaseView implements GalnodexWebView.JsCallbackListener {

    public MediaDayListView(Context context) {
        super(context);
    }

    public MediaDayListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaDayListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediaDayListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    GalnodexWebView mGalnodexWebView = null;
    String mstrYear, mstrMonth;

    @Override
    public BaseView Init(Context context) {
        super.Init(context);

        Intent inIntent = GetActivity().getIntent();
        mstrYear = inIntent.getStringExtra("year");
        // Removing each extra after reading it keeps a later page from picking up a stale year or
        // month.
        inIntent.removeExtra("year");
        mstrMonth = inIntent.getStringExtra("month");
        inIntent.removeExtra("month");

        // A null or empty month titles the page with the year alone; otherwise the title is
        // year-month.
        String strTitle = mstrMonth == null || mstrMonth.length() == 0 ? mstrYear : mstrYear + "-" + mstrMonth;
        SetBodyView(R.layout.view_webview, strTitle, false, true);

        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        String strPath = String.format("mediadaylist.html?year=%s&month=%s&time=%d", mstrYear, mstrMonth, CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iWebPort, strPath);

        return this;
    }

    @Override
    public String jsMethod(String strFunction, String strJson) {
        // The picked day is the value the page sent with /daysel; it is written to the intent
        // before MediaFlowView is created, so that page's Init runs with all three extras set.
        if (strFunction.equals("/daysel")) {
            // only one day flow on the stack
            RemoveView(MediaFlowView.class.getName());
            GetActivity().getIntent().putExtra("year", mstrYear);
            GetActivity().getIntent().putExtra("month", mstrMonth);
            GetActivity().getIntent().putExtra("day", strJson);
            AddView(new MediaFlowView(mContext).Init(mContext));
        }
        return "";
    }

    @Override
    public void LoadFinished(WebView WebView) {
    }
}
