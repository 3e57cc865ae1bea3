/*
 * Shows the list of media groups in a web page served by the current device, with a header action
 * that opens group management. Picking a group in the page pushes a MediaFlowView in group mode,
 * passing gid and name through intent extras. Group and item change notifications only mark the
 * list as stale, and ViewDidAppear asks the page to reset when the view shows again.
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

public class MediaGroupListView extends BaseView implements GalnodexWebView.JsCallbackListener{
    GalnodexWebView mGalnodexWebView = null;
    /**
     * Set by notifications and consumed in ViewDidAppear, so several broadcasts lead to a single
     * page reset when the list is next visible.
     */
    boolean mbNeedReload;
    public MediaGroupListView(Context context) {
        super(context);
    }

    public MediaGroupListView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public MediaGroupListView(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    public MediaGroupListView(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("分组列表"),false,true);
        ((HeadView)GetHeadView()).SetRightText(Language.Text("管理"));
        mbNeedReload = false;
        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView)findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);
        String strUrl = String.format("mediagrouplist.html?time=%d",  CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strUrl);
        return this;
    }

    @Override
    public void LoadFinished(WebView webview) {

    }
    public void ViewDidAppear(){
        super.ViewDidAppear();
        if(mbNeedReload){
            mbNeedReload = false;
            // ReSet() is a page function that reloads the group list.
            mGalnodexWebView.RunJsFunction("ReSet()");
        }
    }

    @Override
    public String jsMethod(String method, String jsonStr) {
        System.out.println(jsonStr);
        // Only "/groupitemselect" is handled, and every call returns an empty string to the page.
        if(method.equals("/groupitemselect")){
                OnGroupItemSelect(jsonStr);
        }
        return "";
    }
    void OnGroupItemSelect(String ItemInfo){
        try {
            JSONObject itemJson = new JSONObject(ItemInfo);
            // A missing gid yields 0, which MediaFlowView treats as not being a group list.
            long iGID = itemJson.optLong("gid");
            String strGName = itemJson.optString("name");
            // The view registered under MediaFlowView's class name is removed before a new one is
            // pushed.
            RemoveView(MediaFlowView.class.getName());
            // The extras must be set before Init, because MediaFlowView.Init reads and then
            // removes them; a gid of 12 is passed as the text "12".
            GetActivity().getIntent().putExtra("year", "groupitem");
            GetActivity().getIntent().putExtra("gid", ""+iGID);
            GetActivity().getIntent().putExtra("gname", strGName);
            BaseView bv = new MediaFlowView(mContext).Init(mContext);
            AddView(bv);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void OnNotification(int iFrom, String notification) {
        super.OnNotification(iFrom, notification);
        System.out.println("~~~~"+notification);
        try {
            // Invalid notification JSON is caught and printed, leaving mbNeedReload unchanged.
            JSONObject rootinfo = new JSONObject(notification);
            int iBroadCastType = rootinfo.optInt("btype");
            switch (iBroadCastType){
                // item removals and group changes require reloading the list
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPADD:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPUPDATE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPDEL:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMGROUPCHANGE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAREMOVEITEMS:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMSGROUPADD:{
                    // Each listed type only sets the flag, and the reload waits for ViewDidAppear.
                    mbNeedReload = true;
                }break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rl_headright:
                // The manage view is pushed on top, so this list's ViewDidAppear runs again when
                // it closes and applies any pending reload.
                BaseView bv = new MediaGroupManageView(mContext).Init(mContext);
                AddView(bv);
                break;
            default:
                break;
        }
    }
}
