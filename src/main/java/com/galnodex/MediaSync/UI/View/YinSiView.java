/*
 * Shows the privacy policy title and loads a bundled HTML page into a GalnodexWebView, choosing
 * the file from the current language name.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;

import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

public class YinSiView extends BaseView {
    /**
     * Stays null until Init finds it in the layout.
     */
    GalnodexWebView mGalnodexWebView;

    public YinSiView(Context context) {
        super(context);
        mGalnodexWebView = null;
    }

    public YinSiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGalnodexWebView = null;
    }

    public YinSiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGalnodexWebView = null;
    }

    public YinSiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mGalnodexWebView = null;
    }


    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_webview, Language.Text("隐私政策"), false, true);

        EnableSwipe(true);


        mGalnodexWebView = findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);

        String strLanName = Language.GetInstance().GetLanguageName();
        String strPageName = "yinsi/index.html";
        // Chinese (zh) or an empty name uses yinsi/index.html. Any other name picks a suffixed
        // file, so en gives yinsi/index-en.html.
        if( !strLanName.equals("zh") && !strLanName.equals("")){
            strPageName = String.format("yinsi/index-%s.html", strLanName);
        }

        mGalnodexWebView.LoadLocalPage(strPageName);


        return this;
    }

    /**
     * Only delegates to the base class, since the page loads once in Init.
     */
    @Override
    public void ViewDidAppear(){
        super.ViewDidAppear();
    }
};
