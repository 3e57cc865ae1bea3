/*
 * Shows one local photo or video full-width with a details list below it, and lets the user toggle
 * whether that item is uploaded. Init picks the item by the "itemindex" intent extra and defers
 * LayOutSubView until after the first layout pass. LayOutSubView sizes the media area, starts the
 * image or video, and adds the resolution, time and place rows. When the item has coordinates, a
 * web page is loaded; LoadFinished passes the coordinates to its script, and jsMethod writes the
 * returned address into the place row tagged 10000.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.Custom.CustomScrollView;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.MediaSync.Util.Tools;
import com.galnodex.player.MediaPlayerView;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import java.util.Locale;

public class MediaPlayerLocalView extends BaseView implements CustomScrollView.CustomScrollChangeListener, GalnodexWebView.JsCallbackListener, View.OnClickListener {

    public MediaPlayerLocalView(Context context) {
        super(context);
    }

    public MediaPlayerLocalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaPlayerLocalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediaPlayerLocalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Chosen once in Init from the intent index (default 0); every later lookup goes through its
     * iItemIndex.
     */
    PhotoManager.PhotoItem mPhotoItem;
    HeadView mHeadView;
    CustomScrollView mScrollView;
    /**
     * Opened only by InitMediaVideo and held here so OnDestroy can close it after the player no
     * longer needs it.
     */
    ParcelFileDescriptor mParcelFileDescriptor;
    /**
     * Assigned only when the item has non-zero coordinates, so it stays null for items without a
     * known place.
     */
    GalnodexWebView mGalnodexWebView;

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetScreenKeep(true);
        int iItemIndex = GetActivity().getIntent().getIntExtra("itemindex", 0);
        mPhotoItem = PhotoManager.GetInstance(mContext).GetItem(iItemIndex);
        SetBodyView(R.layout.view_mediaplayerlocal,"",true,true);
        EnableSwipe(true);
        // The head icon reflects the current ignore state: an item not on the ignore list shows
        // the add-upload icon, and an ignored one shows the un-upload icon.
        // HeadViewRightButtonDidClicked keeps this pairing when it toggles.
        SetMaxRangeX(50);

        mHeadView = new HeadView(mContext);
        LinearLayout ll_head = findViewById(R.id.ll_mediahead);
        ll_head.addView(mHeadView);
        System.out.println("========"+mPhotoItem.iItemIndex);
        if(!PhotoManager.GetInstance(mContext).IsIgnore(mPhotoItem)){
            System.out.println("========忽略");
            mHeadView.SetRightImg(mContext,R.drawable.adduploadicon);
        }else{
            System.out.println("========取消");
            mHeadView.SetRightImg(mContext,R.drawable.unuploadicon);
        }
        
        mScrollView = findViewById(R.id.scroll_main);
        mScrollView.SetOnScrollChangeListener(this);
        // Posting defers LayOutSubView to a later UI-thread message, after the head view has been
        // added; it reads mHeadView.getHeight() to place the scroll view.
        mParcelFileDescriptor=null;
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayOutSubView();
                    }
                });

            }
        });
        return this;
    }

    @Override
    public void OnDestroy() {
        // The descriptor is closed before the player is stopped. A video that failed to open
        // leaves the field null, so only a descriptor that was actually opened gets closed.
        SetScreenKeep(false);
        super.OnDestroy();
        try{
            if(mParcelFileDescriptor!=null){
                mParcelFileDescriptor.close();
                mParcelFileDescriptor=null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        MediaPlayerView mediaPlayerView = findViewById(R.id.mediaplayerview);
        mediaPlayerView.Stop();
        System.out.println("super.onDestroy()");
    }

    @Override
    public void OnScrollChanged(int left, int top, int oldleft, int oldtop) {
        // A non-zero top margin means LayOutSubView placed the content below the header, so the
        // header stays opaque and scrolling does not change it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
        if(params.topMargin!=0)
            return;
        // The alpha grows linearly with scroll distance. With a 150px header, scrolling 75px gives
        // 0.5, and scrolling past 150px passes a value above 1.
        float fAlpha = top*1.0f/mHeadView.getHeight();
        mHeadView.SetAlpha(fAlpha);
    }

    void LayOutSubView(){
        try{
            mHeadView.SetTitle(Language.Text("媒体信息"));
            Display display = GetActivity().getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            float fRatio = 1;
            // Scales the media to the screen width. For example, a 1080x1920 screen and a
            // 4000x3000 photo give a ratio of 0.27 and fHeight 810.
            fRatio = outSize.x/(mPhotoItem.iWidth*1.0f);
            float fHeight = mPhotoItem.iHeight*fRatio;
            // With a 150px header, 810 < 1770, so the media fits below the header and the scroll
            // view is pushed down by the header height. Taller media instead starts under a fully
            // transparent header, which OnScrollChanged then fades in.
            if(fHeight<(outSize.y-mHeadView.getHeight())){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                params.topMargin = mHeadView.getHeight();
                mScrollView.setLayoutParams(params);
            }else{
                mHeadView.SetAlpha(0);
            }
            View view = mScrollView.findViewById(R.id.rl_media);
            // -1 is MATCH_PARENT, so the media box fills the width and gets the scaled height cast
            // down to whole pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, (int) fHeight);
            view.setLayoutParams(layoutParams);

            // Any media type other than image or video gets no preview, but the detail rows below
            // are still added.
            switch (mPhotoItem.iMediaType){
                case PhotoManager.PHOTOITEM_IMAGE:
                    InitMediaPic();
                    break;
                case PhotoManager.PHOTOITEM_VIDEO:
                    InitMediaVideo();
                    break;
            }
            AddItem(Language.Text("分辨率:"),String.format("%d X %d",mPhotoItem.iWidth,mPhotoItem.iHeight));
            AddItem(Language.Text("拍摄时间:"),String.format("%s",PhotoManager.GetInstance(mContext).GetCreateDate(mPhotoItem.iItemIndex)));
            Location location = PhotoManager.GetInstance(mContext).GetAddr(mPhotoItem.iItemIndex);
            // Coordinates count as known only when both are non-zero. A point on the equator or
            // the prime meridian is therefore shown as unknown.
            if(location.getLongitude()!=0 && location.getLatitude()!=0){
                // This placeholder row is the one AddItem tags 10000, which jsMethod later
                // overwrites with the resolved address.
                AddItem(Language.Text("拍摄地点:"),Language.Text("获取中..."));
                mGalnodexWebView = findViewById(R.id.webview_main);
                mGalnodexWebView.InitWebView(mContext);
                mGalnodexWebView.SetJsCallbackListener(this);
                String strGet = String.format("gpstolocation.html?time=%d", CommonUtil.GetUrlTime());
                // The page is served from the current device's IP address and web port. A time
                // value from CommonUtil.GetUrlTime is appended to the query.
                mGalnodexWebView.LoadUrl(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iWebPort, strGet);
            }else{
                AddItem(Language.Text("拍摄地点:"),Language.Text("未知"));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public String jsMethod(String method, String content) {
        // Only the "/gpsaddress" callback is handled. Its content replaces the place placeholder,
        // and every call returns an empty string to the page.
        if(method.equals("/gpsaddress")){
            TextView textView = mScrollView.findViewWithTag(10000);
            textView.setText(content);
        }
        return "";
    }
    @Override
    public void LoadFinished(WebView view) {
        {
            // The coordinates are read again from PhotoManager rather than kept from
            // LayOutSubView.
            Location location = PhotoManager.GetInstance(mContext).GetAddr(mPhotoItem.iItemIndex);
            // The coordinates are sent as "longitude&latitude" with %f, which prints six decimals
            // with a decimal point. The page script receives this string, and the map view
            // receives the same format in onClick.
            String strCmd = String.format(Locale.US, "GetAddr(\"%f&%f\")",location.getLongitude(),location.getLatitude());
            mGalnodexWebView.RunJsFunction(strCmd);
        }
    }

    void InitMediaPic(){
        MediaPlayerView mediaPlayerView = findViewById(R.id.mediaplayerview);
        mediaPlayerView.setVisibility(GONE);
        // Only one of the two media views is visible at a time; InitMediaVideo applies the
        // opposite visibility.
        findViewById(R.id.img_pic).setVisibility(VISIBLE);
        Uri uri = PhotoManager.GetInstance(mContext).GetItemUri(mContext,mPhotoItem.iItemIndex);
        Glide.with(mContext)
                .load(uri)
                .apply(new RequestOptions())
                .transition(DrawableTransitionOptions.withCrossFade(300)) // 设置淡入淡出效果
                .placeholder(new ColorDrawable(Tools.GetRandomColor()))
                .into((ImageView) mScrollView.findViewById(R.id.img_pic));
    }
    void InitMediaVideo(){
        MediaPlayerView mediaPlayerView = findViewById(R.id.mediaplayerview);
        mediaPlayerView.setVisibility(VISIBLE);
        findViewById(R.id.img_pic).setVisibility(GONE);
        ImageView imageView = mediaPlayerView.GetCoverImageView();
        imageView.setVisibility(VISIBLE);
        // The thumbnail is shown as the player's cover image before playback starts.
        imageView.setImageBitmap(PhotoManager.GetInstance(mContext).GetItemSuoLveTu(mPhotoItem.iItemIndex));
        mParcelFileDescriptor = PhotoManager.GetInstance(mContext).GetItemDescriptor(mContext,mPhotoItem.iItemIndex);
        // On failure a toast is shown and playback is skipped, but the cover image stays visible.
        if(mParcelFileDescriptor==null){
            CommonUtil.Toast(mContext,Language.Text("媒体加载失败!"));
            return;
        }
        mediaPlayerView.Play(mParcelFileDescriptor.getFileDescriptor());
    }

    void AddItem(String strKey,String strValue){
        try{
            LinearLayout linearLayout = mScrollView.findViewById(R.id.ll_media);
            // Inflating with attachToRoot false keeps the row's layout params from ll_media; the
            // row is then added explicitly, so each call appends one row in call order.
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_mediaitem,linearLayout,false);
            linearLayout.addView(view);
            {
                TextView key = view.findViewById(R.id.tv_key);
                key.setText(strKey);
                TextView value = view.findViewById(R.id.tv_value);
                value.setText(strValue);
            }
            {
                view.findViewById(R.id.img_favorite).setVisibility(GONE);
                view.findViewById(R.id.img_more).setVisibility(GONE);
                view.findViewById(R.id.rl_item).setVisibility(VISIBLE);
                view.findViewById(R.id.rl_btndel).setVisibility(GONE);
                // The place row is recognised by comparing translated label text, so the key here
                // must match the one passed in LayOutSubView. Only a place row with a value other
                // than "unknown" becomes clickable and carries tag 10000.
                if(strKey.equals(Language.Text("拍摄地点:"))){
                    if(!strValue.equals(Language.Text("未知"))){
                        view.findViewById(R.id.img_more).setVisibility(VISIBLE);
                        view.findViewById(R.id.lLayout_bg).setOnClickListener(this);
                        TextView textView = view.findViewById(R.id.tv_value);
                        // findViewWithTag in jsMethod returns the first view with this tag, so
                        // only one tagged row is expected.
                        textView.setTag(10000);
                    }
                }
                
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.lLayout_bg:
                {
                    Location location = PhotoManager.GetInstance(mContext).GetAddr(mPhotoItem.iItemIndex);
                    // Locale.US keeps a decimal point in the formatted coordinates, giving a
                    // string such as "116.397128&39.916527".
                    String strLocation = String.format(Locale.US, "%f&%f",location.getLongitude(),location.getLatitude());
                    // The location string is put on the activity's intent before the new view is
                    // created and initialised.
                    GetActivity().getIntent().putExtra("weizhi",strLocation);
                    BaseView baseView = new BaiDuDiTuView(mContext).Init(mContext);
                    AddView(baseView);
                }
                break;
            case R.id.rl_headright:
                HeadViewRightButtonDidClicked();
                break;
        }
    }
    void HeadViewRightButtonDidClicked(){
        // Toggles the item between the ignore list and the upload list, updates the head icon to
        // match, and shows a short toast.
        if(!PhotoManager.GetInstance(mContext).IsIgnore(mPhotoItem)){
            PhotoManager.GetInstance(mContext).AddIgnoreItem(mPhotoItem);
            mHeadView.SetRightImg(mContext,R.drawable.unuploadicon);
            Toast.makeText(GetActivity(),Language.Text("已取消上传"),Toast.LENGTH_SHORT).show();
            // Every field in the broadcast JSON is written as a quoted string, numbers included.
            // The two branches differ only in the btype constant, which signals either an
            // add-to-ignore or a remove-from-ignore notice.
            SendBroadCast(NOTIFY_NOTICE, String.format("{\"btype\":\"%d\",\"itemindex\":\"%d\",\"name\":\"%s\",\"type\":\"%d\"}",MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAADDIGNORE,mPhotoItem.iItemIndex,mPhotoItem.strName,mPhotoItem.iMediaType));
            
        }else{
            PhotoManager.GetInstance(mContext).RemoveIgnoreItem(mPhotoItem);
            mHeadView.SetRightImg(mContext,R.drawable.adduploadicon);
            Toast.makeText(GetActivity(),Language.Text("已加入上传列表"),Toast.LENGTH_SHORT).show();
            SendBroadCast(NOTIFY_NOTICE, String.format("{\"btype\":\"%d\",\"itemindex\":\"%d\",\"name\":\"%s\",\"type\":\"%d\"}",MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAREMOVEIGNORE,mPhotoItem.iItemIndex,mPhotoItem.strName,mPhotoItem.iMediaType));
        }
    }
    
    
}
