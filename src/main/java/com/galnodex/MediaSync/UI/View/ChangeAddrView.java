/*
 * Lets the user move a media item's location on a map page served by the connected device and
 * submit the change. Init takes the item id, original GPS string and address from the intent and
 * loads changeaddr.html, and LoadFinished then passes the original GPS to the page. Page moves
 * arrive through jsMethod at GpsUpdate, which stores the pending values and shows a submit label.
 * Tapping the head's right button sends them on a worker thread, then shows the result, broadcasts
 * a notice on success and closes the view on the UI thread.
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
import com.galnodex.MediaSync.Util.Tools;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import java.util.Locale;

import org.json.JSONObject;

public class ChangeAddrView extends BaseView
	implements GalnodexWebView.JsCallbackListener{

	GalnodexWebView mGalnodexWebView = null;

	/**
	 * Original values from the intent: mstrGps is the baseline GpsUpdate compares against, and
	 * mstrAddr decides addrchange in the success notice.
	 */
	String mstrGps;
	String mstrAddr;
	long miItemID;

	/**
	 * Pending values from the page's last /gpsupdate, sent on submit; both stay null until the
	 * page reports a position.
	 */
	String mstrTmpGps;
	String mstrTmpAddr;

	public ChangeAddrView(Context context) {
		super(context);
	}

	public ChangeAddrView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChangeAddrView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ChangeAddrView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void OnDestroy() {
		super.OnDestroy();

		Tools.HideKeyboard(ChangeAddrView.this);
	}

	@Override
	public BaseView Init(Context context) {

		super.Init(context);

		SetBodyView(R.layout.view_webview, Language.Text("位置地图"), false, true);

		SetMaxRangeX(50);

		// The id extra must hold a decimal number; if it is missing or not numeric, Long.parseLong
		// throws and Init fails.
		miItemID = Long.parseLong(GetActivity().getIntent().getStringExtra("id"));
		mstrGps = GetActivity().getIntent().getStringExtra("gps");
		mstrAddr = GetActivity().getIntent().getStringExtra("addr");

		mGalnodexWebView = findViewById(R.id.webview_main);
		mGalnodexWebView.InitWebView(mContext);
		mGalnodexWebView.SetJsCallbackListener(this);
		String strMethodName = String.format("changeaddr.html?&time=%d", CommonUtil.GetUrlTime());
		mGalnodexWebView.LoadUrl(
				((GlobalApplication)mApp).GetDeviceItem().strIpAddr,
				((GlobalApplication)mApp).GetDeviceItem().iWebPort,
				strMethodName
		);

		return ChangeAddrView.this;
	}

	@Override
	public String jsMethod(String strFunc, String strParam) {

		if (strFunc.equals("/gpsupdate")) {
			GpsUpdate(strParam);
		}

		return "";
	}

	@Override
	public void LoadFinished(WebView webView) {

		// The original GPS string goes unescaped between double quotes as the argument of the
		// page's SetLocation call.
		String strMethod = String.format("SetLocation(\"%s\")", mstrGps);
		mGalnodexWebView.RunJsFunction(strMethod);
	}

	void GpsUpdate(String strValue) {

		try {

			JSONObject json = new JSONObject(strValue);

			String strLong = json.optString("long");
			String strLat = json.optString("lat");
			String strAddr = json.optString("addr");

			// With no address, the head label is cleared and the method returns before any pending
			// value changes, so earlier pending values stay as they were.
			if (strAddr.length() == 0) {
				((HeadView) GetHeadView()).SetRightText("");
				return;
			}
			// The address is kept even when the coordinates below are missing or unparsable; a
			// non-numeric long or lat makes Float.parseFloat throw into the catch, which leaves
			// the head label unchanged.
			mstrTmpAddr = strAddr;

			if (strLong.length() == 0 || strLat.length() == 0) {
				((HeadView) GetHeadView()).SetRightText("");

			} else {

				// The same format is compared with mstrGps just below. For example, long 116.4 and
				// lat 39.9 give "B-116.400002&39.900002" (float precision, six decimals, decimal
				// point).
				String strGps = String.format(Locale.US, "B-%f&%f"
						, Float.parseFloat(strLong)
						, Float.parseFloat(strLat)
				);

				// Submit is offered only when the position differs from the original. Moving back
				// to the original hides it again.
				if (!mstrGps.equals(strGps)) {
					((HeadView) GetHeadView()).SetRightText(Language.Text("提交"));
					mstrTmpGps = strGps;
				} else {
					((HeadView) GetHeadView()).SetRightText("");
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {

		super.onClick(view);

		if (view.getId() == R.id.rl_headright) {
			HeadViewRightButtonDidClicked();
		}
	}

	void HeadViewRightButtonDidClicked() {

		// Host and port are read on the clicking thread and captured as finals; the worker thread
		// makes the blocking network call.
		final String strServerIp = ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
		final int iWebPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;
		new Thread(new Runnable() {

			@Override
			public void run() {

				JSONObject jsonRoot = MediaSyncNetworkFactory.UpdateGpsLocation(
						strServerIp,
						iWebPort,
						miItemID,
						mstrTmpGps,
						mstrTmpAddr
				);

				// Toasts and view removal are posted back to the UI thread.
				GetActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Status 0 counts as failure, and optInt also gives 0 when the key is
						// absent; the view then closes with no broadcast.
						if (jsonRoot.optInt("status") == 0) {
							CommonUtil.Toast(mContext, Language.Text("修改失败!"));
							RemoveView(ChangeAddrView.this);
							return;

						} else {
							CommonUtil.Toast(mContext, Language.Text("成功修改拍摄位置!"));
						}

						// addrchange is 1 when the submitted address text differs from the
						// original addr extra, else 0.
						int iAddrChange = 0;
						if (!mstrTmpAddr.equals(mstrAddr)) {
							iAddrChange = 1;
						}

						// JSONObject.quote adds the surrounding quotes and escapes the text, so
						// the bare %s slots give valid JSON strings.
						String strMsg = String.format("{\"btype\":%d, \"itemid\":%d, \"gps\":%s, \"addr\":%s, \"addrchange\":%d}"
								, MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAGPSADDRUPDATE
								, miItemID
								, JSONObject.quote(mstrTmpGps)
								, JSONObject.quote(mstrTmpAddr)
								, iAddrChange
						);

						SendBroadCast(NOTIFY_NOTICE, strMsg);
						RemoveView(ChangeAddrView.this);
					}
				});
			}
		}).start();
	}
}
