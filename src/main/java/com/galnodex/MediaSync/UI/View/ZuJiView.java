/*
 * Shows a grouped location page for a year, month or day, served by the selected device's web
 * server inside a GalnodexWebView. Init takes the date parts from the activity intent, removes
 * them, and builds both the title and the query string from them. When the page calls back with
 * /locationgroup, the date parts and the location are put back on the intent and a MediaFlowView
 * is added. Removal, address and time notices only set flags, and ViewDidAppear turns each flag
 * into one JavaScript call.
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

public class ZuJiView extends BaseView implements GalnodexWebView.JsCallbackListener{
    GalnodexWebView mGalnodexWebView;


    //记录媒体文件所在天
    String mstrYear;
    String mstrMonth;
    String mstrDay;

    //数据是否有变化
    boolean mbNeedUpdate;
    /**
     * Set by address changes or by a capture-time change that crosses a year, and applied as
     * Reload() the next time the view appears.
     */
    boolean mbAddrChange;
    public ZuJiView(Context context) {
        super(context);
        mGalnodexWebView = null;
    }

    public ZuJiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGalnodexWebView = null;
    }

    public ZuJiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGalnodexWebView = null;
    }

    public ZuJiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mGalnodexWebView = null;
    }


    @Override
    public BaseView Init(Context context) {
        super.Init(context);

        mbNeedUpdate = false;
        mbAddrChange = false;

        String strTitle = "";

        Intent intent  = GetActivity().getIntent();
        String strReqUrl = "";
        // The extras are read and removed from the shared activity intent. jsMethod puts them back
        // just before it creates MediaFlowView.
        mstrYear = intent.getStringExtra("year");
        intent.removeExtra("year");
        mstrMonth = intent.getStringExtra("month");
        intent.removeExtra("month");
        mstrDay = intent.getStringExtra("day");
        intent.removeExtra("day");



        //按年月日拼接请求参数和标题
        if( mstrYear != null){
            strReqUrl += String.format("year=%s&",mstrYear);
            strTitle = mstrYear;
        }

        // Each part adds its own key and a trailing ampersand. With month "3" and day "7", the
        // title becomes the year followed by "-03-07". The day branch also parses mstrMonth, so a
        // day only works together with a numeric month.
        if( mstrMonth != null){
            strReqUrl += String.format("month=%s&", mstrMonth);
            strTitle = String.format("%s-%02d", mstrYear, Integer.parseInt(mstrMonth));
        }

        if( mstrDay != null){
            strReqUrl += String.format("day=%s&", mstrDay);
            strTitle = String.format("%s-%02d-%02d", mstrYear, Integer.parseInt(mstrMonth), Integer.parseInt(mstrDay));
        }


        SetBodyView(R.layout.view_webview, strTitle, false, true);

        EnableSwipe(true);
        SetMaxRangeX(getWidth()/2);

        mGalnodexWebView = findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        // The trailing ampersand joins the time parameter. With no date extras the path is just
        // yearlocationgroup.html?time=<value>.
        strReqUrl= String.format("yearlocationgroup.html?%stime=%d", strReqUrl, CommonUtil.GetUrlTime());
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strReqUrl);



        return this;
    }

    @Override
    public void ViewDidAppear(){
        super.ViewDidAppear();
        // Each flag is cleared as it is used, so one notice causes at most one refresh. When both
        // flags are set, the update runs before the reload.
        if( mbNeedUpdate ) {
            mbNeedUpdate = false;
            mGalnodexWebView.RunJsFunction("UpdateItem()");
        }

        if( mbAddrChange ) {
            mbAddrChange = false;
            mGalnodexWebView.RunJsFunction("Reload()");
        }
    }


    /**
     * Required by JsCallbackListener. Nothing is needed when the page finishes loading.
     */
    @Override
    public void LoadFinished(WebView view){

    }

    @Override
    public String jsMethod(String strMethod, String strParams) {
        // Only /locationgroup is handled, and every call returns an empty string. strParams goes
        // on unchanged as the location extra.
        if( strMethod.equals("/locationgroup")){
            //添加到管理器，删除即将进入的视图
            RemoveView(MediaFlowView.class.getName());
            Intent intent = GetActivity().getIntent();
            intent.putExtra("year", mstrYear);
            intent.putExtra("month", mstrMonth);
            intent.putExtra("day", mstrDay);
            intent.putExtra("location", strParams);

            AddView(new MediaFlowView(mContext).Init(mContext));
        }


        return "";
    }

    @Override
    public void OnNotification(int iType, String strData)
    {
        super.OnNotification(iType, strData);
        System.out.println("~~~~"+strData);
        try {
            JSONObject js = new JSONObject(strData);
            // optInt returns 0 when btype is missing, so such a message matches no branch and
            // changes nothing. Malformed JSON is caught below and leaves both flags unchanged.
            int iMsgType = js.optInt("btype");
            //媒体数据变化
            if (iMsgType == MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE || iMsgType == MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAREMOVEITEMS) {
                mbNeedUpdate = true;
            }
            //地址变更
            else if( iMsgType == MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAGPSADDRUPDATE)
            {
                int iAddrChange = js.optInt("addrchange");
                // Any non-zero addrchange sets the flag; zero keeps a pending reload.
                if(iAddrChange != 0) mbAddrChange = true;
            }
            //媒体时间变更
            else if( iMsgType == MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAPAISHETIMEUPDATE)
            {
                // If the year of the old and new times differs, the grouping must be rebuilt with
                // a full reload. A time change within the same year sets no flag.
                long iOldTime = js.optLong("oldtime");
                long iNewTime = js.optLong("newtime");
                //如果年份发生变化,则需要刷新分组
                if(CommonUtil.SecToYear(iOldTime) != CommonUtil.SecToYear(iNewTime)) {
                    mbAddrChange = true;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

};
