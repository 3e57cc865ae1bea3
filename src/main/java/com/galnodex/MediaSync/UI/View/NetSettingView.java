/*
 * Shows the device's network settings page in a web view, with Ethernet and Wi-Fi flags in the
 * query. Soft keyboard show and hide events are forwarded to the page, the show event carrying the
 * keyboard's height as a fraction of the web view's height. The back key is handed to the page
 * instead of closing the view. The view closes only when the page calls back "/canback".
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.SoftKeyBoardListener;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import java.util.Locale;

public class NetSettingView extends BaseView implements GalnodexWebView.JsCallbackListener {

    public NetSettingView(Context context) {
        super(context);
    }

    public NetSettingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NetSettingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NetSettingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, "\u7f51\u7edc\u8bbe\u7f6e", false, true);
        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        int wifi = ((GlobalApplication) mApp).GetDeviceItem().bWifiEnable ? 1 : 0;
        int eth = ((GlobalApplication) mApp).GetDeviceItem().bEthEnable ? 1 : 0;

        // Same query layout as the media settings page: time, then eth and wlan as 0/1 flags.
        String strUrl = String.format("netsetting.html?time=%d&eth=%d&wlan=%d", CommonUtil.GetUrlTime(),eth,wifi);
        mGalnodexWebView.LoadUrl(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iWebPort, strUrl);
        // Registered after the page load is started; the callbacks only run JavaScript on the web
        // view set up above.
        InitKeyBoard();
        return this;
    }

    void InitKeyBoard()
    {
        SoftKeyBoardListener.setListener(GetActivity(),
                new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                Display display = GetActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int displayHeight = size.y;
                double dKeyboardHeight = height * 1.0;
                double dWebViewHeight = mGalnodexWebView.getHeight() * 1.0;
                // The page receives a ratio, not pixels. For example, a 600 px keyboard over a
                // 1800 px web view gives 0.333, sent as "OnKeyBoardShow(0.333)". Locale.US keeps
                // the decimal point a dot whatever the device locale.
                double dHeightScale = dKeyboardHeight / dWebViewHeight;
                String url = String.format(Locale.US, "OnKeyBoardShow(%.3f)",dHeightScale);
                mGalnodexWebView.RunJsFunction(url);
            }

            @Override
            public void keyBoardHide(int height) {
                mGalnodexWebView.RunJsFunction("OnKeyBoardHide()");
            }
        });
    }


    @Override
    public boolean OnKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed by returning true, and the page decides what to do.
        // Closing happens only through the "/canback" callback.
        mGalnodexWebView.RunJsFunction("OnKeyBack()");
        return true;
    }

    @Override
    public String jsMethod(String apiName, String jsonStr) {
        if(apiName.equals("/canback")) {
            // The only page callback handled; it removes this view from the view stack.
            RemoveView(this);
        }
        return "";
    }

    @Override
    public void LoadFinished(WebView view) {

    }

    GalnodexWebView mGalnodexWebView;
}
