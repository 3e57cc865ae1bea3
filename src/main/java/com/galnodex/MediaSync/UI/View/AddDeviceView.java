/*
 * Runs a local HTML form where the user enters a device IP, file port and web port. The page
 * reports each edit through jsMethod, and OnInputChange stores it in mstrIpAddr, miFilePort and
 * miWebPort or toggles the submit button. When the page finishes loading, LoadFinished sends
 * language data, refills the form from the last saved entry and renders the history. Submitting
 * saves "ip-fileport-webport" to preferences and hands the three values to
 * DeviceListView.FindDevice.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import org.json.JSONObject;

//添加设备
public class AddDeviceView extends BaseView implements GalnodexWebView.JsCallbackListener {
    GalnodexWebView mGalnodexWebView;

    public AddDeviceView(Context context) {
        super(context);
    }

    public AddDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AddDeviceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public AddDeviceView Init(Context context) {
        super.Init(context);

        SetBodyView(R.layout.view_loginmenu, Language.Text("添加设备"), false, true);
        EnableSwipe(true);
        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        // A port of 0 stands for an empty field throughout this class.
        miWebPort = 0;
        miFilePort = 0;
        // A local page is loaded, so LoadFinished runs once it is ready and only then can the form
        // be filled.
        mGalnodexWebView.LoadLocalPage("local/adddevice.html");

        return this;
    }
    @Override
    public String jsMethod(String name, String value) {
        // Only these two names are acted on; every call returns an empty string to the page.
        if(name.equals("/inputchange")){
            OnInputChange(value);
        }

        if(name.equals("/removehistory")){
            //清空历史
            SharedPreferencesUtil.SetShareString(mContext, SharedPreferencesUtil.PREVADDDEVICEHISTORY, "");
            // Redraws the history from the now-empty preference, which sends "[]" to the page.
            InitHistory();
        }

        return "";
    }

    @Override
    public void LoadFinished(WebView view) {
        //初始化语言
        String strLanguage = Language.GetLanguageContentBase64(mContext);
        // Base64 text contains no quote characters, so it fits inside the single-quoted JS
        // argument.
        String strInitFunction = String.format("InitLanguage('%s',%d)", strLanguage, Language.GetInstance().GetLanguageID());
        mGalnodexWebView.RunJsFunction(strInitFunction);

        //读取上次进入的记录
        String strJson = SharedPreferencesUtil.GetShareString(mContext, SharedPreferencesUtil.PREVADDDEVICEINFO);
        if(0 < strJson.length()){
            // At least three dash-separated fields with numeric ports must be present, or the
            // indexing and parsing throw.
            String[] strLines = strJson.split("-");
            String strFilePort = strLines[1];
            int iFileport = Integer.parseInt( strLines[1] );
            if(0 == iFileport){
                strFilePort = "";
            }
            String strWebPort = strLines[2];
            if(0 == Integer.parseInt( strLines[2] )){
                strWebPort = "";
            }

            mstrIpAddr = strLines[0];
            miWebPort  = 0 == strWebPort.length() ? 0 : Integer.parseInt(strWebPort);
            miFilePort = 0 == strFilePort.length() ? 0 : Integer.parseInt(strFilePort);

            String strParam = String.format("InitData('%s','%s','%s')", mstrIpAddr,strFilePort,strWebPort);
            mGalnodexWebView.RunJsFunction(strParam);

            //设置右按钮
            HeadView hv = (HeadView) GetHeadView();
            // A restored entry is complete enough to submit, so the button is shown without
            // waiting for an edit.
            hv.SetRightText(Language.Text("提交"));
        }

        //历史
        InitHistory();
    }

    //when input has change
    String mstrIpAddr;
    /**
     * Zero means blank, matching how saved ports of 0 are shown as empty fields.
     */
    int  miFilePort;
    int  miWebPort;
    /**
     * Expects JSON like {"otype":2,"value":"8080"}, where otype 0 is the IP, 1 the file port, 2
     * the web port and 3 the submit-button switch.
     */
    void OnInputChange(String strValue){
        try {
            JSONObject jObj = new JSONObject(strValue);
            // optInt yields 0 when otype is missing, so such a message is taken as an IP change.
            int itype = jObj.optInt("otype");
            String strFieldValue = jObj.optString("value");

            switch (itype){
                case 0:
                {
                    mstrIpAddr = strFieldValue;
                    break;
                }
                case 1:
                {
                    // An emptied field is held as 0, as a blank saved port is.
                    miFilePort = 0 == strFieldValue.length() ? 0 : Integer.parseInt(strFieldValue);
                    break;
                }
                case 2:
                {
                    miWebPort = 0 == strFieldValue.length() ? 0 : Integer.parseInt(strFieldValue);
                    break;
                }
                case 3:
                {
                    //按钮开关
                    int iShow = Integer.parseInt(strFieldValue);
                    // "0" hides the submit button and any other number shows it.
                    if(0 == iShow){
                        HeadView hv = (HeadView) GetHeadView();
                        hv.SetRightText("");
                    }
                    else{
                        HeadView hv = (HeadView) GetHeadView();
                        hv.SetRightText(Language.Text("提交"));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // A non-numeric port or malformed JSON lands here and the field keeps its previous
            // value.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            // The right header container is the submit button set up by SetRightText.
            case R.id.rl_headright:
            {
                //连接设备
                HeadViewRightButtonDidClicked();
                break;
            }
        }

    }
    //连接设备
    void HeadViewRightButtonDidClicked(){
        //保存缓存
        String strJsonLine = String.format("%s-%d-%d", mstrIpAddr, miFilePort,miWebPort);
        SharedPreferencesUtil.SetShareString(mContext, SharedPreferencesUtil.PREVADDDEVICEINFO, strJsonLine);

        //提示
        ((GlobalApplication)mApp).SetToast(mContext, Language.Text("设备查找中..."));

        //设备连接
        DeviceListView dlv = (DeviceListView)GetView(DeviceListView.class.getName());
        // The existing DeviceListView is looked up by class name and does the search, with this
        // view passed in.
        dlv.FindDevice(this, mstrIpAddr, miFilePort, miWebPort);
    }

    //历史记录
    void InitHistory(){
        // History is a list of "ip-fileport-webport" entries joined by "&".
        String strExist = SharedPreferencesUtil.GetShareString(mContext, SharedPreferencesUtil.PREVADDDEVICEHISTORY);
        if(0 == strExist.length()){
            // An empty history still calls the page function, so the list on the page is cleared.
            String strParam = "InitDeviceHistory('[]')";
            mGalnodexWebView.RunJsFunction(strParam);
            return;
        }
        String[] strLines = strExist.split("&");
        String strParam = "";
        for (int i  = 0; i < strLines.length; i++) {
            // Each entry needs three fields with numeric ports; zero ports become empty strings,
            // as in LoadFinished.
            String[] strFields = strLines[i].split("-");
            String strIpAddr = strFields[0];
            String strFilePort = strFields[1];
            int iFileport = Integer.parseInt( strFields[1] );
            if(0 == iFileport){
                strFilePort = "";
            }
            String strWebPort = strFields[2];
            if(0 == Integer.parseInt( strFields[2] )){
                strWebPort = "";
            }

            // A comma goes only before the second and later objects, so "a-0-80&b-21-0" gives
            // [{"ipaddr":"a","fileport":"","webport":"80"},{"ipaddr":"b","fileport":"21","webport":""}].
            if(0 == strParam.length()){
                strParam += String.format("{\"ipaddr\":\"%s\", \"fileport\":\"%s\",\"webport\":\"%s\"}", strIpAddr,strFilePort,strWebPort);
            }
            else{
                strParam += String.format(",{\"ipaddr\":\"%s\", \"fileport\":\"%s\",\"webport\":\"%s\"}", strIpAddr,strFilePort,strWebPort);
            }
        }
        // The JSON array is passed as a single-quoted string argument to the page.
        strParam = String.format("InitDeviceHistory('[%s]')", strParam);
        mGalnodexWebView.RunJsFunction(strParam);
    }
}
