/*
 * Shows one year's months from the device's mediamonthlist.html, with the year taken from the
 * activity's intent. Picking a month opens a flow view for it, replacing any earlier one, and the
 * days event opens a day list for the last picked month. Some notices are applied to the page at
 * once through script calls such as MonthRemove and MonthDecreaseItems. A shooting-time change
 * instead sets a flag that ViewDidAppear turns into a page reset.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import org.json.JSONObject;

public class MediaMonthListView extends BaseView implements GalnodexWebView.JsCallbackListener{

    public MediaMonthListView(Context context) {
        super(context);
    }

    public MediaMonthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaMonthListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediaMonthListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    GalnodexWebView mGalnodexWebView = null;
    boolean mbNeedReload = false;
    /**
     * mstrYear comes from the intent in Init. mstrSelectMonth stays empty until the page reports a
     * month and then holds that month's text.
     */
    String mstrYear,mstrSelectMonth;


    @Override
    public BaseView Init(Context context) {
        super.Init(context);

        mstrSelectMonth = "";

        // The year is read and then removed from the intent, so a later child view will not see it
        // unless it is set again. If it is missing, mstrYear stays null, and the URL and title get
        // no year.
        Intent inIntent = GetActivity().getIntent();
        mstrYear = inIntent.getStringExtra("year");
        inIntent.removeExtra("year");

        SetBodyView(R.layout.view_webview, mstrYear, false, true);
        mbNeedReload = false;

        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView)findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        String strPath = String.format("mediamonthlist.html?year=%s&time=%d",mstrYear, CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strPath);

        return this;
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();
        if(mbNeedReload){
            mbNeedReload = false;
            mGalnodexWebView.RunJsFunction("ReSet()");
        }
    }

    @Override
    public String jsMethod(String strFunction, String strJson) {
        if(strFunction.equals("/monthsel")){
            // The previous flow view is removed by class name first, so choosing another month
            // replaces it instead of stacking a second one.
            RemoveView(MediaFlowView.class.getName());
            mstrSelectMonth = strJson;
            GetActivity().getIntent().putExtra("year",mstrYear);
            GetActivity().getIntent().putExtra("month",strJson);
            AddView(new MediaFlowView(mContext).Init(mContext));
        }

        if(strFunction.equals("/daysinfo")){
            GetActivity().getIntent().putExtra("year",mstrYear);
            // This reuses the last month from /monthsel. If no month has been chosen yet, the
            // month extra is an empty string.
            GetActivity().getIntent().putExtra("month",mstrSelectMonth);
            AddView(new MediaDayListView(mContext).Init(mContext));
        }

        return "";
    }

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

            switch (iBroadCastType){
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE:{
                    int iMYType = obj.optInt("mtype");
                    int iFavorite = obj.optInt("favorite");
                    int iYear = obj.optInt("paitime");
                    long lAddTime = obj.optLong("addtime");

                    // The paitime seconds are formatted by SecToTime, and the second
                    // dash-separated part is the month. Text with month 03 gives 3, so the call
                    // becomes MonthRemove(3, mtype).
                    String strJs = String.format("MonthRemove(%d,%d)",Integer.parseInt(CommonUtil.SecToTime(iYear).split("-")[1]),iMYType);
                    mGalnodexWebView.RunJsFunction(strJs);
                }
                    break;

                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAPAISHETIMEUPDATE:{
                    long lOldTime = obj.optLong("oldtime"),lNewTime = obj.optLong("newtime");
                    // "yyyy-MM-dd HH:mm:ss" is split into year, month, day and time.
                    String strArray[] = CommonUtil.SecToTime(lNewTime).split("[- ]");
                    int iYear = Integer.parseInt(strArray[0]),iMonth = Integer.parseInt(strArray[1]);
                    // With month 5 selected, a new time in month 6 sets the flag, and a new time
                    // in month 5 clears it, even if an earlier notice had set it.
                    if(mstrSelectMonth.length() > 0){
                        if(Integer.parseInt(mstrSelectMonth) != iMonth){
                            mbNeedReload = true;
                        }else{
                            mbNeedReload = false;
                        }
                    }
                    // Another year also needs a reload; the same year keeps the month's result.
                    if(mstrYear.length() > 0){
                        // With a null mstrYear, the length check throws. The catch below absorbs
                        // it, and the month decision stands.
                        if(Integer.parseInt(mstrYear) != iYear){
                            mbNeedReload = true;
                        }
                    }
                }
                    break;
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAREMOVEITEMS:{
                    int iMonth = obj.optInt("month");
                    // Month 0, which is also the value when the key is missing, is skipped.
                    // Otherwise the page lowers that month's picture and video counts in place,
                    // with no reload.
                    if(iMonth > 0){
                        int iPiCount = obj.optInt("piccount");
                        int iVideoCount = obj.optInt("videocount");
                        String strJs = String.format("MonthDecreaseItems(%d,%d,%d)",iMonth,iPiCount,iVideoCount);
                        mGalnodexWebView.RunJsFunction(strJs);
                    }
                }
                    break;
            }
        } catch (Exception ex) {
            // Malformed notices and failed number parsing both land here. Any script call not yet
            // made is skipped, and the reload flag keeps whatever was already set.
            ex.printStackTrace();
        }
    }
}
