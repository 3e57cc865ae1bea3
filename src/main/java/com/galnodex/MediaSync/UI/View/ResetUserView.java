/*
 * Lets the user set a new login password on the device through a web page whose password,
 * confirmation and tip fields report changes via "/inputchange". The header's right button checks
 * those three values. It either asks for confirmation of an empty password, shows a toast, or
 * submits. Submission hashes the password, sends it on a worker thread and handles the reply on
 * the UI thread. On success it broadcasts the change and closes the view.
 */
package com.galnodex.MediaSync.UI.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.Custom.AlertDialog;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import org.json.JSONObject;

public class ResetUserView extends BaseView implements GalnodexWebView.JsCallbackListener {

    public ResetUserView(Context context) {
        super(context);
    }

    public ResetUserView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ResetUserView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ResetUserView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("\u91cd\u7f6e\u7528\u6237"), false, true);
        EnableSwipe(true);
        ((HeadView)GetHeadView()).SetRightText(Language.Text("\u63d0\u4ea4"));
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        // The fields start empty so that the checks in HeadViewRightButtonDidClicked see zero
        // lengths until the page reports input.
        mstrPwd = "";
        mstrConfPwd = "";
        mstrPwdTip = "";

        String strUrl = String.format("resetuser.html?time=%d", CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iWebPort, strUrl);
        return this;
    }

    @Override
    public String jsMethod(String apiName, String jsonStr) {
        if(apiName.equals("/inputchange"))
        {
            OnInputChange(jsonStr);
        }
        return "";
    }

    /**
     * "otype" 0 sets the password, 1 the confirmation and 2 the tip; other values are ignored. A
     * missing "otype" reads as 0 and so overwrites the password. Bad JSON is caught and printed.
     */
    void OnInputChange(String jsonStr)
    {

        try {
            JSONObject jsonRoot = new JSONObject(jsonStr);
            int iType = jsonRoot.optInt("otype");
            String strValue = jsonRoot.optString("value");
            switch (iType)
            {
                case 0:
                    mstrPwd = strValue;
                    break;
                case 1:
                    mstrConfPwd = strValue;
                    break;
                case 2:
                    mstrPwdTip = strValue;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_headright: {
                HeadViewRightButtonDidClicked();
            }
            break;
        }
    }

    /**
     * Three outcomes. If both passwords are empty, a dialog asks for confirmation, and its right
     * button submits an empty password and an empty tip even if a tip was typed. If the two
     * differ, a toast is shown. If they match and are non-empty, a tip is required before
     * submitting. Example: password "a" with confirmation "" skips the dialog and shows the
     * mismatch toast.
     */
    void HeadViewRightButtonDidClicked()
    {
        if(mstrPwd.length() == 0 && mstrConfPwd.length() == 0)
        {
            AlertDialog dialog = new AlertDialog(mContext, R.style.alertdialog);
            dialog.SetTitle(Language.Text("\u63d0\u793a"));
            dialog.SetContent(Language.Text("\u60a8\u7684\u91cd\u7f6e\u5bc6\u7801\u4e3a\u7a7a\u5c06\u4ee5\u65e0\u5bc6\u7801\u65b9\u5f0f\u767b\u5f55,\u8bf7\u786e\u8ba4!"));
            dialog.SetListener(new AlertDialog.AlertDialogListener() {
                @Override
                public void OnLeftBtnClick() {

                }

                @Override
                public void OnRightBtnClick() {
                    ResetUser("","");
                }
            });
            dialog.show();
            return;
        }

        if(!mstrConfPwd.equals(mstrPwd))
        {
            CommonUtil.Toast(mContext,Language.Text("\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4!"));

        }
        else
        {
            if(mstrPwdTip.length() == 0)
            {
                CommonUtil.Toast(mContext,Language.Text("\u8bf7\u8f93\u5165\u5bc6\u7801\u63d0\u793a\u4fe1\u606f,\u4ee5\u5e2e\u52a9\u60a8\u8bb0\u8d77\u767b\u5f55\u5bc6\u7801!"));
            }
            else
                ResetUser(mstrPwd,mstrPwdTip);
        }
    }

    void ResetUser(String strPwd,String strPwdTip)
    {

        ((GlobalApplication) mApp).SetToast(mContext,Language.Text("\u63d0\u4ea4\u4e2d..."));
        final String strIpAddr = ((GlobalApplication) mApp).GetDeviceItem().strIpAddr;
        final int iPort = ((GlobalApplication) mApp).GetDeviceItem().iWebPort;
        // Rebuilds the password from its bytes in the platform default charset before it is
        // hashed.
        final String pwd = new String(strPwd.getBytes());
        final String strPwdMd5 ;
        // An empty password is sent as an empty string, not as the MD5 of the empty string.
        if(strPwd.length() == 0)
            strPwdMd5="";
        else
            strPwdMd5 = MediaSyncNetworkFactory.GetStringMd5(pwd);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the address, port, hash and tip were all fixed before
                // the thread started.
                final JSONObject jsonRoot = MediaSyncNetworkFactory.UpdateUserInfo(strIpAddr,iPort,strPwdMd5,strPwdTip);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GlobalApplication) mApp).UnSetToast();
                        System.out.print(jsonRoot);
                        // A null reply is treated like status 0, so network failure and refusal
                        // both show the failure toast.
                        int iStatus = jsonRoot == null ? 0 : jsonRoot.optInt("status");
                        if(0 == iStatus)
                            CommonUtil.Toast(mContext,Language.Text("\u66f4\u65b0\u5931\u8d25!"));
                        else
                        {
                            CommonUtil.Toast(mContext,Language.Text("\u5df2\u66f4\u65b0!"));
                            //广播
                            String strNotification = String.format("{\"btype\":\"%d\",\"pwd\":\"%s\",\"devid\":\"%s\"}"
                                    ,MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTPASSWORDCHANGE,strPwdMd5,((GlobalApplication) mApp).GetDeviceItem().strDeviceID);
                            SendBroadCast(NOTIFY_NOTICE, strNotification);
                            // The view closes only on success; after a failure it stays open with
                            // the typed values kept, so the user can resubmit.
                            RemoveView(ResetUserView.this);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void LoadFinished(WebView view) {

    }

    /**
     * Latest password, confirmation and tip reported by the page.
     */
    GalnodexWebView mGalnodexWebView;
    String mstrPwd = "";
    String mstrConfPwd = "";
    String mstrPwdTip = "";
}
