/*
 * Turns a WebView into a two-way bridge between page script and native code. InitWebView
 * configures settings, installs a client that reacts to load errors and page completion, and
 * exposes a JsCallback object to script. Script sends a length-prefixed message through jsMethod.
 * On the UI thread that message is shown as a toast, handed to a BaseRequestNode on a worker
 * thread, or passed to the JsCallbackListener, and each reply goes back through
 * g_JsCallback.CallBack(tag, result), which the page must define. The error page is static, so
 * every instance shares it.
 */
package com.galnodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnodex.sdk.SdkUtils.CommonUtil;

public class GalnodexWebView extends WebView {
	/**
	 * Must be set for any script message to be handled; while it is null, jsMethod only logs.
	 */
	JsCallbackListener mJsCallbackListener = null;
	JsUrlRequestListener mJsUrlRequestListener = null;

	// 错误加载页面 可以是本地页面
	public static String mstrErrorPage;

	public static final boolean USINGCACHE = false;

	public static void SetErrorPage(String strUrl) {
		mstrErrorPage = strUrl;
	}

	public GalnodexWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalnodexWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GalnodexWebView(Context context) {
		super(context);
	}
	/**
	 * Call before loading content so the settings, client and bridge are in place for the first
	 * page.
	 */
	public void InitWebView(Context context) 
	{
		WebSettings webSetting = getSettings();
		getSettings().setJavaScriptEnabled(true);

		webSetting.setAllowUniversalAccessFromFileURLs(false);
		webSetting.setAllowFileAccessFromFileURLs(false);

		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setSupportZoom(false);
		webSetting.setBuiltInZoomControls(false);
		webSetting.setDisplayZoomControls(false);
		webSetting.setMediaPlaybackRequiresUserGesture(false);
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭缓存机制
		webSetting.setAllowFileAccess(true);
		webSetting.setLoadsImagesAutomatically(true);
		webSetting.setDefaultTextEncodingName("utf-8");
		webSetting.setDomStorageEnabled(true);

		setWebChromeClient(new WebChromeClient());
		
		setWebViewClient(GetWebViewClient(context));

		// Script can reach this object only in pages loaded after the call, under the global name
		// JsCallback.
		addJavascriptInterface(new JsCallback(context), "JsCallback");
	}

	public static interface JsCallbackListener {
		public String jsMethod(String strAction, String strParam);
        public void LoadFinished(final WebView web);
	}

	/**
	 * Lets native code route chosen actions to a BaseRequestNode that runs off the UI thread;
	 * returning null falls back to JsCallbackListener.
	 */
	public interface JsUrlRequestListener {
		public BaseRequestNode GetRequestNode(String strAction);
	}

