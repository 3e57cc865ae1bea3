/*
 * Shows devicefilter.html from the connected device's web server in a web view, under a translated
 * title, with swiping enabled. The view registers itself as the page's JavaScript callback
 * listener, but neither callback acts: LoadFinished is empty and jsMethod ignores every call.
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

public class DeviceFilterView extends BaseView
	implements GalnodexWebView.JsCallbackListener {

	GalnodexWebView mGalnodexWebView = null;

	public DeviceFilterView(Context context) {
		super(context);
	}

	public DeviceFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeviceFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DeviceFilterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public BaseView Init(Context context) {

		super.Init(context);

		SetBodyView(R.layout.view_webview, Language.Text("设备过滤"), false, true);
		EnableSwipe(true);

		mGalnodexWebView = findViewById(R.id.webview_main);
		mGalnodexWebView.InitWebView(mContext);
		mGalnodexWebView.SetJsCallbackListener(this);
		String strMethodName = String.format("devicefilter.html?time=%d", CommonUtil.GetUrlTime());
		// Host and port come from the application's current device item.
		mGalnodexWebView.LoadUrl(
				((GlobalApplication)mApp).GetDeviceItem().strIpAddr,
				((GlobalApplication)mApp).GetDeviceItem().iWebPort,
				strMethodName
		);

		return DeviceFilterView.this;
	}

	@Override
	public void LoadFinished(WebView webView) {
	}

	/**
	 * Every function name and parameter is ignored, and the page gets an empty string back.
	 */
	@Override
	public String jsMethod(String strFunc, String strParam) {

		return "";
	}
}
