/*
 * Builds an in-memory catalogue of device images and videos, either from a scan of the MediaStore
 * "Camera" bucket or from a list of shared URIs. Each entry is split into a PhotoItem (size, name,
 * type, index) and a PhotoExtra (store _ID, add time, rotation, duration, location, URI), and both
 * are tied together by the item's iItemIndex. Init requests permissions and then runs ScanMedia on
 * a new thread, which reports progress and finally moves entries whose _IDs were saved in
 * preferences into a parallel ignore list and map. Index lookups try the active map and then the
 * ignore map. A single static instance keeps the context from the first GetInstance call and
 * writes temporary JPEGs under a MediaSync folder in the app cache, which is wiped when the
 * instance is created.
 */
package com.galnodex.MediaSync.Util;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.galnodex.sdk.BaseActivity;
import com.galnodex.sdk.BaseView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhotoManager {
    /**
     * Per-item data stored in mPhotoExtraMap or mIgnorePhotoExtraMap under the same key as the
     * PhotoItem's iItemIndex. iID is the MediaStore _ID, which is what SaveIgnoreItems persists.
     * iDegree is the stored clockwise rotation, and location stays null only for a video whose
     * metadata read throws before the location step.
     */
    public class PhotoExtra{
        int iID;
        int iDuration;
        long iAddTime;
        int iDegree;
        Location location;
        Uri uri;
    }
    /**
     * Public part of an entry. iMediaType is PHOTOITEM_IMAGE or PHOTOITEM_VIDEO, and width and
     * height are swapped for 90 or 270 degree rotation so they describe the displayed shape.
     * iItemIndex is the active list's size when the item was added; it is not its list position
     * once items move to or from the ignore list.
     */
    public class PhotoItem{
        public int iWidth;
        public int iHeight;
        public String strName;
        public long iFileSize;
        public int iMediaType;
        public int iItemIndex;
        /**
         * Copies all six fields into a new instance; strName shares the same immutable String.
         */
        public PhotoItem DeepCopy(){
            PhotoItem tmpItem=new PhotoItem();
            tmpItem.iWidth=this.iWidth;
            tmpItem.iHeight=this.iHeight;
            tmpItem.strName=this.strName;
            tmpItem.iFileSize=this.iFileSize;
            tmpItem.iMediaType=this.iMediaType;
            tmpItem.iItemIndex=this.iItemIndex;
            return tmpItem;
        }
    }

    /**
     * Target thumbnail size: GetItemSuoLveTu uses it to pick the image sample size and scales
     * video frames to exactly these dimensions.
     */
    public static  final int PIC_WIDTH=512;
    public static final  int PIC_HEIGHT=384;
    public static final int PHOTOITEM_IMAGE=1;
    public static final int PHOTOITEM_VIDEO=2;
    /**
     * Passed to OnInitError: ERRORCODE_SYSTEM when the scan query yields no cursor,
     * ERRORCODE_PERMISSION when any requested permission is denied.
     */
    public static final int ERRORCODE_SYSTEM=0;
    public static final int ERRORCODE_PERMISSION=1;
    /**
     * Active entries in insertion order, which after a scan is newest _ID first; the matching
     * extras are keyed by iItemIndex, not by list position.
     */
    List<PhotoItem> mPhotoItemList=new LinkedList<PhotoItem>();
    Map<Integer,PhotoExtra> mPhotoExtraMap=new HashMap<Integer,PhotoExtra>();
    /**
     * Ignored entries mirror the active pair. AddIgnoreItem and RemoveIgnoreItem move an entry
     * between the two pairs and persist the ignored _IDs each time.
     */
    List<PhotoItem> mIgnorePhotoItemList=new LinkedList<PhotoItem>();
    Map<Integer,PhotoExtra> mIgnorePhotoExtraMap=new HashMap<Integer,PhotoExtra>();
    static PhotoManager mPhotoManager;
    Context mContext;
    /**
     * Static, so it is computed once from the first context and kept for the life of the process.
     */
    static String mstrTmpRoot;
    /**
     * Last percentage reported by ScanMedia.
     */
    int miInitPercent=0;

    /**
     * Set by SetSharedItems and cleared by Empty; IsShared reports it.
     */
    boolean mbShared=false;

    /**
     * OnInitProgress receives i*100/count for each scanned row and then 100. Both callbacks run on
     * the thread that calls them, which for a scan is the worker thread started in Init.
     */
    public interface PhotoManagerInitListener{
        public void OnInitProgress(int iPercent);
        public void OnInitError(int iErrorCode);
    }

    /**
     * Only the first call creates the instance, stores its context and wipes the temp folder;
     * later calls ignore the context they pass.
     */
    public static PhotoManager GetInstance(Context context){
        if(mPhotoManager==null){
            mPhotoManager=new PhotoManager();
            mPhotoManager.mContext=context;
            mPhotoManager.EmptyCache();
        }
        return mPhotoManager;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG in the temp root and returns its path, or "" after
     * any exception. The name is the current time in milliseconds, so two calls in the same
     * millisecond use the same file.
     */
    public  String BitmapToFile(Bitmap bitmap) {

        try {
            String strFile=GetTmpRoot()+System.currentTimeMillis()+".jpg";
            System.out.println(strFile);
            File file = new File(strFile);
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return strFile;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Deletes the temp root recursively and then recreates it, so BitmapToFile always finds the
     * directory; a failed delete is not reported.
     */
    public void EmptyCache(){
        String strTmp=GetTmpRoot();
        DeleteDir(new File(strTmp));
        File ffTmp=new File(strTmp);
        ffTmp.mkdirs();
    }
    /**
     * Depth-first: children are deleted before their directory, and the first failing child stops
     * the walk with false. A null dir counts as success, and a plain file goes straight to
     * delete().
     */
    private boolean DeleteDir(File dir){  //删除文件（可含子文件夹）
        if (dir!=null&&dir.isDirectory()){
            String[] children=dir.list();
            if(children!=null) {
                for (final String child : children) {
                    boolean success = DeleteDir(new File(dir, child));
                    if (!success)
                        return false;
                }
            }
        }
        if (dir==null) return true;
        return dir.delete();
    }
    /**
     * Clears only the active list and map and the shared flag; the ignore list and map are kept.
     */
    public void Empty(){
        mbShared=false;
        mPhotoItemList.clear();
        mPhotoExtraMap.clear();
    }

    /**
     * Built lazily as cacheDir/MediaSync/ with a trailing separator, so callers append a file name
     * directly.
     */
    public String GetTmpRoot(){
        if (mstrTmpRoot==null)
            mstrTmpRoot=mContext.getCacheDir()+File.separator+"MediaSync" + File.separator;
        return mstrTmpRoot;
    }
    /**
     * Reads the file path from the DATA column for the row with this _ID under uri, opens EXIF
     * from that path and returns GetMediaLocation's "lat lon" string. It returns "" when there is
     * no cursor, no row, or any exception, such as an unreadable path.
     */
    private String ReGetImageLocationForOldVersion(Uri uri,int id){
        try {
            String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            Cursor cursor =mContext.getContentResolver().query(uri, proj, MediaStore.Images.Media._ID + "='" + id + "'",null,null);
            if (cursor == null) return "";
            cursor.moveToFirst();
            if (cursor.getCount() == 0){
                cursor.close();
                return "";
            }
            int columnIndex = cursor .getColumnIndex(MediaStore.Images.Media.DATA);
            String strPath=cursor.getString(columnIndex);
            ExifInterface exif = new ExifInterface(strPath);
            cursor.close();
            return GetMediaLocation(exif);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Reads one MediaStore row into a new PhotoItem and PhotoExtra, then overlays EXIF data: the
     * EXIF date replaces DATE_ADDED, EXIF dimensions fill in when width, height or size is 0, and
     * location is taken from the EXIF lat/long pair, then the rational GPS tags, then the DATA
     * path, and otherwise set to 0,0. Nothing is added if the query returns no cursor.
     */
    public void AddImageUri(Context context,Uri uri){
        String[] projs = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DATE_ADDED,
        };
        Cursor cursor = context.getContentResolver().query(uri, projs,null,null,null);
        if (cursor ==null){
            return;
        }

        // Only the first row is read; the URI is expected to name a single item.
        cursor.moveToFirst();
        int iColumnID = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        int iColumnNAME = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        int iColumnWIDTH = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
        int iColumnHEIGHT = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
        int iColumnORIENTATION = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        int iColumnSIZE = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
        int iColumnDATE_ADDED = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);


        PhotoItem phitem=new PhotoItem();
        phitem.iWidth=cursor.getInt(iColumnWIDTH);
        phitem.iHeight=cursor.getInt(iColumnHEIGHT);
        phitem.strName=cursor.getString(iColumnNAME);
        phitem.iFileSize=cursor.getLong(iColumnSIZE);
        // Taken before the add, so on an empty list the first item gets 0, the next 1, and so on.
        phitem.iItemIndex=mPhotoItemList.size();

        PhotoExtra phextra=new PhotoExtra();
        phextra.iID=cursor.getInt(iColumnID);
        phextra.iAddTime=cursor.getLong(iColumnDATE_ADDED);
        phextra.iDegree=cursor.getInt(iColumnORIENTATION);
        phextra.uri=uri;

        // Read before the cursor is closed because GetMediaExif and the path fallback both still
        // need it.
        int id = cursor.getInt(iColumnID);
        cursor.close();

        phitem.iMediaType=PHOTOITEM_IMAGE;
        ExifInterface exif=GetMediaExif(context,id,uri);
        // An unreadable file gives no EXIF; the MediaStore values are kept.
        String strDateTime=exif==null?null:exif.getAttribute(ExifInterface.TAG_DATETIME);
        // An empty or missing EXIF date keeps DATE_ADDED; otherwise the EXIF "yyyy:MM:dd HH:mm:ss"
        // layout is converted and replaces it.
        if (strDateTime!=null&&strDateTime.length()>0)
            phextra.iAddTime=CommonUtil.TimeToSecWithFormat(strDateTime,"yyyy:MM:dd HH:mm:ss");

        // EXIF dimensions are used only when the store reported a zero width, height or size, and
        // then both values are replaced.
        if(exif!=null&&(phitem.iWidth==0||phitem.iHeight==0||phitem.iFileSize==0)) {
            int iWidth= Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            int iHeight= Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            phitem.iWidth = iWidth;
            phitem.iHeight = iHeight;
        }

        double dLatLong[]=exif==null?null:exif.getLatLong();
        String strLightInfo="";
        // The EXIF pair is only used when neither value is 0 (signed: south and west are
        // negative); otherwise the tag-based and path-based fallbacks are tried in turn.
        if(dLatLong!=null&&dLatLong[0]!=0&&dLatLong[1]!=0){
            phextra.location=new Location("gps");
            phextra.location.setLatitude(dLatLong[0]);
            phextra.location.setLongitude(dLatLong[1]);
        }else {
            strLightInfo = exif==null?"":GetMediaLocation(exif);
            if (strLightInfo.length() == 0) {
                strLightInfo = ReGetImageLocationForOldVersion(uri, id);
            }
            if (strLightInfo.length() == 0) {
                // With no location from any source, 0,0 is stored rather than null, so GetAddr
                // never returns null for an image.
                phextra.location=new Location("gps");
                phextra.location.setLatitude(0f);
                phextra.location.setLongitude(0f);
            }else {
                // The fallback string is "lat lon" from GetMediaLocation; both parts pass through
                // float, which keeps about 7 significant digits.
                String[] tmpDouble = strLightInfo.split(" ");
                phextra.location=new Location("gps");
                phextra.location.setLatitude(Float.parseFloat(tmpDouble[0]));
                phextra.location.setLongitude(Float.parseFloat(tmpDouble[1]));
            }
        }

        // For example, a 4000x3000 row with orientation 90 is recorded as 3000x4000.
        if (phextra.iDegree==90 || phextra.iDegree==270){//旋转了
            int iWidthTmp=phitem.iWidth;
            phitem.iWidth=phitem.iHeight;
            phitem.iHeight=iWidthTmp;
        }

        mPhotoItemList.add(phitem);
        // Keyed by iItemIndex rather than list position, so the key stays valid after items move
        // between the active and ignore lists.
        mPhotoExtraMap.put(phitem.iItemIndex,phextra);

        cursor.close();
    }

    /**
     * Reads the DATA path for the _ID and asks MediaMetadataRetriever for that file's location
     * string. A file without the tag gives null; "" means the lookup failed.
     */
    private String ReGetVideoLocationForOldVersion(Uri uri,int id){
        try {
            String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
            Cursor cursor =mContext.getContentResolver().query(uri, proj, MediaStore.Video.Media._ID + "='" + id + "'",null,null);
            if (cursor == null) return "";
            cursor.moveToFirst();
            if (cursor.getCount() == 0){
                cursor.close();
                return "";
            }
            int columnIndex = cursor .getColumnIndex(MediaStore.Video.Media.DATA);
            String strPath=cursor.getString(columnIndex);
            cursor.close();
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(strPath);
            String strLightInfo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            mediaMetadataRetriever.release();
            return strLightInfo;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Follows AddImageUri, but after the row is read, a retriever on a descriptor opened from the
     * URI overrides rotation, duration, width, height and location. Any exception there, for
     * example parseInt on an absent rotation tag, leaves the MediaStore values, the DURATION
     * column value as read, and a null location.
     */
    public void AddVideoUri(Context context,Uri uri){
        String[] projs = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.WIDTH,
                MediaStore.Video.VideoColumns.HEIGHT,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DATE_ADDED,
        };
        Cursor cursor = context.getContentResolver().query(uri, projs,null,null,null);
        if (cursor ==null){
            return;
        }

        cursor.moveToFirst();
        int iColumnID = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
        int iColumnNAME = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
        int iColumnWIDTH = cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH);
        int iColumnHEIGHT = cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT);
        int iColumnDURATION = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        int iColumnSIZE = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
        int iColumnDATE_ADDED = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED);

        PhotoItem phitem=new PhotoItem();
        phitem.iWidth=cursor.getInt(iColumnWIDTH);
        phitem.iHeight=cursor.getInt(iColumnHEIGHT);
        phitem.strName=cursor.getString(iColumnNAME);
        phitem.iFileSize=cursor.getLong(iColumnSIZE);
        phitem.iItemIndex=mPhotoItemList.size();

        PhotoExtra phextra=new PhotoExtra();
        phextra.iID=cursor.getInt(iColumnID);
        phextra.iAddTime=cursor.getLong(iColumnDATE_ADDED);
        phextra.iDuration=cursor.getInt(iColumnDURATION);
        phextra.uri=uri;

        phitem.iMediaType=PHOTOITEM_VIDEO;


        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Opening through the content resolver works for content URIs that have no file path.
            ParcelFileDescriptor pfdv = context.getContentResolver().openFileDescriptor(uri,"r");
            FileDescriptor fd=pfdv.getFileDescriptor();
            retriever.setDataSource(fd);
            String degreeTmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            phextra.iDegree=Integer.parseInt(degreeTmp);
            String strDuration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Metadata duration is in milliseconds; integer division truncates, so 12345 becomes
            // 12 seconds.
            phextra.iDuration=Integer.parseInt(strDuration)/1000;
            String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            phitem.iWidth=Integer.parseInt(strWidth);
            String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            phitem.iHeight=Integer.parseInt(strHeight);
            String strLightInfo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            retriever.release();
            pfdv.close();

            // Null means the stream has no location tag, so the DATA-path lookup is tried; an
            // empty result from it is then treated as no location.
            if (strLightInfo==null){
                strLightInfo=ReGetVideoLocationForOldVersion(uri, phextra.iID);
            }

            if (strLightInfo==null||strLightInfo.length()==0){
                phextra.location=new Location("gps");
                phextra.location.setLatitude(0f);
                phextra.location.setLongitude(0f);
            }else {
                // The retriever reports the location as sign-prefixed numbers ending in '/'. For
                // example, "+37.4219-122.0840/" becomes "+37.4219 -122.0840" before splitting.
                strLightInfo=strLightInfo.replaceAll("([+-])"," $1").trim();
                strLightInfo = strLightInfo.replace("/", " ").trim();
                System.out.println("location~~~~~:" + strLightInfo);
                // With an altitude, "+37.4219-122.0840+10.0/" splits into three parts; only the
                // first two are used.
                String[] tmpDouble = strLightInfo.split(" ");
                phextra.location=new Location("gps");
                phextra.location.setLatitude(Float.parseFloat(tmpDouble[0]));
                phextra.location.setLongitude(Float.parseFloat(tmpDouble[1]));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if (phextra.iDegree==90 || phextra.iDegree==270){//旋转了
            int iWidthTmp=phitem.iWidth;
            phitem.iWidth=phitem.iHeight;
            phitem.iHeight=iWidthTmp;
        }

        // As with images, the extra is stored under the new item's iItemIndex.
        mPhotoItemList.add(phitem);
        mPhotoExtraMap.put(phitem.iItemIndex,phextra);

        cursor.close();
    }

    /**
     * Replaces the active entries with the given URIs, so the list elements must be Uri instances.
     * Each one is routed by the prefix of its MIME type, and types other than image or video are
     * skipped. FilterIgnore is not called here, so saved ignore ids are not applied.
     */
    public void SetSharedItems(Context context, ArrayList items){
        Empty();
        mbShared=true;
        for (int i=0;i<items.size();i++){
            Uri uri=(Uri)items.get(i);
            String strType=context.getContentResolver().getType(uri);
            if (strType.startsWith("image")){
                AddImageUri(context,uri);
            }else if(strType.startsWith("video")){
                AddVideoUri(context,uri);
            }
        }
    }

    /**
     * Queries external Files for image and video rows in the bucket named "Camera", newest _id
     * first. Each row is rebuilt as a Files content URI and passed to AddImageUri or AddVideoUri,
     * which query it again for the full columns. It runs on the worker thread started by Init.
     */
    void ScanMedia(Context context, PhotoManagerInitListener Listener){
        String[] projs = {MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.MEDIA_TYPE};
        String selection = ("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "='" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "'"
                        + " or " + MediaStore.Files.FileColumns.MEDIA_TYPE + "='" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + "')"+" and "+MediaStore.Images.Media.BUCKET_DISPLAY_NAME+"='Camera'" );
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projs,selection,
                null, "_id DESC");
        if (cursor ==null){
            Log.d("PhotoManager end 1");
            Listener.OnInitError(ERRORCODE_SYSTEM);
            return;
        }

        cursor.moveToFirst();
        int iCount=cursor.getCount();
        int iColumnID = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int iColumnMEDIA_TYPE = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        for (int i=0;i<iCount;i++){
            Tools.IsDebugVersion(context);
            Log.d(i+"/"+iCount);
            // Integer percentage before the item is added: with 4 rows the reports are 0, 25, 50
            // and 75. iCount is positive inside the loop, so there is no division by zero, and an
            // empty result skips straight to 100.
            miInitPercent=i*100/iCount;
            Listener.OnInitProgress(miInitPercent);
            int id = cursor.getInt(iColumnID);
            int iMediaType = cursor.getInt(iColumnMEDIA_TYPE);
            // The Files table URI is used for both types, so AddImageUri and AddVideoUri query the
            // same collection by _ID.
            Uri uri= ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
            if(iMediaType==MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE){
                AddImageUri(context,uri);
            }else if(iMediaType==MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
                AddVideoUri(context,uri);
            }
            cursor.moveToNext();
        }
        cursor.close();

        // Runs before the final 100 so the listener sees ignored items already moved out of the
        // active list.
        FilterIgnore();
        Log.d("PhotoManager end 2");
        Listener.OnInitProgress(100);
    }
    /**
     * Asks the activity's top view for five permissions; context must be a BaseActivity. In the
     * callback, an already filled active list reports 100 at once without a rescan. Otherwise any
     * -1 result (denied) reports ERRORCODE_PERMISSION, and all other cases, including an empty
     * result array, start a scan.
     */
    public void Init(Context context, PhotoManagerInitListener Listener){
        ((BaseActivity)context).GetTopView().RequestPermission(1, new String[]{Manifest.permission.INTERNET,Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.ACCESS_MEDIA_LOCATION}
                , new BaseView.RequestPermissionsCallBack() {
                    @Override
                    public void OnResultPermissions(String[] permissions, int[] grantResults) {
                        for (int i=0;i<permissions.length;i++){
                            System.out.println(permissions[i]+"~~~~~~"+grantResults[i]);
                        }
                        Log.d("PhotoManager start");

                        if(mPhotoItemList.size()>0){
                            Log.d("PhotoManager end");
                            Listener.OnInitProgress(100);
                            return;
                        }
                        boolean bPermissionAll=true;
                        for (int i=0;i<grantResults.length;i++){
                            if (grantResults[i]==-1){
                                bPermissionAll=false;
                            }
                        }

                        if (bPermissionAll==false){
                            Listener.OnInitError(ERRORCODE_PERMISSION);
                        }else{
                            // The scan runs off the callback thread, so the listener's methods are
                            // called on this new thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ScanMedia(context,Listener);
                                }
                            }).start();
                        }
                    }
                }
        );
        return;
    }
    /**
     * On Android Q and later it first opens the original file via setRequireOriginal, which is
     * needed to read location tags with ACCESS_MEDIA_LOCATION, and falls back to the plain URI if
     * that throws. Earlier versions read EXIF from the DATA path for this _ID. It returns null on
     * any failure, including a failing fallback.
     */
    ExifInterface GetMediaExif(Context context,int id,Uri uri){
        ExifInterface exif = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        Uri loUri= MediaStore.setRequireOriginal(uri);
                        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(loUri, "r");
                        exif = new ExifInterface(descriptor.getFileDescriptor());
                        descriptor.close();
                        return exif;
                    }catch (Exception e){
                        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                        exif = new ExifInterface(descriptor.getFileDescriptor());
                        descriptor.close();
                        return exif;
                    }
                }
                // Path-based lookup, reached only below Android Q.
                String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(uri, proj, MediaStore.Images.Media._ID + "='" + id + "'",null,null);
                if (cursor == null) return null;
                cursor.moveToFirst();
                if (cursor.getCount() == 0){
                    cursor.close();
                    return null;
                }
                int columnIndex = cursor .getColumnIndex(MediaStore.Images.Media.DATA);
                String strPath=cursor.getString(columnIndex);
                exif = new ExifInterface(strPath);
                cursor.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        return exif;
    }
    /**
     * Returns "lat lon" separated by one space, which is the format AddImageUri splits on; south
     * and west (the reference tags "S" and "W") are negative. It returns "" when either tag is
     * absent or either value converts to 0.
     */
    String GetMediaLocation(ExifInterface exif) {
        String tempLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        if (tempLatitude == null) return "";
        String tempLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        if (tempLongitude == null) return "";
        float fLatitude = GetLocation(tempLatitude) * ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)) ? -1 : 1);
        float fLongitude = GetLocation(tempLongitude) * ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)) ? -1 : 1);
        if (fLatitude != 0.0 && fLongitude != 0.0) {
            return fLatitude+" "+fLongitude;
        }
        return "";
    }
    /**
     * Converts an EXIF "deg/den,min/den,sec/den" rational string to decimal degrees. For example,
     * "37/1,25/1,1884/100" gives 37 + 25/60 + 18.84/3600 ≈ 37.4219. It returns 0 for an empty
     * string, a count of parts other than three, a part that is not num/den, or a zero
     * denominator.
     */
    float GetLocation(String strRational)
    {
        if (strRational.length() == 0){
            return 0f;
        }
        String[] ration = strRational.split(",");
        if (ration.length != 3){
            return 0f;
        }
        String[] d_du = ration[0].split("/");
        String[] d_fen = ration[1].split("/");
        String[] d_miao = ration[2].split("/");

        if (d_du.length != 2 || Integer.parseInt(d_du[1])==0) return 0f;
        if (d_fen.length != 2 || Integer.parseInt(d_fen[1])==0) return 0f;
        if (d_miao.length != 2 || Integer.parseInt(d_miao[1])==0) return 0f;

        float f1=Float.parseFloat(d_du[0]);
        float v1 = f1/Integer.parseInt(d_du[1]);
        float v2 = Float.parseFloat(d_fen[0]) / Integer.parseInt(d_fen[1]);
        // The seconds numerator is parsed as an int, so multiplying the denominator by 1.0 forces
        // floating division: 1884/100 gives 18.84 rather than 18.
        float v3 = (float)(Integer.parseInt(d_miao[0]) / (Integer.parseInt(d_miao[1])*1.0));

        float result = (float) (v1 / Math.pow(60, 0) + v2 / Math.pow(60, 1) + v3
                / Math.pow(60, 2));

        return result;
    }
    /**
     * Position in the active list, not iItemIndex.
     */
    public PhotoItem GetItemByPosition(int position){
        return mPhotoItemList.get(position);
    }
    /**
     * Linear search by iItemIndex through the active list and then the ignore list; returns null
     * when neither has it.
     */
    public PhotoItem GetItem(int itemindex){
        for(int i=0;i<mPhotoItemList.size();i++){
            PhotoItem photoItem=mPhotoItemList.get(i);
            if (photoItem.iItemIndex==itemindex){
                return photoItem;
            }
        }
        for(int i=0;i<mIgnorePhotoItemList.size();i++){
            PhotoItem photoItem=mIgnorePhotoItemList.get(i);
            if (photoItem.iItemIndex==itemindex){
                return photoItem;
            }
        }
        return null;
    }
    /**
     * Looks only in the active map, so an ignored or unknown index produces a caught exception and
     * null.
     */
    public ParcelFileDescriptor GetItemDescriptor(Context context,int itemindex){
        ParcelFileDescriptor descriptor=null;
        try {
            PhotoExtra pextra=mPhotoExtraMap.get(itemindex);
            descriptor = context.getContentResolver().openFileDescriptor(pextra.uri, "r");
        }catch (Exception e){
            e.printStackTrace();
        }
        return descriptor;
    }
    /**
     * Uses GetPhotoExtra, so ignored items resolve too; an unknown index returns null.
     */
    public Uri GetItemUri(Context context,int itemindex){
        Uri uri=null;
        try {
            PhotoExtra pextra=GetPhotoExtra(itemindex);
            uri = pextra.uri;
        }catch (Exception e){
            e.printStackTrace();
        }
        return uri;
    }
    /**
     * Makes a thumbnail. Images are decoded in RGB_565 with sample size min(width/512,
     * height/384), so 4000x3000 gives 7, and a small image gives 0, which the decoder treats as 1.
     * The result is then rotated by iDegree. Videos use the embedded picture if it decodes,
     * otherwise a mid-point frame. Any exception, an unknown index or an unknown media type
     * returns null.
     */
    public Bitmap GetItemSuoLveTu(int iItemIndex){
        PhotoExtra pextra=GetPhotoExtra(iItemIndex);
        PhotoItem phitem=GetItem(iItemIndex);
        try {
            ParcelFileDescriptor descriptor;
            Bitmap bm=null;
            switch (phitem.iMediaType){
                case PHOTOITEM_IMAGE:
                    descriptor = mContext.getContentResolver().openFileDescriptor(pextra.uri, "r");
                    FileDescriptor fd = descriptor.getFileDescriptor();
                    BufferedInputStream fbuff=new BufferedInputStream(new FileInputStream(fd));
                    BitmapFactory.Options Options=new BitmapFactory.Options();
                    Options.inJustDecodeBounds=false;
                    Options.outWidth=PIC_WIDTH;
                    Options.outHeight=PIC_HEIGHT;
                    Options.inScaled=true;
                    Options.inPreferredConfig = Bitmap.Config.RGB_565;
                    int scale=Math.min(phitem.iWidth/PIC_WIDTH,phitem.iHeight/PIC_HEIGHT);
                    Options.inSampleSize = scale;
                    bm = BitmapFactory.decodeStream(fbuff, null, Options);
                    fbuff.close();
                    descriptor.close();
                    // The decoder does not apply the stored orientation, so the bitmap is turned
                    // by iDegree here.
                    bm=RotateImage(bm,pextra.iDegree);
                    break;
                case PHOTOITEM_VIDEO:
                    BitmapFactory.Options Options2=new BitmapFactory.Options();
                    Options2.inJustDecodeBounds=false;
                    Options2.outWidth=PIC_WIDTH;
                    Options2.outHeight=PIC_HEIGHT;
                    Options2.inScaled=true;
                    Options2.inPreferredConfig = Bitmap.Config.RGB_565;
                    int scale2=Math.min(phitem.iWidth/PIC_WIDTH,phitem.iHeight/PIC_HEIGHT);
                    Options2.inSampleSize = scale2;
                    android.media.MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    descriptor = mContext.getContentResolver().openFileDescriptor(pextra.uri, "r");
                    retriever.setDataSource(descriptor.getFileDescriptor());
                    byte[] bytePic=retriever.getEmbeddedPicture();
                    Bitmap bmBig=null;
                    // An embedded cover picture is preferred. Without one, a frame is grabbed at
                    // the nearest sync point to the middle of the video (the duration is in ms,
                    // the frame time in us) and stretched to exactly 512x384, ignoring aspect
                    // ratio.
                    if (bytePic!=null){
                        bmBig = BitmapFactory.decodeByteArray(bytePic, 0, bytePic.length, Options2);
                    }
                    if (bmBig==null){
                        String strDuration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        long iDuration=Long.parseLong(strDuration);
                        // The duration is held in a long so the *1000 step cannot overflow an int.
                        // For example, "10000" ms gives 5,000,000 us, which is 5 s.
                        Bitmap bitmap=retriever.getFrameAtTime(iDuration*1000/2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        bm= Bitmap.createScaledBitmap(bitmap, PIC_WIDTH, PIC_HEIGHT, true);
                    }else{
                        bm=bmBig;
                    }
                    retriever.release();
                    descriptor.close();
                    break;
            }
            return bm;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new bitmap turned by iDegree with filtering, or null for a null input.
     */
    Bitmap RotateImage(Bitmap bitmap,int iDegree){
        System.out.println("~~~"+iDegree);
        if (bitmap==null) return null;
        Matrix matrix=new Matrix();
        matrix.postRotate(iDegree);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }
    /**
     * Counts only active items; ignored ones are counted by GetIgnoreItemCount.
     */
    public int GetItemCount(){
        return mPhotoItemList.size();
    }
    /**
     * Tries the active map first and then the ignore map; returns null when neither has the index.
     */
    public PhotoExtra GetPhotoExtra(int itemindex){
        PhotoExtra pextra=mPhotoExtraMap.get(itemindex);
        if(pextra==null){
            pextra=mIgnorePhotoExtraMap.get(itemindex);
        }
        return pextra;
    }
    /**
     * A value greater than the current time in seconds is taken as milliseconds and divided by
     * 1000 in place, so the stored extra is corrected for later calls. An unknown index throws.
     */
    public String GetCreateDate(int itemindex) {
        PhotoExtra pextra=GetPhotoExtra(itemindex);
        if(pextra.iAddTime>System.currentTimeMillis()/1000)
            pextra.iAddTime/=1000;
        return CommonUtil.SecToTime(pextra.iAddTime);
    }
    /**
     * Null only for a video whose metadata read failed; images always carry a location, possibly
     * 0,0.
     */
    public Location GetAddr(int itemindex){
        PhotoExtra pextra=GetPhotoExtra(itemindex);
        return pextra.location;
    }
    /**
     * Seconds for videos whose metadata was read, and 0 for images, whose iDuration is never set.
     */
    public int GetDuration(int itemindex){
        PhotoExtra pextra=GetPhotoExtra(itemindex);
        return pextra.iDuration;
    }
    /**
     * Moves the entry from the active pair to the ignore pair and saves the ignored _IDs. List
     * removal matches by reference because PhotoItem does not override equals, so the caller must
     * pass the instance held in the list, not a DeepCopy.
     */
    public void AddIgnoreItem(PhotoItem item){
        mIgnorePhotoItemList.add(item);
        mIgnorePhotoExtraMap.put(item.iItemIndex,mPhotoExtraMap.get(item.iItemIndex));
        mPhotoItemList.remove(item);
        mPhotoExtraMap.remove(item.iItemIndex);
        SaveIgnoreItems();
        return ;
    }
    /**
     * Puts the item back before the first active item with a larger iItemIndex, keeping the list
     * in index order, or at the end if none is larger. For example, with active indexes 0,1,4,
     * restoring 3 inserts at position 2. The extra then moves back and the saved ids are
     * rewritten.
     */
    public void RemoveIgnoreItem(PhotoItem item){
        boolean bInserted=false;
        for(int i=0;i<mPhotoItemList.size();i++){
            PhotoItem photoItem=mPhotoItemList.get(i);
            if (photoItem.iItemIndex>item.iItemIndex){
                mPhotoItemList.add(i,item);
                bInserted=true;
                break;
            }
        }
        if (bInserted==false){
            mPhotoItemList.add(item);
        }
        mPhotoExtraMap.put(item.iItemIndex,mIgnorePhotoExtraMap.get(item.iItemIndex));
        mIgnorePhotoExtraMap.remove(item.iItemIndex);
        mIgnorePhotoItemList.remove(item);
        SaveIgnoreItems();
    }

    public boolean IsShared() {
        return mbShared;
    }

    /**
     * Saves the _IDs of all ignored extras joined by commas, for example "12,57", with the
     * trailing comma trimmed. No ignored items saves "". The order follows HashMap iteration.
     */
    void SaveIgnoreItems(){
        String strIgnoreIds="";
        for (Integer key : mIgnorePhotoExtraMap.keySet()) {
            PhotoExtra pextra=mIgnorePhotoExtraMap.get(key);
            strIgnoreIds+=pextra.iID;
            strIgnoreIds+=",";
        }
        if (strIgnoreIds.length()>0) {
            strIgnoreIds=strIgnoreIds.substring(0,strIgnoreIds.length()-1);
        }
        SharedPreferencesUtil.SetShareString(mContext,SharedPreferencesUtil.IGNOREIDS,strIgnoreIds);
        System.out.println("strIgnoreIds:" + strIgnoreIds);
    }
    /**
     * Applies the saved ignore ids after a scan; an empty saved string returns at once. The active
     * keys and _IDs are copied first because AddIgnoreItem changes mPhotoExtraMap, and changing it
     * while iterating its keySet would throw ConcurrentModificationException.
     */
    void FilterIgnore(){
        String strIgnoreIds=SharedPreferencesUtil.GetShareString(mContext,SharedPreferencesUtil.IGNOREIDS);
        if (strIgnoreIds.length()==0){
            return;
        }
        String[] strIas=strIgnoreIds.split(",");
        List<String> strIds=new LinkedList<String>();
        List<Integer> itemIndex=new LinkedList<Integer>();
        for (Integer key : mPhotoExtraMap.keySet()) {
            PhotoExtra pextra=mPhotoExtraMap.get(key);
            strIds.add(""+pextra.iID);
            itemIndex.add(key);
        }
        String strOutIds="";
        for (int i=0;i<strIds.size();i++){
            String tmpId=strIds.get(i);
            int tmpItemIndex=itemIndex.get(i);
            for(int j=0;j<strIas.length;j++){
                // Ids are compared as strings, so a saved "12" matches only an item whose _ID
                // prints as "12".
                if (tmpId.equals(strIas[j])){
                    AddIgnoreItem(GetItem(tmpItemIndex));
                    strOutIds+=tmpId;
                    strOutIds+=",";
                }
            }
        }

        if (strOutIds.length()>0) {
            strOutIds=strOutIds.substring(0,strOutIds.length()-1);
        }
        // Rewrites the preference with only the ids that matched this scan, so ids of media no
        // longer found are dropped.
        SharedPreferencesUtil.SetShareString(mContext,SharedPreferencesUtil.IGNOREIDS,strOutIds);
        System.out.println("strOutIds:" + strOutIds);
    }
    /**
     * Membership is decided by iItemIndex in the ignore map, not by the instance.
     */
    public boolean IsIgnore(PhotoItem item){
        if(mIgnorePhotoExtraMap.containsKey(item.iItemIndex)){
            return true;
        }
        return false;
    }
    public int GetIgnoreItemCount(){
        return mIgnorePhotoExtraMap.size();
    }
    /**
     * Position in the ignore list, which is in the order items were ignored.
     */
    public PhotoItem GetIgnoreItemByPosition(int position){
        return mIgnorePhotoItemList.get(position);
    }
}
