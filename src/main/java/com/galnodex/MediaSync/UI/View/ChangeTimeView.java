/*
 * Lets the user change a media item's capture time on a page served by the connected device. Init
 * reads the item id, type and original time from the intent and loads changetime.html with the
 * language name and the scaled time in the query. The page reports each new value through
 * jsMethod, which stores it in miNewTime and shows a submit label only when it differs from the
 * original. Tapping the head's right button sends miNewTime on a worker thread, then toasts the
 * result and, on success, broadcasts a notice and closes the view.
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
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import org.json.JSONObject;

public class ChangeTimeView extends BaseView
	implements GalnodexWebView.JsCallbackListener{

	GalnodexWebView mGalnodexWebView = null;

	/**
	 * miNewTime holds the page's latest reported value and is 0 until the first /timeupdate.
	 */
	long miItemID;
	int miItemType;
	long miTime;
	long miNewTime;

	public ChangeTimeView(Context context) {
		super(context);
	}

	public ChangeTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChangeTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ChangeTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public BaseView Init(Context context) {

		super.Init(context);

		SetBodyView(R.layout.view_webview, Language.Text("修改时间"), false, true);
		EnableSwipe(true);

		miItemID = Long.parseLong(GetActivity().getIntent().getStringExtra("id"));
		miItemType = Integer.parseInt(GetActivity().getIntent().getStringExtra("type"));
		miTime = Long.parseLong(GetActivity().getIntent().getStringExtra("time"));

		mGalnodexWebView = findViewById(R.id.webview_main);
		mGalnodexWebView.InitWebView(mContext);
		mGalnodexWebView.SetJsCallbackListener(this);
		// The page gets miTime times 1000, e.g. 60 becomes 60000, while /timeupdate values are
		// compared with miTime unscaled, so they must use the intent's unit.
		String strMethodName = String.format("changetime.html?languagename=%s&time=%d"
				, Language.GetLanguageName(Language.GetInstance().GetLanguageID())
				, miTime * 1000);
		mGalnodexWebView.LoadUrl(
				((GlobalApplication)mApp).GetDeviceItem().strIpAddr,
				((GlobalApplication)mApp).GetDeviceItem().iWebPort,
				strMethodName
		);

		return ChangeTimeView.this;
	}

	@Override
	public void onClick(View view) {

		super.onClick(view);

		if (view.getId() == R.id.rl_headright) {
			HeadViewRightButtonDidClicked();
		}
	}

	void HeadViewRightButtonDidClicked() {

		final String strServerIp = ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
		final int iWebPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;
		// Host and port are captured on the clicking thread; the blocking update call runs on the
		// worker, and the result is handled on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				JSONObject jsonRoot = MediaSyncNetworkFactory.UpdateItemPaiSheTime(
						strServerIp,
						iWebPort,
						miItemID,
						miNewTime
				);

				GetActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// On failure, status 0 or a missing status key, only a toast is shown and
						// the view stays open, so the user can submit again.
						if (jsonRoot.optInt("status") == 0) {
							CommonUtil.Toast(mContext, Language.Text("修改失败!"));

							return;
						} else {
							CommonUtil.Toast(mContext, Language.Text("成功修改拍摄时间!"));
						}

						// Sent only on success: oldtime is the intent's time and newtime the last
						// value the page reported.
						String strMsg = String.format("{\"btype\":%d, \"itemid\":%d, \"itemtype\":%d, \"oldtime\":%d, \"newtime\":%d}"
								, MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAPAISHETIMEUPDATE
								, miItemID
								, miItemType
								, miTime
								, miNewTime
						);

						SendBroadCast(NOTIFY_NOTICE, strMsg);
						RemoveView(ChangeTimeView.this);
					}
				});
			}
		}).start();

	}

	@Override
	public String jsMethod(String strFunc, String strParam) {

		if (strFunc.equals("/timeupdate")) {

			// A non-numeric parameter makes Long.parseLong throw out of jsMethod; reporting the
			// original time again clears the submit label.
			miNewTime = Long.parseLong(strParam);
			if (miNewTime == miTime) {
				((HeadView) GetHeadView()).SetRightText("");
			} else {
				((HeadView) GetHeadView()).SetRightText(Language.Text("提交"));
			}
		}

		return "";
	}

	/**
	 * Nothing is pushed after loading, because the page gets its starting time and language
	 * through the URL query.
	 */
	@Override
	public void LoadFinished(WebView webView) {
	}
}
