/*
 * Shows an about-device web page served by the connected device: Init sets up the body and title,
 * enables swipe, prepares the web view and loads the page from the device's address and web port.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

//关于设备
public class AboutDeviceView extends BaseView {
    /**
     * Found in the body layout during Init; it is null until Init runs.
     */
    GalnodexWebView mGalnodexWebView;

    /**
     * The constructors only pass through; all setup happens in Init, which the caller must run
     * before the view is usable.
     */
    public AboutDeviceView(Context context) {
        super(context);
    }

    public AboutDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AboutDeviceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("关于设备"), false, true);
        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);

        // Adds a time query parameter, so a value of 123 gives "aboutdevice.html?time=123".
        String strPageUrl = String.format("aboutdevice.html?time=%d", CommonUtil.GetUrlTime());
        // Host and port come from the application's current device item, so mApp must be a
        // GlobalApplication with that item set.
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strPageUrl);

        return this;
    }


}
