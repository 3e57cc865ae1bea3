/*
 * Shows a settings page served by the connected device's web server inside a web view, and bridges
 * that page to native code. When the page reports an edit to the device name or blue number, the
 * view stores it and shows a label on the header's right button. When the page asks to navigate,
 * the view pushes a new child view. A click on that header button sends the stored values to the
 * device on a worker thread. On success, it writes them into the application's shared device item,
 * tells the page, and broadcasts the change. Cover-change and language-change notifications are
 * forwarded to the page as JavaScript calls.
 */
package com.galnodex.MediaSync.UI.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import org.json.JSONObject;

public class MediaSettingView extends BaseView implements GalnodexWebView.JsCallbackListener {

    public MediaSettingView(Context context) {
        super(context);
    }

    public MediaSettingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaSettingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediaSettingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("\u5a92\u4f53\u8bbe\u7f6e"), false, true);
        SetMaxRangeX(100);
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        // The page expects 0/1 flags rather than booleans, so each enable switch of the shared
        // device item is converted here.
        int wifi = ((GlobalApplication) mApp).GetDeviceItem().bWifiEnable ? 1 : 0;
        int eth = ((GlobalApplication) mApp).GetDeviceItem().bEthEnable ? 1 : 0;


        // Query order is time, eth, then wlan. For example, with Ethernet on and Wi-Fi off the
        // path becomes "setting.html?time=<t>&eth=1&wlan=0", where t comes from
        // CommonUtil.GetUrlTime.
        String strUrl = String.format("setting.html?time=%d&eth=%d&wlan=%d", CommonUtil.GetUrlTime(),eth,wifi);
        mGalnodexWebView.LoadUrl(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iWebPort, strUrl);

        // These copies are the baseline that SettingUpdate compares page edits against. They are
        // also the values OnHeadViewClick sends, so they must be set before any page callback
        // arrives.
        mstrDeviceName = ((GlobalApplication) mApp).GetDeviceItem().strDeviceName;
        miDeviceBlue = ((GlobalApplication) mApp).GetDeviceItem().iBlueNum;
        return this;
    }

    @Override
    public void OnDestroy() {
        super.OnDestroy();
        CommonUtil.HintInputMethodManager(GetActivity());
    }

    @Override
    public String jsMethod(String apiName, String jsonStr) {
        if(apiName.equals("/settingupdate"))
        {
            SettingUpdate(jsonStr);
        }
        else if(apiName.equals("/resetuser"))
        {
            // Each navigation call builds a fresh child view, initialises it and pushes it with
            // AddView. Repeated calls from the page therefore stack several instances.
            ResetUserView rv = new ResetUserView(mContext);
            AddView(rv.Init(mContext));
        }
        else if(apiName.equals("/netsetting"))
        {
            NetSettingView nv = new NetSettingView(mContext);
            AddView(nv.Init(mContext));
        }
        else if(apiName.equals("/howtouse"))
        {
            HowToUseView hv = new HowToUseView(mContext);
            AddView(hv.Init(mContext));
        }
        else if(apiName.equals("/aboutdevice"))
        {
            AboutDeviceView av = new AboutDeviceView(mContext);
            AddView(av.Init(mContext));
        }
        else if(apiName.equals("/languageset"))
        {
            LanguageSetView lv = new LanguageSetView(mContext);
            AddView(lv.Init(mContext));
        }
        else if(apiName.equals("/clearcachesuccess"))
        {
            //广播消息
            String strNotification = String.format("{\"btype\":\"%d\"}", MediaSyncNetworkFactory.NOTIFYNOTICETYPE_CLEARCACHESUCCESS);
            SendBroadCast(NOTIFY_NOTICE, strNotification) ;

            //设备列表入口可以显示 垃圾回收
            DeviceListView dv = (DeviceListView)GetView(DeviceListView.class.getName());
            // Looks up the device list by its class name in the view registry and passes true to
            // CheckChange.
            dv.CheckChange(true);
        }
        return "";
    }

    /**
     * Records one pending edit from the page: "otype" 0 is the blue number and 1 is the name;
     * other types do nothing. A missing "otype" reads as 0. Example: miDeviceBlue is 3 and value
     * is "5", so it becomes 5 and the header button gets its label. Value "3" changes nothing. A
     * non-numeric value makes parseInt throw, which is caught and printed, leaving the state
     * unchanged. Edits stay local until the header button is clicked.
     */
    void SettingUpdate(String jsonStr)
    {
        try {
            JSONObject jsonRoot = new JSONObject(jsonStr);
            int iType = jsonRoot.optInt("otype");
            String strValue = jsonRoot.optString("value");
            switch (iType)
            {
                case 0:
                    if(miDeviceBlue != Integer.parseInt(strValue))
                    {
                        miDeviceBlue = Integer.parseInt(strValue);
                        ((HeadView)GetHeadView()).SetRightText(Language.Text("\u4fdd\u5b58"));
                    }
                    break;
                case 1:
                    if(!mstrDeviceName.equals(strValue))
                    {
                        mstrDeviceName = strValue;
                        ((HeadView)GetHeadView()).SetRightText(Language.Text("\u4fdd\u5b58"));
                    }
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
        // Only the header's right button is handled here; other clicks are left to the base class.
        switch (v.getId()) {
            case R.id.rl_headright: {
                OnHeadViewClick();
            }
            break;
        }
    }

    void OnHeadViewClick()
    {
        // The name is passed through CommonUtil.DevNameFilter before sending. The address and port
        // are read on the UI thread before the worker starts.
        final String strDeviceName = CommonUtil.DevNameFilter(mstrDeviceName);
        final String strIpAddr = ((GlobalApplication) mApp).GetDeviceItem().strIpAddr;
        final int iWebPort = ((GlobalApplication) mApp).GetDeviceItem().iWebPort;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonRoot = MediaSyncNetworkFactory.UpdateDeviceInfo(strIpAddr, iWebPort, strDeviceName,miDeviceBlue);
                // The reply is handled back on the UI thread because it touches the web view, the
                // header and the shared device item.
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null reply does nothing. The save label stays on the header, so the
                        // user can click again.
                        if(null == jsonRoot)
                            return;
                        // Only a status of exactly 1 counts as success; any other value leaves
                        // everything as it was.
                        if(1 == jsonRoot.optInt("status"))
                        {
                            mstrDeviceName = strDeviceName;
                            // An empty filtered name falls back to the device ID for the local and
                            // shared copies. The JavaScript call and the broadcast below still use
                            // the filtered name as sent.
                            if(mstrDeviceName.length() == 0)
                                mstrDeviceName = ((GlobalApplication) mApp).GetDeviceItem().strDeviceID;
                            ((GlobalApplication) mApp).GetDeviceItem().strDeviceName = mstrDeviceName;
                            ((GlobalApplication) mApp).GetDeviceItem().iBlueNum = miDeviceBlue;
                            // JSONObject.quote turns each string into a quoted, escaped JavaScript
                            // literal. For example, a name He"y becomes "He\"y", so the generated
                            // call stays valid syntax.
                            String strJsFunction = String.format("UpdateDevInfo(%s,%s,%d)",JSONObject.quote(((GlobalApplication) mApp).GetDeviceItem().strDeviceID)
                                    ,JSONObject.quote(strDeviceName),miDeviceBlue);
                            mGalnodexWebView.RunJsFunction(strJsFunction);
                            ((HeadView)GetHeadView()).SetRightText("");

                            //广播消息
                            String strNotification = String.format("{\"btype\":\"%d\",\"devname\":\"%s\",\"devid\":\"%s\",\"devblue\":\"%d\"}"
                                    , MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTDEVINFOUPDATE,strDeviceName,((GlobalApplication) mApp).GetDeviceItem().strDeviceID,miDeviceBlue);
                            // The broadcast carries the type, name, ID and blue number, each as a
                            // quoted JSON string value.
                            SendBroadCast(NOTIFY_NOTICE, strNotification) ;
                        }
                    }
                });
            }
        })).start();
    }


    @Override
    public void OnNotification(int iNotificationId, String strNotification) {
        super.OnNotification(iNotificationId, strNotification);
        System.out.println("~~~~"+strNotification);
        try {
            JSONObject jsonRoot = new JSONObject(strNotification);
            int iMessageType = jsonRoot.optInt("btype");
            switch (iMessageType)
            {
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTDEVICECOVERCHANGE:
                {
                    // The picture comes from the shared device item, not from the notification
                    // text. That item must already hold the new cover when this notification
                    // arrives.
                    String strJsFunction = String.format("UpdateDevPic(%s,%s)",JSONObject.quote(((GlobalApplication) mApp).GetDeviceItem().strDeviceID)
                            ,JSONObject.quote(((GlobalApplication) mApp).GetDeviceItem().strPic));
                    mGalnodexWebView.RunJsFunction(strJsFunction);
                }
                break;
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLANGUAGECHANGE:
                {
                    // A missing "languageid" reads as 0. After the page is told, the header texts
                    // are re-fetched through Language.Text so they follow the new language.
                    int ilanguageid = jsonRoot.optInt("languageid");
                    String strJsFunction = String.format("ChangeLanguage(%d)",ilanguageid);
                    mGalnodexWebView.RunJsFunction(strJsFunction);
                    ((HeadView)GetHeadView()).SetBackTitle(Language.Text("\u8fd4\u56de"));
                    ((HeadView)GetHeadView()).SetTitle(Language.Text("\u5a92\u4f53\u8bbe\u7f6e"));
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void LoadFinished(WebView view) {

    }

    /**
     * Name and blue number as last edited on the page; OnHeadViewClick sends these values.
     */
    GalnodexWebView mGalnodexWebView;
    String mstrDeviceName = null;
    int miDeviceBlue = 0;
}
