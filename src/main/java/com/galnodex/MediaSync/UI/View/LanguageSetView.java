/*
 * Hosts a language settings web page, loaded from the current device's IP address and web port,
 * and reacts to the page's JavaScript callbacks through jsMethod. When the page reports a choice,
 * the language is applied at once and the header is redrawn. When the page confirms it, that
 * language becomes the committed one, a language-change notice is broadcast, and the name is saved
 * to shared preferences. mstrLanguageName holds the committed name. InitPage compares against it
 * to decide whether to show the submit label, and OnDestroy reverts to it if the user never
 * confirmed.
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
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

public class LanguageSetView extends BaseView implements GalnodexWebView.JsCallbackListener {
    GalnodexWebView mGalnodexWebView;
    String mstrLanguageName;
    public LanguageSetView(Context context) {
        super(context);
    }

    public LanguageSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguageSetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LanguageSetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);

        SetBodyView(R.layout.view_webview, Language.Text("语言设置"), false, true);
        EnableSwipe(true);

        mGalnodexWebView = (GalnodexWebView) findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);
        // The time value is added as a query parameter, so the URL differs on each load.
        String strHTML = String.format("languageset.html?time=%d", CommonUtil.GetUrlTime());

        mGalnodexWebView.LoadUrl(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iWebPort, strHTML);

        // Records the active language as the committed baseline before the page can change it.
        mstrLanguageName = Language.GetLanguageName(Language.GetInstance().GetLanguageID());
        return this;
    }

    @Override
    public void OnDestroy() {
        String languagename = Language.GetLanguageName(Language.GetInstance().GetLanguageID());
        // The language was changed through /languageset but never confirmed, so leaving the view
        // restores the committed language.
        if (!mstrLanguageName.equals(languagename)) {
            Language.GetInstance().SetLanguageName(mstrLanguageName);
        }
    }

    @Override
    public String jsMethod(String path, String data) {
        // The page passes the chosen language name as data. It is applied right away, and InitPage
        // redraws the header in that language, but the choice stays uncommitted until
        // /languagesetsure.
        if (path.equals("/languageset")) {
            // 保存语言
            Language.GetInstance().SetLanguageName(data);
            InitPage();

        }
        if (path.equals("/languagesetsure")) {
            // Commits the now active language as the new baseline and clears the submit label.
            mstrLanguageName = Language.GetLanguageName(Language.GetInstance().GetLanguageID());
            ((HeadView) GetHeadView()).SetRightText("");
            // btype is written as a quoted string and languageid as a bare number.
            String strJson
                    = String.format("{\"btype\":\"%d\",\"languageid\":%d}", MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLANGUAGECHANGE, Language.GetInstance().GetLanguageID());
            SendBroadCast(NOTIFY_NOTICE, strJson);
            SharedPreferencesUtil.SetShareString(getContext(), SharedPreferencesUtil.LANGUAGE, mstrLanguageName);
        }
        // The page gets an empty string back for every path.
        return "";
    }

    void InitPage() {
        // 设置本页文本
        ((HeadView) GetHeadView()).SetBackTitle(Language.Text("返回"));
        ((HeadView) GetHeadView()).SetTitle(Language.Text("语言设置"));

        String languagename = Language.GetLanguageName(Language.GetInstance().GetLanguageID());
        // The submit label appears only while the active language differs from the committed one.
        if (true == languagename.equals(mstrLanguageName)) {
            ((HeadView) GetHeadView()).SetRightText("");
        } else {
            ((HeadView) GetHeadView()).SetRightText(Language.Text("提交"));
        }

    }

    @Override
    public void LoadFinished(WebView view) {
        // The language-name JSON is Base64 encoded, so quotes in it cannot break the single-quoted
        // JavaScript string literal.
        String strCmd = String.format("InitLanguageBase64('%s')", Language.ToBase64(Language.GetLanguageNameJson()));
        mGalnodexWebView.RunJsFunction(strCmd);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The submit label does not commit anything itself. It passes the current language ID
            // to the page's LanguageChangeCheck, and the commit happens only in the
            // /languagesetsure callback.
            case R.id.rl_headright:
            {
                // 提交修改
                HeadViewRightButtonDidClicked();

            }
            break;

        }
    }

    //提交按钮
    void HeadViewRightButtonDidClicked() {
        String strCmd = String.format("LanguageChangeCheck(%d)", Language.GetInstance().GetLanguageID());
        mGalnodexWebView.RunJsFunction(strCmd);

    }
}
