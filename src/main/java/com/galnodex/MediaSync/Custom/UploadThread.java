/*
 * Uploads one media item to the paired device in a fixed order: a metadata duplicate check, an MD5
 * duplicate check, a free-space query, a thumbnail transfer, the full file transfer and a final
 * info report. The constructor reads the server address and both ports once from the application's
 * device item. Progress and the end of the run go out as broadcasts, and receivers read the
 * outcome through GetProgress, GetErrorInfo and GetSuccessFileName. Each failing step records a
 * message through SetErrorInfo, which also deletes the temporary thumbnail and closes the file
 * descriptor, and then the run ends.
 */
package com.galnodex.MediaSync.Custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.mediasyncnetwork.Receiver.OnBroadCastListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONObject;

public class UploadThread extends  Thread {


    public static final String NOTIFY_UPLOAD =  "NOTIFY_UPLOAD";
    public static final String NOTIFY_UPLOAD_END =  "NOTIFY_UPLOAD_END";


    Context mContext;
    PhotoManager.PhotoItem  mPhotoItem;

    /**
     * Percentage shown to receivers: 0 to 98 during the transfers, and 100 after a successful
     * report or when the server already holds the media.
     */
    int miProgress;
    boolean mbSuccess;
    /**
     * Stays empty unless a step failed, so receivers can use it to tell failure from success.
     */
    String mstrError;
    /**
     * Bytes of finished transfers. The thumbnail length is added when its send reports status 0,
     * so progress for the full file continues from there.
     */
    long    miTotalSendLen;
    long    miFileLen;
    long    miThumbFileLen;
    /**
     * Path of the temporary thumbnail; it is set to null once the file is deleted.
     */
    String mstrThumbFile;

    String mstrSuccessFileName;
    String mstrServerAddr;
    int    miWebPort;
    /**
     * When positive, this port overrides the per-transfer port that the server returns.
     */
    int    miFilePort;

    /**
     * Read descriptor of the media item, shared by the MD5 step and the file transfer. It is
     * closed on success, or on any error after it was opened.
     */
    ParcelFileDescriptor m_ParcelFileDescriptor;


    public   class NotifyNoticeType{
        public static final int NOTIFYNOTICETYPE_UPLOADPROCESS=0;
        public static final int NOTIFYNOTICETYPE_RECVBROADCASTIPADDR=1;
        public static final int NOTIFYNOTICETYPE_BROADCASTIPSTOP=2;
    }

    /**
     * Values of the otype field in the JSON command messages.
     */
    public class MessageTypeCmd{
        public static final int MESSAGETYPECMD_CHECKFILE      = 1000;
        public static final int MESSAGETYPECMD_CHECKFILE_ACK  = 1001;
        public static final int MESSAGETYPECMD_CHECKMD5       = 1002;
        public static final int MESSAGETYPECMD_CHECKMD5_ACK   = 1003;
        public static final int MESSAGETYPECMD_UPLOADFILE     = 1004;
        public static final int MESSAGETYPECMD_UPLOADFILE_ACK = 1005;
        public static final int MESSAGETYPECMD_REPORTINFO     = 1006;
        public static final int MESSAGETYPECMD_REPORTINFO_ACK = 1007;
    };

    public UploadThread(Context context){
        mContext=context;
        miProgress=0;
        mbSuccess=false;
        mstrError="";
        miTotalSendLen=0;
        mstrThumbFile="";
        m_ParcelFileDescriptor=null;

        // Address and ports are fixed at construction, so a later device change does not affect a
        // running instance.
        mstrServerAddr=((GlobalApplication)context.getApplicationContext()).GetDeviceItem().strIpAddr;
        miFilePort=((GlobalApplication)context.getApplicationContext()).GetDeviceItem().iFilePort;
        miWebPort=((GlobalApplication)context.getApplicationContext()).GetDeviceItem().iWebPort;

    }

    /**
     * Calls Thread.start, so an instance can run only once; a second call throws
     * IllegalThreadStateException.
     */
    public void Start(PhotoManager.PhotoItem  photoItem){
        miProgress=0;
        mbSuccess=true;
        mPhotoItem=photoItem;

        start();
    }

    public String GetSuccessFileName(){
        return mstrSuccessFileName;
    }


