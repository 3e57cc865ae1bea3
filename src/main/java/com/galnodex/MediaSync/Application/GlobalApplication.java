/*
 * Sets up application-wide state and keeps it. onCreate loads the language table, applies the
 * saved language name and starts the network module. It then installs the application as the
 * default handler for uncaught exceptions, which are written to crash logs in app-specific
 * external storage. The class also holds the currently selected device item shared across screens.
 * It keeps a single progress overlay that SetToast creates or relabels and UnSetToast dismisses.
 */
package com.galnodex.MediaSync.Application;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.galnodex.MediaSync.Adapter.Module.DeviceItem;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;

import java.io.File;
import java.io.FileOutputStream;

public class GlobalApplication extends Application implements Thread.UncaughtExceptionHandler {

    DeviceItem mDeviceItem = null;
    KProgressHUD mKProgressHUD;

    /**
     * Language must be initialised before SetLanguageName applies the stored name. The crash
     * handler is installed last, so exceptions thrown earlier in this method do not reach
     * uncaughtException.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        String strLanguage = Language.GetLanguageContent(this);
        Language.GetInstance().InitLanguage(this,strLanguage);

        //设置语言
        String strName = SharedPreferencesUtil.GetShareString(GlobalApplication.this,SharedPreferencesUtil.LANGUAGE);
        Language.GetInstance().SetLanguageName(strName);

        //初始化网络模块
        MediaSyncNetworkFactory.Init(this);
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        //销毁网络模块
        MediaSyncNetworkFactory.UnInit();
    }

    public void SetDeviceItem(DeviceItem item) {
        mDeviceItem = item;
    }

    public DeviceItem GetDeviceItem () {
        return mDeviceItem;
    }

    /**
     * The first call creates a non-cancellable spinning overlay bound to the given context. Later
     * calls only change its label, even when another context is passed, until UnSetToast clears
     * it.
     */
    public void SetToast(Context context, String strMessage) {
        if (mKProgressHUD == null) {
            mKProgressHUD = KProgressHUD.create(context);
            mKProgressHUD
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(strMessage)
                    .show();
            mKProgressHUD.setCancellable(false);
        } else {
            mKProgressHUD.setLabel(strMessage);
        }
    }

    /**
     * Dismisses and drops the overlay so the next SetToast builds a fresh one; does nothing when
     * none exists.
     */
    public void UnSetToast() {
        if (mKProgressHUD != null) {
            mKProgressHUD.dismiss();
            mKProgressHUD = null;
        }
    }

    /**
     * Captures the message and both stack traces on the crashing thread, then writes them from a
     * new thread. The file name carries the current millisecond time. Entries are written back to
     * back, and write failures are swallowed.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StackTraceElement[] stack = ex.getStackTrace();
        Throwable cause = ex.getCause();
        StackTraceElement[] stackCause = cause != null ? cause.getStackTrace() : new StackTraceElement[0];
        String message = String.valueOf(ex.getMessage());

        new Thread () {
            @Override
            public void run() {
                // The writer thread gets its own Looper and then blocks in loop after writing, so
                // it does not end.
                Looper.prepare();
                String strName = "crash-"+System.currentTimeMillis()+".log";
                File file = new File(GlobalApplication.this.getExternalFilesDir(null), strName);
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(file, true);
                    outputStream.write(message.getBytes());
                    for (int i = 0; i < stack.length; i++) {
                        outputStream.write(stack[i].toString().getBytes());
                    }
                    for (int j = 0; j < stackCause.length; j++) {
                        outputStream.write(stackCause[j].toString().getBytes());
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e1) {
                }
                Looper.loop();
            }
        }.start();

    }

    /**
     * Throws NullPointerException if SetDeviceItem has not been given a non-null item.
     */
    public String GetLicenceUrl() {
        return mDeviceItem.strLicenceUrl;
    }
}
