/*
 * Shows the details of one media item in a web page served by the currently selected device, and
 * lets the user act on that item from the page. Init parses the "iteminfo" intent extra into
 * mItemInfo and then loads the page; LoadFinished pushes the item fields into the page through
 * SetInfo, and jsMethod turns page callbacks into native edit views or device requests. Each
 * device request runs on a worker thread and posts its result back to the UI thread, which updates
 * the page and sends a NOTIFY_NOTICE broadcast. OnNotification writes incoming changes back into
 * mItemInfo, and ViewDidAppear refreshes group names after group changes. The header button
 * downloads the item file, either to the DCIM/Camera folder or into MediaStore, with a progress
 * toast.
 */
package com.galnodex.MediaSync.UI.View;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Registered as the web view's JS callback listener in Init, so page requests arrive in jsMethod
 * on this instance.
 */
public class MediaPlayerWebView extends BaseView implements GalnodexWebView.JsCallbackListener
{
    /**
     * Bound in Init; every RunJsFunction call in this class goes through it, so all of them
     * require Init to have run first.
     */
    GalnodexWebView mGalnodexWebView;
    /**
     * Parsed item record; it stays null if the first SetItemInfo call fails, and the methods below
     * read it without a null check, so Init needs a valid JSON "iteminfo" extra.
     */
    public JSONObject mItemInfo;
    /**
     * Absolute path of the download target in DCIM/Camera; null when the MediaStore route was
     * used, after a successful scan broadcast, or after a failure, and it selects both the scan
     * broadcast and which copy is deleted on error.
     */
    String mstrDownLoadFileName;
    /**
     * Row URI from the last MediaStore insert in GetOutputStream; the download error path deletes
     * it when no direct file path is set.
     */
    Uri mDownLoadUri;
    /**
     * Set by group-related notifications and cleared by ViewDidAppear, so each batch of group
     * changes triggers a single refresh.
     */
    boolean mbReloadGroup = false;