    @Override
    public void run() {
        super.run();

        UploadProcess();
        // Sent whatever the outcome, early returns included, so receivers must check the error
        // text and the progress.
        mContext.sendBroadcast(new Intent().setAction(NOTIFY_UPLOAD_END));
    }

    void UploadProcess(){

        // Announces the start while progress is still zero.
        mContext.sendBroadcast(new Intent().setAction(NOTIFY_UPLOAD));

        String strDevName= CommonUtil.GetDevName();

        // The capture time in seconds is used both in the first check and in the final report.
        int paiTimeSec = CommonUtil.TimeToSec(PhotoManager.GetInstance(mContext).GetCreateDate(mPhotoItem.iItemIndex));

        //file check exist
        JSONObject jsonCheckRet = SendCmdMessage(String.format("{\"otype\":%d,\"paitime\":\"%d\",\"devname\":\"%s\",\"mediatype\":\"%d\",\"llen\":\"%d\"}",MessageTypeCmd.MESSAGETYPECMD_CHECKFILE,paiTimeSec,strDevName,mPhotoItem.iMediaType,mPhotoItem.iFileSize));
        // A null reply means no answer came back on the command port.
        if(jsonCheckRet==null){
            SetErrorInfo("server unreachable");
            return;
        }
        int iStatus = jsonCheckRet.optInt("status");
        if(iStatus!=1){
            String info = jsonCheckRet.optString("info");
            // The info "media exist" counts as finished: progress becomes 100, no error is set and
            // nothing is sent. Any other non-1 status is an error.
            if("media exist".equals(info)){
                miProgress = 100;
                System.out.println("file check exist:"+jsonCheckRet.optString("filename"));
                mContext.sendBroadcast(new Intent().setAction(NOTIFY_UPLOAD));
            }else{
                SetErrorInfo(String.format("file check failed:%s filename:%s",info,jsonCheckRet.optString("filename")));
            }
            return;
        }

        //md5 check exist
        try {
            Uri uri = PhotoManager.GetInstance(mContext).GetItemUri(mContext,mPhotoItem.iItemIndex);
            m_ParcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "r");
        } catch ( FileNotFoundException e) {
            e.printStackTrace();
            SetErrorInfo("Get File Error");
            return;
        }


        // The MD5 is computed from the open descriptor, so this check can find the same content
        // even when the metadata differed.
        String strGetFileMd5 = MediaSyncNetworkFactory.GetFileMd5FromFd(m_ParcelFileDescriptor.getFileDescriptor());
        jsonCheckRet = SendCmdMessage(String.format("{\"otype\":%d,\"md5\":\"%s\"}",MessageTypeCmd.MESSAGETYPECMD_CHECKMD5,strGetFileMd5));
        if(jsonCheckRet==null){
            SetErrorInfo("server unreachable");
            return;
        }
        iStatus = jsonCheckRet.optInt("status");
        if(iStatus!=1){
            String info = jsonCheckRet.optString("info");
            if("media exist".equals(info)){
                miProgress = 100;
                System.out.println("md5 check exist:"+jsonCheckRet.optString("filename"));
                mContext.sendBroadcast(new Intent().setAction(NOTIFY_UPLOAD));
            }else{
                SetErrorInfo(String.format("md5 check failed:%s filename:%s",info,jsonCheckRet.optString("filename")));
            }
            return;
        }


        //check space
        miFileLen = mPhotoItem.iFileSize;
        JSONObject jsonDiskInfo = MediaSyncNetworkFactory.DiskInfo(mstrServerAddr,miWebPort);
        if(jsonDiskInfo==null){
            SetErrorInfo("server unreachable");
            return;
        }
        long lTotal = jsonDiskInfo.optLong("total");
        long lUsed = jsonDiskInfo.optLong("used");
        // The disk figures are multiplied by 1024 before being compared with the byte length.
        // Example: total 1000 and used 400 give 600 × 1024 = 614400, so a 700000 byte file is
        // refused.
        long lFree = (lTotal-lUsed)*1024;
        if(lFree<miFileLen){
            SetErrorInfo("not enough memory");
            return;
        }

