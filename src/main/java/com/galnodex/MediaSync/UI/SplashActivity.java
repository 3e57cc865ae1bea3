/*
 * Shows the start screen and, after one second, checks a stored privacy-consent flag. With consent
 * it opens MainActivity; without it, it shows a YinSiDialog whose two callbacks either finish the
 * app or save consent and continue. Leaving early cancels the delayed step, and getResources pins
 * the font scale at 1.0.
 */
package com.galnodex.MediaSync.UI;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.galnodex.MediaSync.Custom.YinSiDialog;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.MediaSync.Util.Tools;
import com.galnodex.sdk.GalnodexWebView;

public class SplashActivity extends Activity implements YinSiDialog.YinSiDialogListener
{
    /**
     * Set only when consent is missing; both dialog callbacks dismiss it, so they rely on the
     * runnable having created it.
     */
    YinSiDialog mYinSiDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.SetDefaultFontScale(this);
        com.galnodex.sdk.SdkUtils.Tools.TransparentTitleBar(this);
        setContentView(R.layout.activity_main);
        //设置错误提示页面
        GalnodexWebView.SetErrorPage("local/errorpage.html");
        // The check runs once, 1000 ms after creation, on the thread that owns mHandler.
        mHandler.postDelayed(r, 1000);
    }

    /**
     * Created during construction, so it is bound to the main thread's looper and the runnable
     * runs on the UI thread.
     */
    Handler mHandler = new Handler();
    //定义Runnable线程，下步需要做的事情
    Runnable r = new Runnable() {
        @Override
        public void run() {
            Boolean bPrivacyOK = SharedPreferencesUtil.GetShareBoolean(SplashActivity.this, SharedPreferencesUtil.PRIVACYOK);
            // Only a stored true skips the dialog; a false value shows it.
            if(true == bPrivacyOK)
            {
                GoToNext();
            }
            else {
                mYinSiDialog = new YinSiDialog(SplashActivity.this).Init(SplashActivity.this);
                // The back key cannot dismiss the dialog, so the user must pick one of its two
                // buttons.
                mYinSiDialog.setCancelable(false);
                mYinSiDialog.show();
            }
        }
    };

    // Leaving the splash within its first second drops the pending step.
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(r);
        super.onDestroy();
    }

    @Override
    public void OnYinSiRefuse() {
        // Refusing closes the splash without opening MainActivity.
        mYinSiDialog.dismiss();
        finish();
    }

    @Override
    public void OnYinSiOk() {
        mYinSiDialog.dismiss();

        //保存已勾选过
        SharedPreferencesUtil.SetShareBoolean(this, SharedPreferencesUtil.PRIVACYOK, true);
        // The flag is saved before moving on, so the next launch goes straight to MainActivity.
        GoToNext();
    }

    //进入下级页面
    void GoToNext(){
        Intent it = new Intent(this, MainActivity.class);
        startActivity(it);
        // Called after startActivity so these animations apply to this transition.
        this.overridePendingTransition(R.anim.activity_out, R.anim.activity_in);
        // Finishing removes the splash from the back stack.
        finish();
    }

    //强制字体大小
    @Override
    public Resources getResources() {
        final Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Any system font scale, such as 1.3, is reset to 1.0 on the shared Configuration and
        // pushed back through updateConfiguration, so every resource lookup here sees unscaled
        // text sizes.
        if (configuration != null && configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
