/*
 * Shows a group picker page served by the connected device and turns the page's choices into
 * app-wide notice broadcasts. Init builds the web view and loads mediagroupselect.html from the
 * device's address and web port. Once the page has loaded, LoadFinished sends it either one item's
 * details or a list of selected items, so the setters need to run before loading finishes.
 * OnNotification only marks the page stale when groups are added, updated or deleted.
 * ViewDidAppear then resets the page the next time this view is shown.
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

public class MediaGroupSelectView extends BaseView implements GalnodexWebView.JsCallbackListener{

    public MediaGroupSelectView(Context context) {
        super(context);
    }

    public MediaGroupSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaGroupSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediaGroupSelectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    GalnodexWebView mGalnodexWebView = null;
    JSONObject mItemInfo;
    String mstrGroupIDs;
    /**
     * Set by OnNotification and cleared by ViewDidAppear, so a batch of group notices received
     * while hidden causes one page reset.
     */
    boolean mbNeedReload = false;
    /**
     * Empty means single-item mode, where LoadFinished sends mItemInfo; any text switches
     * LoadFinished to sending this item list instead.
     */
    String mstrSelectItems = "";

    @Override
    public BaseView Init(Context context) {
        super.Init(context);

        SetBodyView(R.layout.view_webview, Language.Text("分组选择"), false, true);
        mbNeedReload = false;
        EnableSwipe(true);



        mGalnodexWebView = (GalnodexWebView)findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        // The current second is appended as the time parameter, so each load asks for a different
        // URL.
        String strPath = String.format("mediagroupselect.html?time=%d", CommonUtil.CurTimeSec());
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strPath);

        ((HeadView)GetHeadView()).SetRightText(Language.Text("管理"));

        return this;
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();

        // The flag is cleared before ReSet runs, so a later appearance does not reset the page
        // again without a new notice.
        if(mbNeedReload){
            mbNeedReload = false;
            mGalnodexWebView.RunJsFunction("ReSet()");
        }
    }

    @Override
    public String jsMethod(String strFunction, String strJson) {
        // The page passes the new group ids as the raw body, and they go out unchanged beside the
        // item id and the ids given to SetGroupIDs. For example, item 42 moved from "1,2" to "3"
        // broadcasts id "42", oldids "1,2" and newids "3". btype is written as a quoted number,
        // which receivers still read with optInt.
        if(strFunction.equals("/mediaitemgroupchange")){
            // btype 16: item group change
            String strInfo = String.format("{\"btype\":\"%d\",\"id\":\"%d\",\"oldids\":\"%s\",\"newids\":\"%s\"}",
                    MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMGROUPCHANGE,mItemInfo.optLong("id"),mstrGroupIDs,strJson);
            System.out.println(strInfo);
            SendBroadCast(NOTIFY_NOTICE, strInfo);
        }

        // A missing itemids or groupids key becomes an empty string through optString. A body that
        // is not a JSON object is caught, and nothing is broadcast.
        if(strFunction.equals("/mediaitemsgroupadd")){
            try{
                JSONObject obj = new JSONObject(strJson);
                String strItemIDs = obj.optString("itemids");
                String strGroupIDs = obj.optString("groupids");

                // btype 18: items added to groups
                String strInfo = String.format("{\"btype\":\"%d\",\"itemids\":\"%s\",\"gids\":\"%s\"}",
                        MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMSGROUPADD,strItemIDs,strGroupIDs);
                System.out.println(strInfo);
                SendBroadCast(NOTIFY_NOTICE, strInfo);
            }catch (Exception ex){
                ex.printStackTrace();
            }


        }

        // Every path, including unknown function names, answers the page with an empty string.
        return "";
    }

    @Override
    public void LoadFinished(WebView WebView) {
        System.out.println("LoadFinished");

        // JSONObject.quote escapes each string so it is a valid script literal, while mtype goes
        // in as a bare number. String.valueOf turns a null group id string into the text null
        // before it is quoted.
        if(mstrSelectItems.length() == 0){
            String strRun = String.format("SetItemInfo(\"%d\", %s, %d, %s, %s)", mItemInfo.optLong("id"),
                    JSONObject.quote(mItemInfo.optString("maddr")), mItemInfo.optInt("mtype"),
                    JSONObject.quote(mItemInfo.optString("device")), JSONObject.quote(String.valueOf(mstrGroupIDs)));
            mGalnodexWebView.RunJsFunction(strRun);
        }else{
            String strRun = String.format("SetItemIds(%s)", JSONObject.quote(mstrSelectItems));
            mGalnodexWebView.RunJsFunction(strRun);
        }
    }

    public void SetItemInfo(JSONObject itemInfo){
        mItemInfo = itemInfo;
    }

    public void SetGroupIDs(String strIDs){
        mstrGroupIDs = strIDs;
    }

    public void SetSelectItems(String strItems){
        mstrSelectItems = strItems;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The right header button is the one labelled in Init, and it opens the group management
        // view on top of this one.
        if(v.getId() == R.id.rl_headright) {
            AddView(new MediaGroupManageView(mContext).Init(mContext));
        }
    }

    @Override
    public void OnNotification(int iType, String strInfo) {
        super.OnNotification(iType, strInfo);

        System.out.println("~~~~"+  strInfo);
        try {
            JSONObject obj = new JSONObject(strInfo);
            // A notice without btype reads as 0, matches no case and leaves the reload flag as it
            // was.
            int iBroadCastType = obj.optInt("btype");

            // group add / modify / delete
            switch (iBroadCastType){
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPADD:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPUPDATE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPDEL:
                    mbNeedReload = true;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
