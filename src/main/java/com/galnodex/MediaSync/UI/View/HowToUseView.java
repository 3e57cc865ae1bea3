/*
 * Help screen that shows a web page served by the selected device in an embedded web view, with a
 * header button that opens the privacy screen. Init loads "howtouse.html" from the address and web
 * port of the device held by GlobalApplication, so a device must already be selected. Calls from
 * the page's JavaScript reach jsMethod, which always answers with an empty string, and
 * LoadFinished does nothing.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

public class HowToUseView extends BaseView implements GalnodexWebView.JsCallbackListener {
    GalnodexWebView mGalnodexWebView=null;
    public HowToUseView(Context context) {
        super(context);
    }

    public HowToUseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HowToUseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HowToUseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("使用说明"), false, true);

        EnableSwipe(true);
        ((HeadView) GetHeadView()).SetRightText(Language.Text("隐私"));

        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);
        // The time value from CommonUtil.GetUrlTime is added as a query parameter, so each load
        // requests a distinct URL.
        String strPath = String.format("howtouse.html?time=%d", CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strPath);

        return this;
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The header's right button, labelled for privacy, opens YinSiView on top of this view.
        if (view.getId() == R.id.rl_headright) {
            YinSiView aYinSiView = new YinSiView(mContext);
            aYinSiView.Init(mContext);
            AddView(aYinSiView);
        }

    }


    @Override
    public void LoadFinished(WebView view) {

    }

    @Override
    public String jsMethod(String methodName, String paramJson) {

        // Every JavaScript call gets an empty string, whatever its method name or parameters.
        return "";
    }
}
