/*
 * Shows the top-level media list page served by the connected device and opens child views when
 * the page reports a tap. A child's parameters travel as extras on the activity's intent, the way
 * MediaMonthListView reads year. ViewDidAppear clears those extras and resets the page if a notice
 * has flagged it stale. OnNotification decides which notices need a reload, and LoadFinished sends
 * nothing to the page.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import org.json.JSONObject;

public class MediaListView extends BaseView implements GalnodexWebView.JsCallbackListener{

    public MediaListView(Context context) {
        super(context);
    }

    public MediaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediaListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    GalnodexWebView mGalnodexWebView = null;
    /**
     * Set by OnNotification and consumed once by ViewDidAppear.
     */
    boolean mbNeedReload = false;


    @Override
    public BaseView Init(Context context) {
        super.Init(context);

        SetBodyView(R.layout.view_webview, Language.Text("媒体列表"), false, true);
        mbNeedReload = false;

        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView)findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        String strPath = String.format("medialist.html?time=%d", CommonUtil.CurTimeSec());
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strPath);
        return this;
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();


        // Clearing year and location on each reappearance keeps values set for an earlier child
        // from being read by the next view that is opened.
        GetActivity().getIntent().removeExtra("year");
        GetActivity().getIntent().removeExtra("location");

        if(mbNeedReload){
            mbNeedReload = false;
            mGalnodexWebView.RunJsFunction("ReSet()");
        }
    }

    @Override
    public String jsMethod(String strFunction, String strJson) {
        // Both page events put the body into the year extra before the new flow view's Init runs,
        // so the view finds the value during setup.
        if(strFunction.equals("/yearinfo") || strFunction.equals("/recentupload")){
            GetActivity().getIntent().putExtra("year", strJson);
            AddView(new MediaFlowView(mContext).Init(mContext));
        }

        // The group list view needs no extra and opens straight away.
        if(strFunction.equals("/groupinfo")){
            AddView(new MediaGroupListView(mContext).Init(mContext));
        }

        return "";
    }

    /**
     * The page needs no data pushed after it loads.
     */
    @Override
    public void LoadFinished(WebView WebView) {
    }

    @Override
    public void OnNotification(int iType, String strInfo) {
        super.OnNotification(iType, strInfo);

        System.out.println("~~~~"+  strInfo);

        try {
            JSONObject obj = new JSONObject(strInfo);
            int iBroadCastType = obj.optInt("btype");

            // Each case only sets the flag. The page itself is reset later, in ViewDidAppear,
            // which avoids reloading a hidden page once per notice.
            switch (iBroadCastType){
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE:
                    mbNeedReload = true;
                    break;

                // item modified: reload only when its year changed
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAPAISHETIMEUPDATE:{
                    // Only a change of year matters to this list. Moving an item to another day in
                    // the same year leaves the flag as it was, and it does not clear a flag set by
                    // an earlier notice.
                    long lOldTime = obj.optLong("oldtime"),lNewTime = obj.optLong("newtime");
                    if(CommonUtil.SecToYear(lOldTime) != CommonUtil.SecToYear(lNewTime)){
                        mbNeedReload = true;
                    }
                }
                    break;

                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPADD:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPUPDATE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPDEL:
                    mbNeedReload = true;
                    break;

                // Group membership changes, bulk removals and items added to groups all change the
                // list, so each one forces a reload.
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMGROUPCHANGE:
                    mbNeedReload = true;
                    break;
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAREMOVEITEMS:
                    mbNeedReload = true;
                    break;
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMSGROUPADD:
                    mbNeedReload = true;
                    break;
            }
        } catch (Exception ex) {
            // A notice that is not valid JSON is printed and ignored, and the reload flag stays as
            // it was.
            ex.printStackTrace();
        }
    }
}
