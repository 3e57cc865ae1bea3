/*
 * Shows a map page from the connected device's web server and, once it loads, passes it a location
 * taken from the activity's "weizhi" intent extra.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

//位置地图
public class BaiDuDiTuView extends BaseView implements GalnodexWebView.JsCallbackListener {
    GalnodexWebView mGalnodexWebView;
    /**
     * Holds two values joined by "&", read once in Init.
     */
    String mstrLocation;

    public BaiDuDiTuView(Context context) {
        super(context);
    }

    public BaiDuDiTuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiDuDiTuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiDuDiTuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("位置地图"), false, true);
        EnableSwipe(true);
        // The extra is read from the hosting activity's intent and must be present for
        // LoadFinished to work.
        mstrLocation = GetActivity().getIntent().getStringExtra("weizhi");
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        String strPageUrl = String.format("baidumap.html?time=%d", CommonUtil.GetUrlTime());
        // The page is loaded from the current device's address and web port, with a time parameter
        // added to the query.
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strPageUrl);

        return this;
    }

    /**
     * The page's JS calls are accepted but ignored.
     */
    @Override
    public String jsMethod(String name, String value) {
        return "";
    }

    @Override
    public void LoadFinished(WebView view) {
        // The extra must contain "&" with both parts present; for example "12.5&34.25" produces
        // SetLocation(12.5, 34.25).
        String[] fLines = mstrLocation.split("&");
        //加载网页传递参数
        String strlocations = String.format("SetLocation(%s, %s)",fLines[0], fLines[1]);
        // The values go in unquoted, so each part must be valid JavaScript on its own, such as a
        // number.
        mGalnodexWebView.RunJsFunction(strlocations);
    }
}