        // A thumbnail bitmap is written to a temporary file, and that file is sent before the
        // original.
        Bitmap bitmap =  PhotoManager.GetInstance(mContext).GetItemSuoLveTu(mPhotoItem.iItemIndex);
        mstrThumbFile=PhotoManager.GetInstance(mContext).BitmapToFile(bitmap);
        File srcFile = new File(mstrThumbFile);
        if(!srcFile.exists()){
            SetErrorInfo("Get thumb file Error");
            return;
        }

        miThumbFileLen=CommonUtil.GetFileSize(mstrThumbFile);
        // Each transfer is requested first with its size. The reply names the server file and
        // gives a port for the transfer.
        JSONObject jsonAutoRet = SendCmdMessage(String.format("{\"otype\":%d,\"filesize\":\"%d\"}",MessageTypeCmd.MESSAGETYPECMD_UPLOADFILE,miThumbFileLen));
        if(jsonAutoRet==null){
            SetErrorInfo("server unreachable");
            return;
        }
        iStatus = jsonAutoRet.optInt("status");
        if(iStatus!=1){
            SetErrorInfo(String.format("request thumb file transport failed:%s",jsonAutoRet.optString("info")));
            return;
        }

        String strServerFileName = jsonAutoRet.optString("filename");
        int  iCmdPort=jsonAutoRet.optInt("conport");

        System.out.println("发送缩略图:"+mstrThumbFile);

        int iSendPort=0;
        // A positive configured file port takes priority; otherwise the port from this reply is
        // used.
        if(miFilePort>0){
            iSendPort=miFilePort;
        }else{
            iSendPort=iCmdPort;
        }

        boolean bSend = MediaSyncNetworkFactory.GetInstance().SendFile(mstrThumbFile,strServerFileName,mstrServerAddr,iSendPort
                ,new OnBroadCastListener() {
                    @Override
                    public void OnBroadCastMsg(JSONObject jsonRet) {
                        System.out.println(jsonRet.toString());
                        OnUploadProgress(jsonRet);
                    }
                });

        if(!bSend){
            SetErrorInfo("send thumb file failed");
            return;
        }

        // The second request reserves the full-size file, using the size stored in the item rather
        // than a length read from the descriptor.
        jsonAutoRet = SendCmdMessage(String.format("{\"otype\":%d,\"filesize\":\"%d\"}",MessageTypeCmd.MESSAGETYPECMD_UPLOADFILE,miFileLen));
        if(jsonAutoRet==null){
            SetErrorInfo("server unreachable");
            return;
        }
        iStatus = jsonAutoRet.optInt("status");
        if(iStatus!=1){
            SetErrorInfo(String.format("request file transport failed:%s",jsonAutoRet.optString("info")));
            return;
        }

        String strSendFileServerName = jsonAutoRet.optString("filename");
        int  iSendCmdPort=jsonAutoRet.optInt("conport");

        iSendPort=0;
        if(miFilePort>0){
            iSendPort=miFilePort;
        }else{
            iSendPort=iSendCmdPort;
        }


        // Streams from the same descriptor used for the MD5, and its progress callbacks count on
        // from the thumbnail's bytes.
        bSend = MediaSyncNetworkFactory.GetInstance().SendFileFromFd(m_ParcelFileDescriptor.getFileDescriptor(),strSendFileServerName,mstrServerAddr,iSendPort
                ,new OnBroadCastListener() {
                    @Override
                    public void OnBroadCastMsg(JSONObject jsonRet) {
                        System.out.println(jsonRet.toString());
                        OnUploadProgress(jsonRet);
                    }
                });


        if(!bSend){
            SetErrorInfo("send file failed");
            return;
        }

        Location location =  PhotoManager.GetInstance(mContext).GetAddr(mPhotoItem.iItemIndex);
        // Locale.US keeps a dot as the decimal separator, and longitude comes first. Example:
        // longitude 116.4 and latitude 39.9 give "116.400000&39.900000".
        String strLatLng = String.format(Locale.US, "%f&%f",location.getLongitude(),location.getLatitude());