	// escapes a value for use inside a single-quoted JS string literal
	static String EscapeJs(String str) {
		if (str == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by later replacements are not
		// escaped again; for example a'b becomes a\'b.
		return str.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	public class JsCallback {
		Context mContext;

		public JsCallback(Context context) {
			mContext = context;
		}

		/**
		 * Called from script on a WebView background thread. The message has the form "<n>
		 * <tag><m> <action><value>", where n and m are the lengths of tag and action. For "3 abc6
		 * /toastHello", the token 3 gives end index 3+1+1=5, tag=substring(2,5)=abc and the rest
		 * is "6 /toastHello"; the second pass gives action /toast and value Hello. A non-numeric
		 * length throws NumberFormatException, and a length past the end throws
		 * StringIndexOutOfBoundsException.
		 */
		@JavascriptInterface
		public void jsMethod(String str) {
			System.out.println("galnodex:" + str);
			int iIndex = 0;
			final String strTag;
			iIndex = Integer.parseInt(str.split(" ")[0]);
			iIndex += str.split(" ")[0].length() + 1;
			strTag = str.substring(str.split(" ")[0].length() + 1, iIndex);
			str = str.substring(iIndex, str.length());

			final String strAction;
			iIndex = Integer.parseInt(str.split(" ")[0]);
			iIndex += str.split(" ")[0].length() + 1;
			strAction = str.substring(str.split(" ")[0].length() + 1, iIndex);
			str = str.substring(iIndex, str.length());

			System.out.println("galnodex:" + str);

			if (str == null) {
				str = "";
			}
			final String strValue = str;
			// All handling moves to the UI thread, so the listener, RunJsFunction and the toast
			// all run there.
			if (mJsCallbackListener != null) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A toast is acknowledged to the page with an empty result before it is
						// shown.
						if (strAction.equals("/toast")) {
							RunJsFunction(String.format("g_JsCallback.CallBack('%s','%s')", EscapeJs(strTag), ""));
                            CommonUtil.Toast(mContext, strValue);
						} else {
							if (mJsUrlRequestListener!=null) {
								final BaseRequestNode request=mJsUrlRequestListener.GetRequestNode(strAction);
								if (request!=null) {
										// The request runs on its own thread so a slow node does
										// not block the UI; its reply is posted back to the UI
										// thread because evaluateJavascript must be called there.
										new Thread(new Runnable() {

											@Override
											public void run() {
												String strReturn=request.Request(strAction, strValue);
												((Activity)mContext).runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														RunJsFunction(String.format(
																"g_JsCallback.CallBack('%s','%s')", EscapeJs(strTag),
																EscapeJs(strReturn)));
													}
												});
												
											}
										}).start();
								}else {
									// With no node for this action, the listener answers
									// synchronously on the UI thread; a null answer passes through
									// EscapeJs as null and is formatted as the text null.
									String strReturn = mJsCallbackListener
											.jsMethod(strAction, strValue);
									RunJsFunction(String.format(
											"g_JsCallback.CallBack('%s','%s')", EscapeJs(strTag),
											EscapeJs(strReturn)));
								}
							}
							else {
								String strReturn = mJsCallbackListener
										.jsMethod(strAction, strValue);
								RunJsFunction(String.format(
										"g_JsCallback.CallBack('%s','%s')", EscapeJs(strTag),
										EscapeJs(strReturn)));
							}
							
						}
					}
				});
			}
		}
	}

	/**
	 * InitWebView installs whatever client this returns, so a subclass can supply its own.
	 */
	public GalnodexWebViewClient GetWebViewClient(Context context)
	{
		return new GalnodexWebViewClient(context, this);
	}
	public class GalnodexWebViewClient extends WebViewClient {
		Context mContext;

		public GalnodexWebViewClient(Context context, GalnodexWebView webview) {
			mContext = context;
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode,
				String description, String failingUrl) {
			System.out.println("onReceivedError");
			// When no error page is set, the failed load is left as it is.
			if (mstrErrorPage != null) {
				LoadLocalPage(mstrErrorPage);
			}
		}
		@Override
		public void onPageFinished(final WebView webView, String url) {
			System.out.println("~~~" + webView.getTitle());
			String strTitle = webView.getTitle();
			// An empty title skips both the not-found check and LoadFinished.
			if (strTitle.length() ==0) {
				return ;
			}
			// A page whose title matches either listed not-found title is replaced by the error
			// page, and LoadFinished is not called.
			if (strTitle.equals("找不到网页") 
					|| strTitle.equals("404 Not Found")) {
				if (mstrErrorPage != null) {
					LoadLocalPage(mstrErrorPage);
				}
				return;
			} else {
				System.out.println("~~~ go here:"+webView.getTitle());
			}
			if (mJsCallbackListener!=null) {
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mJsCallbackListener.LoadFinished(webView);
					}
				});
			}
			System.out.println("onPageFinished");
		}
	}
	public void SetJsCallbackListener(JsCallbackListener jsCallbackListener) {
		mJsCallbackListener = jsCallbackListener;
	}
	public void SetJsUrlRequestListener(JsUrlRequestListener jsUrlRequestListener) {
		mJsUrlRequestListener = jsUrlRequestListener;
	}

	public void LoadUrl(String strHost, int iPort, String strPath) {
		loadUrl(String.format("http://%s:%d/%s", strHost, iPort, strPath));
	}

	/**
	 * strPath is relative to the app's assets/www folder.
	 */
	public void LoadLocalPage(String strPath) {
		loadUrl("file:///android_asset/www/" + strPath);
	}

	/**
	 * Below KitKat the script is not run at all, so the page gets no replies on those versions.
	 */
	public void RunJsFunction(String strFuncParm) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript("javascript:" + strFuncParm, null);
		}
	}
}
