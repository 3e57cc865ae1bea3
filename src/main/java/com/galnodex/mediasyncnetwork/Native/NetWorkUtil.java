/*
 * Sends command requests to a device and parses the reply as JSON. Each request method asks
 * MediaSyncNetworkFactory for the request text natively, then passes it with the address to
 * SendCmdMessage, which calls the native SendMessage.
 */
package com.galnodex.mediasyncnetwork.Native;

import org.json.JSONObject;

public class NetWorkUtil {

    /**
     * Returns null both when there is no reply and when the reply is not valid JSON; the exception
     * is swallowed, so the two cases look alike to callers.
     */
    public static JSONObject SendCmdMessage(String message, String strIp, int iPort) {
        try {
            String strRes = MediaSyncNetworkFactory.SendMessage(message, strIp, iPort);
            if (strRes == null) {
                return null;
            }
            return new JSONObject(strRes);
        } catch (Exception e) {
        }
        return null;
    }

    public static JSONObject GetDeviceInfo(String strIp, int iPort) {
        String strInfo= MediaSyncNetworkFactory.NetWorkUtilGetDeviceInfo();
        return SendCmdMessage(strInfo,strIp,iPort);
    }

    public static JSONObject UpdateDeviceInfo(String strIp, int iPort, String strInfo, int iType) {
        String strData=MediaSyncNetworkFactory.NetWorkUtilUpdateDeviceInfo(strInfo,iType);
        return SendCmdMessage(strData,strIp,iPort);
    }

    public static JSONObject UpdateUserInfo(String strIp, int iPort, String strPassWord, String strPassWordTip){
        // Unlike the other methods, this one parses the built request and writes pwd and pwdtip
        // into it, overwriting any keys of the same name before sending.
        String strData=MediaSyncNetworkFactory.NetWorkUtilUpdateUserInfo(strPassWord,strPassWordTip);
        JSONObject js=null;
        try
        {
            js=new JSONObject(strData);
            // A null password or tip removes that key, since JSONObject.put with a null value
            // deletes the mapping.
            js.put("pwd",strPassWord);
            js.put("pwdtip",strPassWordTip);
            return SendCmdMessage(js.toString(),strIp,iPort);
        }
        catch (Exception ex)
        {
            // A request that does not parse gives an empty JSONObject rather than null, while a
            // failed send inside the try still gives null, so callers must check both.
            return new JSONObject();
        }
    }
    public static JSONObject MediaItemInfo(String strIp, int iPort,long iItemID){
        String strData=MediaSyncNetworkFactory.NetWorkUtilMediaItemInfo(iItemID);
        return SendCmdMessage(strData,strIp,iPort);
    }
    public static JSONObject MediaItemDel(String strIp, int iPort,long iItemID){
        String strData=MediaSyncNetworkFactory.NetWorkUtilMediaItemDel(iItemID);
        return SendCmdMessage(strData,strIp,iPort);
    }
    public static JSONObject  MediaItemFavorite(String strIp, int iPort,long iItemID,int iFavorite){
        String strData=MediaSyncNetworkFactory.NetWorkUtilMediaItemFavorite(iItemID,iFavorite);
        return SendCmdMessage(strData,strIp,iPort);
    }
    public static JSONObject  UpdateItemPaiSheTime(String strIp, int iPort,long iItemID,long iTime){
        // Uses the factory's native two-argument UpdateItemPaiSheTime, not the static sender of
        // the same name.
        String strData=MediaSyncNetworkFactory.UpdateItemPaiSheTime(iItemID,iTime);
        return SendCmdMessage(strData,strIp,iPort);
    }
    public static JSONObject   UpdateGpsLocation(String strIp, int iPort,long iItemID,String strGpsLatitude,String strGpsLongitude){
        String strData=MediaSyncNetworkFactory.UpdateGpsLocation(iItemID,strGpsLatitude,strGpsLongitude);
        return SendCmdMessage(strData,strIp,iPort);
    }
    public static JSONObject  DiskInfo(String strIp, int iPort){
        String strData=MediaSyncNetworkFactory.DiskInfo();
        return SendCmdMessage(strData,strIp,iPort);
    }
    public static JSONObject  SetCover(String strIp, int iPort,String strFileName){
        String strData=MediaSyncNetworkFactory.SetCover(strFileName);
        return SendCmdMessage(strData,strIp,iPort);
    }
    public static JSONObject GroupNamesFromItemID(String strIp, int iPort,long iItemID){
        String strData=MediaSyncNetworkFactory.GroupNamesFromItemID(iItemID);
        return SendCmdMessage(strData,strIp,iPort);
    }

}
