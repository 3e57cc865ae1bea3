/*
 * Java face of the MediaSyncNetwork native library, which is loaded when the class is first used.
 * Most work is done by native static calls; the Java file-send methods pair a native send with the
 * shared BroadCastList, registering a progress listener under a per-transfer ID for the length of
 * the blocking send, and DetectDevice starts a DetectDeviceThread. Request helpers forward to
 * NetWorkUtil, which builds each request natively and sends it with SendMessage. Init starts the
 * broadcast list with a context; UnInit stops it and then releases the native broadcast.
 */
package com.galnodex.mediasyncnetwork.Native;

import android.content.Context;

import com.galnodex.mediasyncnetwork.Receiver.BroadCastList;
import com.galnodex.mediasyncnetwork.Receiver.OnBroadCastListener;

import java.io.FileDescriptor;

import org.json.JSONObject;

public class MediaSyncNetworkFactory {
    public static final String TAG = "MediaSyncNetworkFactory";




    /**
     * Notice type codes, consecutive and distinct from 0 to 20.
     */
    public static final int NOTIFYNOTICETYPE_RECVBROADCASTIPADDR=0;
    public static final int NOTIFYNOTICETYPE_BROADCASTIPSTOP=1;
    public static final int NOTIFYNOTICETYPE_BROADCASTUPLOADMEDIASUCCESS=2;
    public static final int NOTIFYNOTICETYPE_BROADCASTPASSWORDCHANGE=3;
    public static final int NOTIFYNOTICETYPE_BROADCASTDEVINFOUPDATE=4;
    public static final int NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAADDIGNORE=5;
    public static final int NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAREMOVEIGNORE=6;
    public static final int NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE=7;
    public static final int NOTIFYNOTICETYPE_BROADCASTDEVICECOVERCHANGE=8;
    public static final int NOTIFYNOTICETYPE_BROADCASTFAVORITECHANGE=9;
    public static final int NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAPAISHETIMEUPDATE=10;
    public static final int NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAGPSADDRUPDATE=11;
    public static final int NOTIFYNOTICETYPE_BROADCASTCOVERCHANGE=12;
    public static final int NOTIFYNOTICETYPE_BROADCASTGROUPADD=13;
    public static final int NOTIFYNOTICETYPE_BROADCASTGROUPUPDATE=14;
    public static final int NOTIFYNOTICETYPE_BROADCASTGROUPDEL=15;
    public static final int NOTIFYNOTICETYPE_BROADCASTMEDIAITEMGROUPCHANGE=16;
    public static final int NOTIFYNOTICETYPE_BROADCASTMEDIAREMOVEITEMS=17;
    public static final int NOTIFYNOTICETYPE_BROADCASTMEDIAITEMSGROUPADD=18;
    public static final int NOTIFYNOTICETYPE_BROADCASTLANGUAGECHANGE=19;
    public static final int NOTIFYNOTICETYPE_CLEARCACHESUCCESS=20;


    public static final String NOTIFY_NOTICE = "NOTIFY_NOTICE";
    //发送文件进度广播名
    public static final String UPLOADFILEPROCESS="UPLOADFILEPROCESS";



    static MediaSyncNetworkFactory mInstance = null;

    /**
     * Created on first request and reused after that; only the instance methods below need it.
     */
    public static MediaSyncNetworkFactory GetInstance() {
        if (mInstance == null) {
            mInstance = new MediaSyncNetworkFactory();
        }
        return mInstance;
    }


    static {
        // Runs once when the class initializes; if the library cannot load, UnsatisfiedLinkError
        // is thrown and no member of this class can be used.
        System.loadLibrary("MediaSyncNetwork");
    }


    public static boolean Init(Context context) {
        // Always returns true; the context is handed to BroadCastList.Start.
        BroadCastList.GetInstance().Start(context);
        return true;
    }


    public static boolean UnInit() {
        // Stops the Java broadcast list first, then calls the native ReleaseBroadCast.
        BroadCastList.GetInstance().Stop();
        ReleaseBroadCast();
        return true;
    }

    public boolean SendFile(String strFilePath, String strRemoteFilePath, String strIp, int iPort, OnBroadCastListener listener) {
        // The current millisecond time serves as the transfer ID: the number goes to the native
        // send and its decimal string keys the listener, e.g. 1234 and "1234".
        long iProcessID = System.currentTimeMillis();
        String strProcessID = "" + iProcessID;
        BroadCastList.GetInstance().AddBroadCastListener(strProcessID, listener);
        // Blocks until the native send returns; the listener is removed afterwards whatever the
        // result, so it stays registered only for the length of the send.
        boolean bRet = SendFile(iProcessID, strFilePath, strRemoteFilePath, strIp, iPort);
        BroadCastList.GetInstance().RemoveBroadCastListener(strProcessID);
        return bRet;
    }

    public boolean SendFileFromFd(FileDescriptor fd,  String strRemoteFilePath, String strIp, int iPort, OnBroadCastListener listener) {
        long iProcessID = System.currentTimeMillis();
        String strProcessID = "" + iProcessID;
        BroadCastList.GetInstance().AddBroadCastListener(strProcessID, listener);
        // Same registration pattern as SendFile, but reads from an already open descriptor instead
        // of a path.
        boolean bRet = SendFileFromFd(iProcessID, fd, strRemoteFilePath, strIp, iPort);
        BroadCastList.GetInstance().RemoveBroadCastListener(strProcessID);
        return bRet;
    }

