/*
 * Self-update flow for the app package. CheckUpdate asks an update server on a background thread
 * whether a newer build exists and reports the answer on the UI thread. The caller then builds the
 * dialog with Init, which shows the new version and size and stores the download URL and the ready
 * listener. Tapping the title starts one download into the external cache, and the percent
 * callback stretches a foreground bar across the background bar and shows the percentage. When the
 * download ends, the ready listener gets a Uri for the package file, or null on failure; Init must
 * run before that tap, since UpdateCheck reads what it stored.
 */
package com.galnodex.MediaSync.Custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.HttpUtil;
import com.galnodex.MediaSync.Util.JsonUtil;
import com.galnodex.sdk.ViewInstance;

import java.io.File;

import org.json.JSONObject;

public class UpdateDialog extends Dialog implements View.OnClickListener, HttpUtil.DownLoadFilePercentUpdateListener {
    Context mContext;

    VersionUpdateReadyListener mVersionUpdateReadyListener;
    String mstrUrl;
    String mstrNewVersion;

    /**
     * Width in pixels of the background bar, read on the click; each progress width is a fraction
     * of it.
     */
    int m_iWidth;

    public UpdateDialog(@NonNull Context context) {
        super(context);
        mContext=context;
    }

    public UpdateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext=context;
    }

    protected UpdateDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext=context;
    }

    public UpdateDialog Init(String strNewVersion, String strUrl,long iSize, VersionUpdateReadyListener versionUpdateReadyListener){

        try {
            // The title divider is looked up by name. If it is absent, findViewById yields null,
            // the resulting exception is caught and Init goes on.
            int dividerId = getContext().getResources().getIdentifier("android:id/titleDivider", null,null );
            View divider = findViewById(dividerId);
            divider.setBackgroundColor(Color.TRANSPARENT);
        }catch (Exception e){
            e.printStackTrace();
        }

        mstrUrl=strUrl;
        mstrNewVersion=strNewVersion;

        View viewAbout = LayoutInflater.from(mContext).inflate(R.layout.view_update, null);
        this.addContentView(viewAbout, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        viewAbout.findViewById(R.id.sc_forground).setVisibility(View.VISIBLE);
        viewAbout.findViewById(R.id.sc_background).setVisibility(View.VISIBLE);

        // The title acts as the start button, and the info line shows the version and the size
        // formatted by CommonUtil.SizeToString.
        findViewById(R.id.tv_title).setOnClickListener(this);

        ((TextView)findViewById(R.id.tv_info)).setText("版本号:V"+strNewVersion+" 大小:"+ CommonUtil.SizeToString(iSize));

        mVersionUpdateReadyListener=versionUpdateReadyListener;

        // Returns the same dialog, so construction, Init and show can be chained.
        return this;

    }

    /**
     * Needs no prior Init, because it uses only its own parameters; its context parameter shadows
     * the field. The installed versionName is sent as vcode. A positive status with a non-empty
     * url means an update exists, and the listener then runs on the main activity's UI thread. Any
     * failure, including a reply that is not JSON, is only logged, so the listener is not called.
     */
    public void CheckUpdate(final Context mContext,final VersionUpdateCheckListener Listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String strUrl=String.format("http://updates.example/MediaSync/app/check?vtype=%s&vcode=%s","apk",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
                    String strRet= HttpUtil.DoPost(strUrl,"");
                    JSONObject jsonRoot = new JSONObject(strRet);
                    int iStatus = JsonUtil.GetInt(jsonRoot,"status");
                    if(iStatus>0){
                         final String strDownLoadUrl = JsonUtil.GetString(jsonRoot,"url");
                         final String strVcode = JsonUtil.GetString(jsonRoot,"vcode");
                         final long iSize = JsonUtil.GetLong(jsonRoot,"size");
                         if(strDownLoadUrl.length()==0) return;
                         ViewInstance.GetInstance().GetMainActivity().runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 Listener.OnNewVersion(strVcode,strDownLoadUrl,iSize);
                             }
                         });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_title) {
            // Unhooking the listener means the download starts at most once per dialog. The bar
            // width is read now, while the layout is measured, for the percent callback to use.
            findViewById(R.id.tv_title).setOnClickListener(null);
            m_iWidth=findViewById(R.id.sc_background).getWidth();

            UpdateCheck();
        }
    }

    void UpdateCheck(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The package always gets the same name under the external cache, so a copy
                    // left by an earlier download is removed first.
                    File updateDir = new File(mContext.getExternalCacheDir(), "Download");
                    File updateFile = new File(updateDir,"" + "mediasync" + ".apk");

                    if (!updateDir.exists()) {
                       updateDir.mkdirs();
                    }

                    if(updateFile.exists()){
                        updateFile.delete();
                    }

                    // With no URL from Init, the thread ends without notifying the listener.
                    if(mstrUrl==null || mstrUrl.length()==0) return;

                    boolean ret = new HttpUtil().DownLoadFile(mstrUrl,updateFile,UpdateDialog.this);
                    if(ret) {
                        Uri fUri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            fUri = FileProvider.getUriForFile(mContext, "com.galnodex.MediaSync" + ".provider", updateFile);
                        } else {
                            fUri = Uri.fromFile(updateFile);
                        }
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mVersionUpdateReadyListener.OnVersionReady(fUri);
                            }
                        });
                    }else {
                        // A null Uri tells the listener that the download failed.
                        mVersionUpdateReadyListener.OnVersionReady(null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    mVersionUpdateReadyListener.OnVersionReady(null);
                }
            }
        }).start();
    }

    @Override
    public void OnDownLoadFilePercentUpdate(final int iPercent) {


        // Called from the download thread, so the view changes are posted to the main activity's
        // UI thread.
        ViewInstance.GetInstance().GetMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ViewGroup.LayoutParams params = findViewById(R.id.sc_forground).getLayoutParams();
                // Example: with a 400 px background bar, 45 percent gives 45/100 × 400 = 180 px of
                // foreground.
                params.width=(int)((float)iPercent/100.0f*(float)m_iWidth);
                findViewById(R.id.sc_forground).setLayoutParams(params);

                ((TextView)findViewById(R.id.tv_title)).setText(iPercent+"%");
            }
        });
    }


    /**
     * Receives the Uri of the downloaded package, or null when the download failed or threw.
     */
    public interface VersionUpdateReadyListener{
        public void OnVersionReady(Uri fileUri);
    }

    public interface VersionUpdateCheckListener{
        public void OnNewVersion(String strNewVersion, String strUrl,long iSize);
    }

}
