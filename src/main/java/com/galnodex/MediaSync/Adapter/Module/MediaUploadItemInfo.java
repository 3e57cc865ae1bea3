/*
 * Public-field record of one upload's status code, progress and error text.
 */
package com.galnodex.MediaSync.Adapter.Module;

public class MediaUploadItemInfo {
    public int  iStatus;
    public int  iProgress;
    public String  strErrorInfo;
}