    public void DetectDevice(Context context, int iTimeOut)
    {
        // Returns at once; the thread runs the probe loop and is not kept, so it cannot be joined
        // or stopped from here.
        DetectDeviceThread detectDeviceThread=new DetectDeviceThread(context,iTimeOut);
        detectDeviceThread.start();
    }

    /**
     * Callers treat a null return as no reply from strIp:iPort.
     */
    public static native String SendMessage(String message, String strIp, int iPort);

    public static native void StartBroadCast();
    /**
     * The no-argument native probe that DetectDeviceThread calls every ten seconds, not the
     * two-argument instance method above.
     */
    public static native void DetectDevice();
    public static native String GetBroadCast();
    public static native void StopBroadCast();
    public static native void ReleaseBroadCast();
    public static native boolean EnableAdvertCheck(String strAccount, String strMacAddr, String strMediaSyncKey);
    public static native String GetFileMd5(String strFilePath);
    public static native String GetFileMd5FromFd(FileDescriptor fd);
    public static native String GetStringMd5(String strInfo);
    public static native String GetLicenceUrl(String strTag);
    /**
     * Package-private native sends, called by the public wrappers above with a transfer ID.
     */
    static native boolean SendFile(long iProcessID, String strFilePath, String strRemoteFilePath, String strIp, int iPort);
    static native boolean SendFileFromFd(long iProcessID, FileDescriptor fd, String strRemoteFilePath, String strIp, int iPort);

    /*
     * NetWorkUtil
     * */
    public JSONObject  SendCmdMessage(String message, String strIp, int iPort)
    {
        // The only instance-level request wrapper; the rest are static, and each forwards
        // unchanged to the NetWorkUtil method of the same name.
        return NetWorkUtil.SendCmdMessage(message,strIp,iPort);
    }
    public static JSONObject GetDeviceInfo(String strIp, int iPort) {
        return NetWorkUtil.GetDeviceInfo(strIp,iPort);
    }
    public static JSONObject UpdateDeviceInfo(String strIp, int iPort, String strInfo, int iType) {
        return NetWorkUtil.UpdateDeviceInfo(strIp,iPort,strInfo,iType);
    }
    public static JSONObject UpdateUserInfo(String strIp, int iPort, String strPassWord, String strPassWordTip){
        return NetWorkUtil.UpdateUserInfo(strIp,iPort,strPassWord,strPassWordTip);
    }
    public static JSONObject MediaItemInfo(String strIp, int iPort,long iItemID){
        return NetWorkUtil.MediaItemInfo(strIp,iPort,iItemID);
    }
    public static JSONObject MediaItemDel(String strIp, int iPort,long iItemID){
        return NetWorkUtil.MediaItemDel(strIp,iPort,iItemID);
    }
    public static JSONObject  MediaItemFavorite(String strIp, int iPort,long iItemID,int iFavorite){
        return NetWorkUtil.MediaItemFavorite(strIp,iPort,iItemID,iFavorite);
    }
    public static JSONObject  UpdateItemPaiSheTime(String strIp, int iPort,long iItemID,long iTime){
        return NetWorkUtil.UpdateItemPaiSheTime(strIp,iPort,iItemID,iTime);
    }
    public static JSONObject   UpdateGpsLocation(String strIp, int iPort,long iItemID,String strGpsLatitude,String strGpsLongitude){
        return NetWorkUtil.UpdateGpsLocation(strIp,iPort,iItemID,strGpsLatitude,strGpsLongitude);
    }
    public static JSONObject  DiskInfo(String strIp, int iPort){
        return NetWorkUtil.DiskInfo(strIp,iPort);
    }
    public static JSONObject  SetCover(String strIp, int iPort,String strFileName){
        return NetWorkUtil.SetCover(strIp,iPort,strFileName);
    }
    public static JSONObject GroupNamesFromItemID(String strIp, int iPort,long iItemID){
        return NetWorkUtil.GroupNamesFromItemID(strIp,iPort,iItemID);
    }



    /**
     * Native builders: each returns the request text that the matching NetWorkUtil method sends,
     * and none takes an address.
     */
    public static native String NetWorkUtilGetDeviceInfo();

    public static native String NetWorkUtilUpdateDeviceInfo(String strInfo,int iType);
    public static native String NetWorkUtilUpdateUserInfo(String strPassWord,String strPassWordTip);
    public static native String NetWorkUtilMediaItemInfo(long iItemID);
    public static native String NetWorkUtilMediaItemDel(long iItemID);
    public static native String NetWorkUtilMediaItemFavorite(long iItemID,int iFavorite);
    /**
     * Shares its name with the static sender above but, with no address parameters, only builds
     * the request.
     */
    public static native String UpdateItemPaiSheTime(long iItemID,long iTime);
    public static native String UpdateGpsLocation(long iItemID,String strGpsLatitude,String strGpsLongitude);
    public static native String DiskInfo();
    public static native String SetCover(String strFileName);
    public static native String GroupNamesFromItemID(long iItemID);
}