        try {
            System.out.println("~~~~~~"+paiTimeSec);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("utimesec",CommonUtil.CurTimeSec());
            jsonObject.put("otype",MessageTypeCmd.MESSAGETYPECMD_REPORTINFO);
            jsonObject.put("fname" , mPhotoItem.strName);
            // The report links the thumbnail name (sfile) and the full file name (lfile), both
            // returned by the earlier requests, with the item's metadata and MD5.
            jsonObject.put("sfile",  strServerFileName);
            jsonObject.put("slen" , miThumbFileLen);
            jsonObject.put("lfile" , strSendFileServerName);
            jsonObject.put("llen" , miFileLen);
            jsonObject.put("paitime" , paiTimeSec);
            jsonObject.put("mediatype" , mPhotoItem.iMediaType);
            jsonObject.put("md5" , strGetFileMd5);
            jsonObject.put("weizhi" , strLatLng);
            jsonObject.put("devicename" , strDevName);
            jsonObject.put("width" , ""+mPhotoItem.iWidth);
            jsonObject.put("height" ,""+ mPhotoItem.iHeight);
            jsonObject.put("duration" ,""+PhotoManager.GetInstance(mContext).GetDuration(mPhotoItem.iItemIndex));

            JSONObject jsonReportRet = SendCmdMessage(jsonObject.toString());
            if(jsonReportRet==null){
                SetErrorInfo("net unreachable");
                return;
            }

            iStatus = jsonReportRet.optInt("status");
            if(iStatus!=1){
                SetErrorInfo(String.format("request thumb file transport failed:%s",jsonReportRet.optString("info")));
                return;
            }

            // This server file name is what GetSuccessFileName returns.
            mstrSuccessFileName=jsonReportRet.optString("file");

            //delete thumb file
            if(mstrThumbFile!=null){
                File fDel = new File(mstrThumbFile);
                fDel.delete();
                mstrThumbFile=null;
            }

            if(m_ParcelFileDescriptor!=null){
                try {
                    m_ParcelFileDescriptor.close();
                    m_ParcelFileDescriptor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only here and in the two duplicate branches does progress reach 100; during
            // transfers it tops out at 98.
            miProgress = 100;

        }catch (Exception e){
            e.printStackTrace();
            // A JSON error while the report is built ends here, and SetErrorInfo then cleans up.
            SetErrorInfo("assemble json failed");
            return;
        }

    }

    /**
     * Every command goes to the web port of the stored address, and each caller treats a null
     * return as unreachable.
     */
    JSONObject SendCmdMessage(String strCmdJson){
        return  MediaSyncNetworkFactory.GetInstance().SendCmdMessage(strCmdJson,mstrServerAddr,miWebPort);
    }

    void OnUploadProgress(JSONObject jsonProgress){
        long iSendLen = jsonProgress.optLong("sendlen");
        int  iSendStatus = jsonProgress.optInt("status");
        long iAllLen = miTotalSendLen+iSendLen;
        // Both files share 98 percent by their combined length. Example: a 20000 byte thumbnail
        // and a 980000 byte file, with 20000 bytes banked and 480000 sent, give 500000 × 98 /
        // 1000000 = 49.
        int iProgress = (int)((double)iAllLen*98.0/(double)(miFileLen+miThumbFileLen));
        // Status 0 ends one transfer and banks its bytes. Status 1 is an in-progress update,
        // broadcast only when the whole percentage changes. Status -1 is a failure, blamed on the
        // thumbnail while the combined count has not passed the thumbnail length.
        switch (iSendStatus){
            case 0:
                miTotalSendLen+=iSendLen;
                break;
            case 1:
                if(miProgress!=iProgress){
                    miProgress=iProgress;
                    mContext.sendBroadcast(new Intent().setAction(NOTIFY_UPLOAD));
                }
                break;
            case -1:
                if(iAllLen>miThumbFileLen){
                    SetErrorInfo("send file failed");
                }else{
                    SetErrorInfo("send thumb file failed");
                }
                break;
        }
    }

    /**
     * A -1 progress callback and a false send result can both call this for one transfer. Because
     * each cleanup step checks for null and then clears its field, the second call only overwrites
     * the message.
     */
    void SetErrorInfo(String strError){
        System.out.println(strError);
        mstrError=strError;
        //delete thumb file
        if(mstrThumbFile!=null){
            File fDel = new File(mstrThumbFile);
            fDel.delete();
            mstrThumbFile=null;
        }
        if(m_ParcelFileDescriptor!=null){
            try {
                m_ParcelFileDescriptor.close();
                m_ParcelFileDescriptor = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int GetProgress(){
        return miProgress;
    }

    public String GetErrorInfo(){
        return mstrError;
    }


}
