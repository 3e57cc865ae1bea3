/*
 * Hosts the group management web page served by the current device and turns its add, rename and
 * delete reports into app-wide notifications. Init loads mediagroupmanage.html and then registers
 * a soft keyboard listener that tells the page how much of its height the keyboard covers. Page
 * calls reach OnGroupChange, which builds a JSON notice and broadcasts it. Other views, such as
 * the group list and a group's media list, react to those notices. On teardown the activity is
 * passed to CommonUtil.HintInputMethodManager.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.SoftKeyBoardListener;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import java.util.Locale;

import org.json.JSONObject;

public class MediaGroupManageView extends BaseView implements GalnodexWebView.JsCallbackListener{
    GalnodexWebView mGalnodexWebView = null;
    public MediaGroupManageView(Context context) {
        super(context);
    }

    public MediaGroupManageView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public MediaGroupManageView(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    public MediaGroupManageView(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("分组管理"),false,true);
        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView)findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);
        String strUrl = String.format("mediagroupmanage.html?time=%d",  CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strUrl);
        // The listener is registered after the web view is set up because both of its callbacks
        // call into mGalnodexWebView.
        InitKeyBoard();

        return this;
    }

    @Override
    public void LoadFinished(WebView webview) {

    }

    public void OnDestroy(){
        super.OnDestroy();
        // Runs the input method helper as the view goes away, after the base teardown.
        CommonUtil.HintInputMethodManager(GetActivity());
    }
    public void ViewDidAppear(){
        super.ViewDidAppear();
    }

    void InitKeyBoard(){
        SoftKeyBoardListener.setListener(GetActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {

                Display display = GetActivity().getWindowManager().getDefaultDisplay();
                Point outPoint = new Point();
                display.getSize(outPoint);
                int iHeight = outPoint.y;
                // keyboard height as a fraction of the web view height
                double dHeightScale = height/(mGalnodexWebView.getHeight()*1.0d);
                // Locale.US keeps the decimal separator a period, which the script call needs;
                // some locales would write a comma.
                String strJsCmd = String.format(Locale.US, "OnKeyBoardShow(%.3f)",dHeightScale);
                mGalnodexWebView.RunJsFunction(strJsCmd);
            }

            @Override
            public void keyBoardHide(int height) {
                // The page gets no height on hide and is left to restore its own layout.
                mGalnodexWebView.RunJsFunction("OnKeyBoardHide()");
            }
        });
    }

    @Override
    public String jsMethod(String method, String jsonStr) {
        // Only "/groupchange" is handled, and every call returns an empty string.
        if(method.equals("/groupchange")){
            OnGroupChange(jsonStr);
        }
        return "";
    }
    void OnGroupChange(String ItemInfo){
        System.out.println(ItemInfo);
        try {
            JSONObject itemJson = new JSONObject(ItemInfo);
            String optype = itemJson.optString("optype");
            // A missing id yields 0 and a missing name yields an empty string, and both are still
            // broadcast.
            long iGID = itemJson.optLong("id");
            String strGName = itemJson.optString("name");
            // An optype other than "add", "update" or "del" broadcasts nothing.
            if(optype.equals("add")){
                // btype and id are written as quoted strings. Receivers read btype with optInt,
                // which converts numeric text, and parse id from optString. JSONObject.quote
                // escapes the group name.
                String strInfo = String.format("{\"btype\":\"%d\",\"id\":\"%d\",\"name\":%s}",
                        MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPADD,iGID,JSONObject.quote(strGName));
                this.SendBroadCast(NOTIFY_NOTICE, strInfo);
            }else if(optype.equals("update")){
                String strInfo = String.format("{\"btype\":\"%d\",\"id\":\"%d\",\"name\":%s}",
                        MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPUPDATE,iGID,JSONObject.quote(strGName));
                // MediaGroupListView reloads on this notice, and a MediaFlowView showing the same
                // gid retitles itself.
                this.SendBroadCast(NOTIFY_NOTICE, strInfo);
            }else if(optype.equals("del")){
                String strInfo = String.format("{\"btype\":\"%d\",\"id\":\"%d\",\"name\":%s}",
                        MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPDEL,iGID,JSONObject.quote(strGName));
                // A MediaFlowView showing this gid closes itself, and the group list reloads.
                this.SendBroadCast(NOTIFY_NOTICE, strInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void OnNotification(int iFrom, String notification) {
        // No notice types are handled here beyond the base class.
        super.OnNotification(iFrom, notification);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // No ids are handled here, so clicks only reach the base class.
        switch (view.getId()) {

            default:
                break;
        }
    }
}
