/*
 * Builds the menu page for the device the application currently holds. Init titles the page with
 * the device's name, falling back to its ID, makes this view the JavaScript callback of a
 * GalnodexWebView, and loads the menu page from the device's address and web port. The page's
 * calls come back through jsMethod, which pushes the matching page. The local-media entry first
 * runs a PhotoManager scan and pushes LocalMediaView only once the scan reports 100 percent.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

/**
 * The device's menu page: device media, local media, settings and the device filter.
 */
public class LoginMenuView extends BaseView implements GalnodexWebView.JsCallbackListener {
    GalnodexWebView mGalnodexWebView;

    public LoginMenuView(Context context) {
        super(context);
    }

    public LoginMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LoginMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public LoginMenuView Init(Context context) {
        super.Init(context);
        String strName = ((GlobalApplication) mApp).GetDeviceItem().strDeviceName;
        // An empty device name would leave the title blank, so the device ID is shown instead.
        if (strName.length() == 0) {
            strName = ((GlobalApplication) mApp).GetDeviceItem().strDeviceID;
        }
        SetBodyView(R.layout.view_loginmenu, strName, false, true);
        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        // The web view is set up and given this listener before any page loads, so the page's
        // calls reach jsMethod from the start.
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        // The current time in milliseconds makes each opening ask for a different URL, such as
        // loginmenu.html?time=<millis>.
        String strPath = String.format("loginmenu.html?time=%d", CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iWebPort, strPath);
        return this;
    }

    @Override
    public String jsMethod(String strAction, String strValue) {
        // Unknown actions are ignored; the page always gets an empty string back.
        if (strAction.equals("/medialist")) {
            AddView(new MediaListView(mContext).Init(mContext));
        } else if (strAction.equals("/localmedia")) {
            OpenLocalMedia();
        } else if (strAction.equals("/mediasetting")) {
            AddView(new MediaSettingView(mContext).Init(mContext));
        } else if (strAction.equals("/devicefilter")) {
            AddView(new DeviceFilterView(mContext).Init(mContext));
        }
        return "";
    }

    // 扫描相册后打开本地媒体
    void OpenLocalMedia() {
        ((GlobalApplication) mApp).SetToast(mContext, Language.Text("获取中..."));
        // The listener's calls are posted to the UI thread because they change toasts and push a
        // page.
        PhotoManager.GetInstance(mContext).Init(mContext, new PhotoManager.PhotoManagerInitListener() {
            @Override
            public void OnInitProgress(int iPercent) {
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Below 100 the toast only shows the progress, e.g. 40 appends 40%; at 100
                        // the toast is removed and the local media page opens.
                        if (iPercent < 100) {
                            ((GlobalApplication) mApp).SetToast(mContext, Language.Text("获取中...") + iPercent + "%");
                            return;
                        }
                        ((GlobalApplication) mApp).UnSetToast();
                        AddView(new LocalMediaView(mContext).Init(mContext));
                    }
                });
            }

            @Override
            public void OnInitError(int iErrorCode) {
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GlobalApplication) mApp).UnSetToast();
                        // A permission error gets its own message; any other code shows a general
                        // one.
                        if (iErrorCode == PhotoManager.ERRORCODE_PERMISSION) {
                            CommonUtil.Toast(mContext, Language.Text("没有访问媒体的权限"));
                        } else {
                            CommonUtil.Toast(mContext, Language.Text("系统异常"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void LoadFinished(WebView view) {
    }
}