    public MediaPlayerWebView(Context context) {
        super(context);
    }
    public MediaPlayerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MediaPlayerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public MediaPlayerWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context)
    {
        super.Init(context);

        SetBodyView(R.layout.view_webview, Language.Text("媒体信息"), false, true);
        EnableSwipe(true);
        SetMaxRangeX(50);
        SetScreenKeep(true);

        ((HeadView)GetHeadView()).SetRightImg(mContext, R.drawable.download);

        // mItemInfo must be set before the page loads, because LoadFinished reads it as soon as
        // the page is ready.
        String strItemInfo = GetActivity().getIntent().getStringExtra("iteminfo");
        System.out.println(strItemInfo);
        SetItemInfo(strItemInfo);

        mGalnodexWebView = findViewById(R.id.webview_main);
        mGalnodexWebView.InitWebView(mContext);
        mGalnodexWebView.SetJsCallbackListener(this);

        String urlPath = String.format("mediaplayer.html?time=%d", CommonUtil.GetUrlTime());
        // The page comes from the same device IP and web port that LoadFinished uses to build the
        // media URLs.
        mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, urlPath);

        return this;
    }
    @Override public void OnDestroy() {
        super.OnDestroy();

        // Stops playback in the page when the view is destroyed, so media does not keep playing
        // after it closes.
        mGalnodexWebView.RunJsFunction("StopPlay()");
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();

        // Group names are requested here rather than in OnNotification, so the page only refreshes
        // once the view is visible again.
        if(mbReloadGroup)
        {
            mbReloadGroup = false;

            // The numeric id is formatted with %d but passed to the page as a quoted string
            // argument, for example RequestGroupNamesFromItemID('42').
            String strJS = String.format("RequestGroupNamesFromItemID('%d')", mItemInfo.optLong("id"));
            mGalnodexWebView.RunJsFunction(strJS);
        }
    }
    @Override
    public void ViewDidDisAppear() {

    }

    /**
     * Builds a single SetInfo call from mItemInfo. Items with mtype 1 (handled as pictures) and
     * mtype 2 (videos) get full and thumbnail URLs. Any other type sends empty URLs and an empty
     * duration.
     */
    @Override //加载完成后被调
    public void LoadFinished(WebView webview)
    {
        int itype = mItemInfo.optInt("mtype");

        String strPicUrl = "";
        String strThumbPicUrl = "";
        String strDuration = "";
        if(itype==1)
        {
            strThumbPicUrl = String.format("http://%s:%d/%s", ((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, CommonUtil.GetThumbPic(mItemInfo.optString("maddr")));
            strPicUrl = String.format("http://%s:%d/%s", ((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, CommonUtil.GetUrl(mItemInfo.optString("maddr")));
        }
        else if(itype==2)
        {
            // Only videos get a duration; CommonUtil.SecondToTime formats the "dur" value.
            strDuration = CommonUtil.SecondToTime(mItemInfo.optLong("dur"));
            strThumbPicUrl = String.format("http://%s:%d/%s", ((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, CommonUtil.GetThumbPic(mItemInfo.optString("maddr")));
            strPicUrl = String.format("http://%s:%d/%s", ((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, CommonUtil.GetUrl(mItemInfo.optString("maddr")));
        }
        int iWidth = mItemInfo.optInt("w");
        int iHeight = mItemInfo.optInt("h");
        String strWeiZhi = mItemInfo.optString("location");
        String strPaiTime = CommonUtil.SecToTime(mItemInfo.optLong("paitime"));
        String strAddTime = CommonUtil.SecToTime(mItemInfo.optLong("addtime"));
        String strSize =  CommonUtil.SizeToString(mItemInfo.optLong("msize"));
        String strDev = mItemInfo.optString("device");

        String strFavorite = mItemInfo.optString("favorite");
        // The item is reported as the device cover when its maddr equals the device's strPic
        // exactly.
        boolean bIsCover = mItemInfo.optString("maddr").equals(((GlobalApplication) mApp).GetDeviceItem().strPic);

        //加载数据
        String strJs = null;
        // The argument order must match the page's SetInfo signature. Location and device text go
        // through JSONObject.quote, so quotes inside them are escaped, while the other strings are
        // wrapped in single quotes as they are. The cover flag is sent as '1' or '0'.
        strJs = String.format("SetInfo(%d, %d,'%s','%s', %d,%d,'%s',%s, '%s', '%s', '%s', '%s','%d', %s)", mItemInfo.optLong("id"), itype, strPicUrl, strThumbPicUrl, iWidth, iHeight, strPaiTime, JSONObject.quote(strWeiZhi), strDuration, strAddTime, strSize, strFavorite, bIsCover?1:0, JSONObject.quote(strDev));
        mGalnodexWebView.RunJsFunction(strJs);
        System.out.println(strJs);
    }

    /**
     * Each route is checked with its own if, and any path not listed is ignored. The page always
     * gets an empty string back; results reach it later through RunJsFunction calls.
     */
    @Override //js触发后被调
    public String jsMethod(final String strMethod, final String strParams){
        if(strMethod.equals("/gpsaddress"))
        {
            String strGPS = mItemInfo.optString("weizhi");
            // The edit view gets its inputs as extras on the hosting activity's intent. The
            // address change comes back as a GPS address broadcast, which OnNotification applies
            // to mItemInfo and the page.
            GetActivity().getIntent().putExtra("id", mItemInfo.optString("id"));
            GetActivity().getIntent().putExtra("gps", mItemInfo.optString("weizhi"));
            GetActivity().getIntent().putExtra("addr", mItemInfo.optString("location"));
            AddView(new ChangeAddrView(mContext).Init(mContext));
        }

        if(strMethod.equals("/updatetime"))
        {
            // mtype and paitime are passed as text; a paitime update comes back through
            // OnNotification, which stores the new value in mItemInfo.
            GetActivity().getIntent().putExtra("id", mItemInfo.optString("id"));
            GetActivity().getIntent().putExtra("type", mItemInfo.optString("mtype"));
            GetActivity().getIntent().putExtra("time", mItemInfo.optString("paitime"));
            AddView(new ChangeTimeView(mContext).Init(mContext));
        }

        if(strMethod.equals("/favorite"))
        {
            // The page sends the current state, so the request flips it: "1" (favourite now) asks
            // for 0, and anything else asks for 1. A non-numeric parameter makes Integer.parseInt
            // throw NumberFormatException, which is not caught here.
            if(Integer.parseInt(strParams)==1)
            {
                OnFavoriteAction(0);
            }
            else
            {
                OnFavoriteAction(1);
            }
        }
        if(strMethod.equals("/cover"))
        {
            // Same toggle as favourite: "1" (the item is the cover now) clears the cover, and any
            // other number sets this item as the cover.
            if(Integer.parseInt(strParams)==1)
            {
                OnCover(0);
            }
            else
            {
                OnCover(1);
            }
        }
        if(strMethod.equals("/confirm"))
        {
            // The page sends this after its own confirmation, so the delete request starts here
            // with no further native prompt.
            OnDelBtnClick();
        }
        if(strMethod.equals("/updatefenzu"))
        {
            // The selection view gets the item and the raw group-id string from the page;
            // group-change broadcasts later set mbReloadGroup.
            MediaGroupSelectView mediaGroupSelectView = new MediaGroupSelectView(mContext);
            mediaGroupSelectView.SetItemInfo(mItemInfo);
            mediaGroupSelectView.SetGroupIDs(strParams);
            AddView(mediaGroupSelectView.Init(mContext));
        }

        return "";
    }

    /**
     * If the text is not valid JSON, the exception is printed and mItemInfo keeps its previous
     * value, which is null on the first call.
     */
    public void SetItemInfo(String strItemInfo)
    {
        try
        {
            mItemInfo = new JSONObject(strItemInfo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The header's right button, which Init gives the download icon, starts the download flow;
     * super handles every other view.
     */
    public void onClick(View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.rl_headright:  HeadViewRightButtonDidClicked(); break;

            default: break;
        }
    }
    /**
     * Device address and port are read on the UI thread before the worker starts. A null response
     * is ignored without any message, and only status 1 counts as success.
     */
    void OnDelBtnClick()
    {
        final String strIP =  ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
        final int iPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;

        new Thread(new Runnable() {
            @Override
            public void run() {

                final JSONObject jsonRoot = MediaSyncNetworkFactory.MediaItemDel(strIP, iPort, mItemInfo.optLong("id"));
                GetActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {

                        if (jsonRoot==null) return;

                        int iStatus = jsonRoot.optInt("status");
                        if(iStatus == 1)
                        {
                            CommonUtil.Toast(mContext, Language.Text("删除数据成功!"));
                            
                            //btype 7: 删除
                            String strDelItemInfo = String.format("{\"btype\":\"%s\",\"id\":\"%s\",\"mtype\":\"%s\",\"favorite\":\"%s\",\"paitime\":\"%s\",\"addtime\":\"%s\"}", 
                            		MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE, 
                            		mItemInfo.optString("id"),
                            		mItemInfo.optString("mtype"),
                            		mItemInfo.optString("favorite"),
                            		mItemInfo.optString("paitime"),
                            		mItemInfo.optString("addtime"));
                            // Other views get the deleted item's id, mtype, favorite, paitime and
                            // addtime, all copied as strings from mItemInfo, so they can drop it
                            // from their lists.
                            SendBroadCast(NOTIFY_NOTICE, strDelItemInfo);
                            
                            // The view closes only after a successful delete; on failure it stays
                            // open with no message.
                            RemoveView(MediaPlayerWebView.this);
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * iCover 0 sends an empty cover to the device, which clears it; any other value sends this
     * item's maddr.
     */
    void OnCover(final int iCover)
    {
        final String strIP =  ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
        final int iPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;
        final String strDestCover = (iCover==0)?"":mItemInfo.optString("maddr");

        new Thread(new Runnable() {
            @Override
            public void run() {

                final JSONObject jsonRoot = MediaSyncNetworkFactory.SetCover(strIP, iPort, strDestCover);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {

                        if (jsonRoot==null) return;

                        int iStatus = jsonRoot.optInt("status");
                        if(iStatus == 1)
                        {
                            if(iCover==0)
                            {
                                // The page gets the new state and a localized message, for example
                                // SetCover('0','...').
                                String strJs = String.format("SetCover('%d','%s')", 0, Language.Text("取消设备封面成功!"));
                                mGalnodexWebView.RunJsFunction(strJs);
                            }
                            else
                            {
                                String strJs = String.format("SetCover('%d','%s')", 1, Language.Text("添加设备封面成功!"));
                                mGalnodexWebView.RunJsFunction(strJs);
                            }

                            //btype 12: 封面修改
                            String strBroadCastInfo = String.format("{\"btype\":\"%d\",\"cover\":\"%s\"}", MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTCOVERCHANGE, mItemInfo.optString("maddr"));
                            // The broadcast always carries this item's maddr, even when the cover
                            // was cleared.
                            SendBroadCast(NOTIFY_NOTICE, strBroadCastInfo);
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * iFavorite is the requested state, 1 to add and 0 to remove. On status 1 the page is updated
     * through SetFavorite, and the new state is broadcast together with the item id.
     */
    void OnFavoriteAction(final int iFavorite)
    {
        final String strIP =  ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
        final int iPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;

        new Thread(new Runnable() {
            @Override
            public void run() {

                final JSONObject jsonRoot = MediaSyncNetworkFactory.MediaItemFavorite(strIP, iPort, mItemInfo.optLong("id"), iFavorite);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {

                        if (jsonRoot==null) return;

                        int iStatus = jsonRoot.optInt("status");
                        if(iStatus == 1)
                        {
                            if(iFavorite==0)
                            {
                                String strJs = String.format("SetFavorite('%d','%s')", 0, Language.Text("取消喜欢成功!"));
                                mGalnodexWebView.RunJsFunction(strJs);
                            }
                            else
                            {
                                String strJs = String.format("SetFavorite('%d','%s')", 1, Language.Text("添加喜欢成功!"));
                                mGalnodexWebView.RunJsFunction(strJs);
                            }

                            //btype 9: 喜欢修改
                            String strBroadCastInfo = String.format("{\"btype\":\"%d\",\"favorite\":\"%d\",\"id\":\"%d\"}", MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTFAVORITECHANGE, iFavorite, mItemInfo.optLong("id"));
                            SendBroadCast(NOTIFY_NOTICE, strBroadCastInfo);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Playback is stopped first; then the local file name is the current time in milliseconds plus
     * the source extension.
     */
    void HeadViewRightButtonDidClicked()
    {
        mGalnodexWebView.RunJsFunction("StopPlay()");

        final String strFileUrl = String.format("http://%s:%d/%s", ((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, CommonUtil.GetUrl(mItemInfo.optString("maddr")));
        // File is used only to take the text after the last '/', which is then split on dots; for
        // example ".../clip.final.MP4" gives "MP4".
        String[] strFileNames = new File(strFileUrl).getName().split("\\.");
        // A name with no dot gives an empty extension, so the local name ends with a bare ".".
        final String strFileType = (strFileNames.length>1)?strFileNames[strFileNames.length-1]:"";
        final String strFile = System.currentTimeMillis() + "." + strFileType;

        // Request code 1 asks for storage and internet permission; the callback calls DownLoadFile
        // whatever the grant results are.
        RequestPermission(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, new RequestPermissionsCallBack() {
            @Override
            public void OnResultPermissions(String[] permissions, int[] grantResults) {
                boolean bIsPermission = true;
                for(int i=0; i<grantResults.length; i++)
                {
                    if(grantResults[i]!= PackageManager.PERMISSION_GRANTED)
                    {
                        bIsPermission = false;
                        break;
                    }
                }
                DownLoadFile(strFileUrl, strFile);
            }
        });
    }

    /**
     * Works in two modes. With null contentValues it opens a plain file in DCIM/Camera and records
     * the path in mstrDownLoadFileName. Otherwise it inserts a MediaStore row in the image or
     * video table, on the external or internal volume, records its URI and opens a stream to it.
     * On any exception it clears the path, deletes an inserted row and returns null.
     */
    OutputStream GetOutputStream(boolean bIsExternalCard, boolean bIsPic, ContentValues contentValues, String strFile)
    {
        ContentResolver localContentResolver = mContext.getContentResolver();
        Uri uri = null;

        try
        {
            if(contentValues != null)
            {
                if(bIsExternalCard)
                    uri = localContentResolver.insert(bIsPic?MediaStore.Images.Media.EXTERNAL_CONTENT_URI:MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                else
                    uri = localContentResolver.insert(bIsPic?MediaStore.Images.Media.INTERNAL_CONTENT_URI:MediaStore.Video.Media.INTERNAL_CONTENT_URI, contentValues);
                // Recorded before opening, so a failed open can still be cleaned up through the
                // local uri and a later download failure through mDownLoadUri.
                mDownLoadUri = uri;
                return localContentResolver.openOutputStream(uri);
            }
            else
            {
                // This path is built from the public DCIM directory; the Camera folder is not
                // created here, so opening fails when it is missing.
                String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/Camera/";
                mstrDownLoadFileName = strPath + strFile;
                return new FileOutputStream(new File(mstrDownLoadFileName));
            }
        }
        catch (Exception localException) {
            localException.printStackTrace();
            mstrDownLoadFileName = null;
            if (uri != null)
                localContentResolver.delete(uri, null, null);
            return null;
        }
    }
    /**
     * Shows a 0% toast at once, then does all the work on a worker thread. It tries a direct DCIM
     * file first, then a MediaStore row on the external volume, then on the internal one, and
     * stops with a failure toast if none opens.
     */
    void DownLoadFile(final String strUrl, final String strFile)
    {
        System.out.println("~~~"+strUrl);

        ((GlobalApplication)mApp).SetToast(mContext, String.format(Language.Text("下载进度:%d%%"), 0));

        new Thread(new Runnable() {
            public void run() {

                int itype = mItemInfo.optInt("mtype");
                boolean bIsPic = itype==1?true:false;

                ContentValues localContentValues = new ContentValues();
                if(itype==1)
                {
                    String strJpgFile = strFile;
                    localContentValues.put("description", "");
                    localContentValues.put("_display_name", strJpgFile);
                    localContentValues.put("width", mItemInfo.optString("w"));
                    localContentValues.put("height", mItemInfo.optString("h"));
                    localContentValues.put("_size", mItemInfo.optString("msize"));
                    // Needs paitime to be numeric text, because Long.parseLong runs outside the
                    // try block.
                    localContentValues.put("date_added", Long.parseLong(mItemInfo.optString("paitime")));
                    // The MIME type is guessed from the extension, and URLConnection returns null
                    // when it does not recognise it.
                    localContentValues.put("mime_type", URLConnection.guessContentTypeFromName(strJpgFile));
                    localContentValues.put("title", strJpgFile);
                }
                else  if(itype==2)
                {
                    String strMp4File = strFile;
                    localContentValues.put("description", "");
                    localContentValues.put("_display_name", strMp4File);
                    localContentValues.put("width", mItemInfo.optString("w"));
                    localContentValues.put("height", mItemInfo.optString("h"));
                    localContentValues.put("_size", mItemInfo.optString("msize"));
                    localContentValues.put("duration", mItemInfo.optString("dur"));
                    localContentValues.put("date_added", Long.parseLong(mItemInfo.optString("paitime")));
                    // Videos are always registered as video/mp4, whatever the source extension is.
                    localContentValues.put("mime_type", "video/mp4");
                    localContentValues.put("title", strMp4File);
                }

                //尝试写到外部卡
                OutputStream localOutputStream = GetOutputStream(true, bIsPic, null, strFile);

                if(localOutputStream==null)
                {
                    localOutputStream = GetOutputStream(true, bIsPic, localContentValues, strFile);
                }

                //写到内部卡
                if(localOutputStream==null)
                {
                    localOutputStream = GetOutputStream(false, bIsPic, localContentValues, strFile);
                }

                //写失败
                if(localOutputStream==null)
                {
                    GetActivity().runOnUiThread(new Runnable(){
                        @Override public void run() {
                            ((GlobalApplication)mApp).UnSetToast();
                            CommonUtil.Toast(mContext, Language.Text("下载失败!"));
                        }
                    });
                    return;
                }

                HttpURLConnection urlConnection = null;
                BufferedInputStream inputStream = null;
                try
                {
                    URL url = new URL(strUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // getContentLength returns -1 when the server does not send a length.
                    int iTotalLen = urlConnection.getContentLength();

                    System.out.println("total len:"+iTotalLen);

                    byte[] bytes = new byte[1024];
                    int iLen = 0;
                    int iWrittenSize = 0;
                    int iPercent = 0;
                    do
                    {
                        // Reads up to 1024 bytes at a time; read returns -1 at the end of the
                        // stream.
                        iLen = inputStream.read(bytes, 0, bytes.length);

                        //读到流末尾: 长度未知时即下载完成, 长度未到则失败
                        if(iLen < 0)
                        {
                            // With an unknown length of -1 this never throws, so the download
                            // simply ends. With a known length, a short stream raises
                            // EOFException, and the catch block then deletes the partial output.
                            if(iWrittenSize < iTotalLen)
                                throw new EOFException();
                            break;
                        }

                        if(iLen > 0)
                            localOutputStream.write(bytes, 0, iLen);

                        // A read of 0 adds nothing, so the loop goes on until the size check or
                        // the end of the stream.
                        iWrittenSize += iLen;
                        // For example, 51200 of 204800 bytes gives 25.0, and a toast showing 25%
                        // is posted to the UI thread. With an unknown length the value comes out
                        // negative.
                        double fPercent = iWrittenSize*1.0/iTotalLen*100.0;
                        if(fPercent!=iPercent)
                        {
                            iPercent = (int)fPercent;

                            final int progress = iPercent;
                            GetActivity().runOnUiThread(new Runnable(){
                                @Override public void run() {
                                    ((GlobalApplication)mApp).SetToast(mContext, String.format(Language.Text("下载进度:%d%%"), progress));
                                }
                            });
                        }
                    } while (iWrittenSize != iTotalLen);

                    // Streams are closed before the success toast, so the file is complete when
                    // the scanner reads it.
                    localOutputStream.flush();
                    localOutputStream.close();
                    inputStream.close();
                    urlConnection.disconnect();

                    GetActivity().runOnUiThread(new Runnable(){
                        @Override public void run() {

                            ((GlobalApplication)mApp).UnSetToast();
                            CommonUtil.Toast(mContext, Language.Text("下载成功!"));

                            // Only the direct-file route sends a scan broadcast; a MediaStore
                            // insert already creates the index entry.
                            if(mstrDownLoadFileName!=null)
                            {
                                Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                localIntent.setData(Uri.fromFile(new File(mstrDownLoadFileName)));
                                mContext.sendBroadcast(localIntent);
                                mstrDownLoadFileName =null;
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();

                    //关闭连接, 删除未下载完的文件
                    try { localOutputStream.close(); if (inputStream != null) inputStream.close(); } catch (Exception e) { e.printStackTrace(); }
                    if (urlConnection != null) urlConnection.disconnect();
                    if (mstrDownLoadFileName != null) new File(mstrDownLoadFileName).delete();
                    else if (mDownLoadUri != null) mContext.getContentResolver().delete(mDownLoadUri, null, null);
                    mstrDownLoadFileName = null;

                    GetActivity().runOnUiThread(new Runnable(){
                        @Override public void run() {
                            ((GlobalApplication)mApp).UnSetToast();
                            CommonUtil.Toast(mContext, Language.Text("下载失败!"));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Keeps mItemInfo in step with changes made elsewhere, so later actions and edit views read
     * current values. Bad JSON or a failed put is printed and otherwise ignored.
     */
    @Override public void OnNotification(int iNotifyType, String strInfo) {
        super.OnNotification(iNotifyType, strInfo);
        System.out.println("~~~~"+strInfo);

        try
        {
            JSONObject jsonObject = new JSONObject(strInfo);

            int itype = jsonObject.optInt("btype");
            switch (itype)
            {
                //拍摄时间修改
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAPAISHETIMEUPDATE:
                {
                    long lNewTime = jsonObject.optLong("newtime");
                    String strTime = CommonUtil.SecToTime(lNewTime);
                    // The formatted time is placed in double quotes without escaping.
                    String strJs = String.format("UpdatePaiSheShiJian(\"%s\")", strTime);
                    mGalnodexWebView.RunJsFunction(strJs);

                    // Stored as a long; later optString calls return its decimal text, which
                    // DownLoadFile and the time editor read.
                    mItemInfo.put("paitime", lNewTime);
                }
                break;
                //拍摄地点修改
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAGPSADDRUPDATE:
                {
                    // Stored under the same keys that jsMethod passes to the address editor, so
                    // reopening it shows the new values.
                    mItemInfo.put("weizhi", jsonObject.optString("gps"));
                    mItemInfo.put("location", jsonObject.optString("addr"));

                    String strJs = String.format("UpdatePaiSheDiDian(%s)", JSONObject.quote(mItemInfo.optString("location")));
                    mGalnodexWebView.RunJsFunction(strJs);
                }
                break;
                //下次显示时重新加载分组
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPADD:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPUPDATE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPDEL:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMGROUPCHANGE:
                    // Group changes only set a flag; the page refresh is left to ViewDidAppear.
                    mbReloadGroup = true;
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
