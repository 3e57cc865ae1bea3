/*
 * Shows one synced media item in detail. The host activity's "iteminfo" JSON is parsed into
 * mItemInfo. After the first layout pass the view sizes a media area to the item's aspect ratio,
 * loads a picture or starts a video from the device's web server, and appends one row per
 * attribute plus a delete row. Taps on rows toggle favorite or device cover, open sub-views for
 * groups, shot time or location, or delete the item; each server call runs on a new thread,
 * applies its reply on the UI thread and broadcasts a JSON notice. Incoming notices update
 * mItemInfo and the matching row, and the head button downloads the file to local storage with a
 * progress toast.
 */
package com.galnodex.MediaSync.UI.View;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.Custom.AlertDialog;
import com.galnodex.MediaSync.Custom.CustomScrollView;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Tools;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.player.MediaPlayerView;
import com.galnodex.sdk.BaseView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Screen built on BaseView. It listens to its own scroll view to fade the head, to the player for
 * errors, and to clicks on the rows it inflates. At click time, rows are told apart by view id and
 * by the integer tags that AddItem sets.
 */
public class NoUseMediaPlayerWebView extends BaseView implements CustomScrollView.CustomScrollChangeListener, MediaPlayerView.MediaPlayerViewListener,View.OnClickListener {

    // 标准视图Tag值
    private final static int VIEWTAG_BASE = 10000;
    // 拍摄时间
    private final static int VIEWTAG_PAISHESHIJIAN = VIEWTAG_BASE + 0;
    // 拍摄地点
    private final static int VIEWTAG_PAISHEDIDIAN = VIEWTAG_BASE + 1;
    // 所属分组
    private final static int VIEWTAG_SUOSHUFENZU = 1002;

    /**
     * Head bar added in Init. Its measured height is the offset that LayOutSubView and
     * OnScrollChanged work with.
     */
    HeadView mHeadView = null;
    /**
     * Scroll container holding the media area and all rows; most view lookups and findViewWithTag
     * calls go through it.
     */
    CustomScrollView mScrollView = null;
    /**
     * Item JSON parsed in SetItemInfo. Keys read here are id, mtype, w, h, msize, dur, device,
     * addtime, paitime, location, weizhi, maddr and favorite. OnNotification writes paitime,
     * weizhi and location back, so later taps and downloads see the new values.
     */
    public JSONObject mItemInfo = null;
    /**
     * Player used for mtype 2; it is hidden when a picture is shown.
     */
    MediaPlayerView mMediaPlayerView = null;
    /**
     * Absolute path of a download written straight to DCIM/Camera. It is null when the MediaStore
     * path was used, and it is reset after the scan broadcast or after a failure.
     */
    String mstrDownLoadFileName = null;
    /**
     * MediaStore row of the latest download opened through a MediaStore insert, kept so that a
     * failed download can delete it.
     */
    Uri mDownLoadUri = null;

    /**
     * Groups from the last status-1 reply of GetSuoShuFenLei. It is null until then, and a tap on
     * the group row does nothing while it is null.
     */
    JSONArray mGroupsJsonArray = null;
    /**
     * Set by OnNotification for btype 12 to 15 and consumed by ViewDidAppear.
     */
    boolean mbReloadGroup = false;

    // 缩略图加载完成后加载大图
    private Handler mHandler = new Handler() {
        // Receives the full-size picture URL from InitMediaPic once the thumbnail has arrived. It
        // fetches the URL with Glide's submit, so no view is bound to the request, and on success
        // the drawable replaces the thumbnail in img_pic. Both callbacks return false, leaving
        // Glide's own handling in place; if the large image fails, the thumbnail stays.
        @Override
        public void handleMessage(Message msg) {
            Glide.with(mContext).load((String) msg.obj).apply(new RequestOptions()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // The drawable is set through runOnUiThread so that img_pic is only changed on
                    // the UI thread.
                    GetActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) mScrollView.findViewById(R.id.img_pic)).setImageDrawable(resource);
                        }
                    });
                    return false;
                }
            }).submit();
        }
    };

    /**
     * The constructors only pass through to BaseView. The screen is built in Init, which has to
     * run first because the view fields stay null until then.
     */
    public NoUseMediaPlayerWebView(Context context) {
        super(context);
    }

    public NoUseMediaPlayerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoUseMediaPlayerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoUseMediaPlayerWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds the screen. It sets the body layout, adds a HeadView, parses the item JSON from the
     * activity intent extra "iteminfo", wires the scroll and player listeners, and defers
     * LayOutSubView. It returns this so that it can be chained into AddView, as this class does
     * with its own sub-views.
     */
    @Override
    public BaseView Init(Context context) {
        super.Init(context);

        SetBodyView(R.layout.view_mediaplayerweb,"",true,true);
        EnableSwipe(true);
        SetMaxRangeX(50);
        SetScreenKeep(true);
        mHeadView = new HeadView(mContext);
        ((LinearLayout)findViewById(R.id.ll_mediahead)).addView(mHeadView);
        // The right text makes the head's right area the download button; onClick's rl_headright
        // case calls HeadViewRightButtonDidClicked.
        mHeadView.SetRightText("下载");

        // If the extra is missing or not valid JSON, SetItemInfo leaves mItemInfo null.
        // LayOutSubView then sets the title and stops at its first JSON read.
        String strItemInfo = GetActivity().getIntent().getStringExtra("iteminfo");
        System.out.println(strItemInfo);
        SetItemInfo(strItemInfo);

        mScrollView = (CustomScrollView)findViewById(R.id.scroll_main);
        mScrollView.SetOnScrollChangeListener(this);

        mMediaPlayerView = (MediaPlayerView)findViewById(R.id.mediaplayerview);
        mMediaPlayerView.SetListener(this);

        // Posting to the scroll view queues LayOutSubView behind the pending layout work. This way
        // the screen size and mHeadView.getHeight() it reads come from a measured head.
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

    /**
     * When the view becomes visible again after a group-change notice, the group row is fetched
     * once more. The flag is cleared first, so a later appearance without a new notice does not
     * fetch again.
     */
    @Override
    public void ViewDidAppear(){
        super.ViewDidAppear();
        if(mbReloadGroup){
            mbReloadGroup = false;
            GetSuoShuFenLei();
        }
    }

    /**
     * Playback is stopped as part of destroying the view, after the base class teardown.
     */
    @Override
    public void OnDestroy(){
        super.OnDestroy();
        mMediaPlayerView.Stop();
        System.out.println("super.onDestroy()");
    }

    /**
     * Parses the item JSON. On a parse failure the exception is only printed and mItemInfo keeps
     * its previous value, which is null on first use.
     */
    public void SetItemInfo(String strInfo)
    {
        try{
            mItemInfo = new JSONObject(strInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sizes the media area, picks picture or video loading by mtype, then appends rows in a fixed
     * order: resolution, size, optional duration, device, sync time, groups, shot time, location,
     * and a final row that shows only the delete button. A missing or non-numeric key throws and
     * ends the method there, keeping the rows added so far.
     */
    void LayOutSubView()
    {
        try {
            mHeadView.SetTitle("媒体信息");
            Display display = GetActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Scales the item to the screen width. Example: a screen 1080 wide with w=4000 and
            // h=3000 gives fDiv=0.27 and fHeight=810 px.
            float fDiv = (float) size.x * 1.0f / (Float.parseFloat(mItemInfo.getString("w")) * 1.0f);

            float fHeight = Float.parseFloat(mItemInfo.getString("h")) * fDiv;
            // If the scaled media fits below the head, the scroll view is pushed down by the head
            // height and the head stays opaque. Otherwise the head is made transparent over the
            // media and OnScrollChanged fades it in. With a 1920 px screen and a 150 px head, 810
            // < 1770 takes the first branch.
            if (fHeight < (size.y - mHeadView.getHeight())) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                params.topMargin = mHeadView.getHeight();
                mScrollView.setLayoutParams(params);
            } else {
                mHeadView.SetAlpha(0.0f);
            }

            // rl_media gets the full width and the scaled height; the int cast drops the fraction.
            LinearLayout.LayoutParams mediaparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) fHeight);
            mScrollView.findViewById(R.id.rl_media).setLayoutParams(mediaparams);

            // mtype 1 loads a picture and 2 a video. Type 3, any other value, and a missing key
            // (optInt gives 0) leave the media area without content.
            int iMediaType = mItemInfo.optInt("mtype");
            switch (iMediaType) {
                case 1://照片
                    InitMediaPic();
                    break;
                case 2://视频
                    InitMediaVideo();
                    break;
                case 3://音频
                    break;
                default:
                    break;
            }
            // w and h are shown as stored, e.g. "4000 X 3000".
            AddItem("分辨率:", String.format("%s X %s", mItemInfo.getString("w"),mItemInfo.getString("h")));
            AddItem("媒体大小:", CommonUtil.SizeToString(Long.parseLong(mItemInfo.getString("msize"))));
            // optInt returns 0 for a missing or non-numeric dur, so such items get no duration
            // row.
            if(mItemInfo.optInt("dur") != 0){
                AddItem("持续时间:", CommonUtil.SecondToTime(mItemInfo.getLong("dur")));
            }
            AddItem("设备名称:", mItemInfo.getString("device"));
            AddItem("同步时间:", CommonUtil.SecToTime(Long.parseLong(mItemInfo.getString("addtime"))));
            // The group row starts empty. AddItem starts GetSuoShuFenLei for it, and the reply
            // fills the text later.
            AddItem("所属分组:", "");
            AddItem("拍摄时间:", CommonUtil.SecToTime(Long.parseLong(mItemInfo.getString("paitime"))));
            // optString returns an empty string for a missing key, so a missing location and an
            // empty one both show the unknown placeholder.
            String strLocation = mItemInfo.optString("location");
            if(strLocation.length() == 0){
                AddItem("拍摄地点:","未知");
            } else {
                AddItem("拍摄地点:", strLocation);
            }

            // The last row reuses the item layout with its content hidden and only the delete area
            // shown; clicks on btn_delitem reach onClick.
            View hv = LayoutInflater.from(mContext).inflate(R.layout.view_mediaitem, (LinearLayout)mScrollView.findViewById(R.id.ll_media), false);
            ((LinearLayout) mScrollView.findViewById(R.id.ll_media)).addView(hv);
            hv.findViewById(R.id.rl_item).setVisibility(View.GONE);
            hv.findViewById(R.id.rl_btndel).setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams btndelLayoutParams = hv.findViewById(R.id.btn_delitem).getLayoutParams();
            // The delete button is a third of the screen width: (1080 - 360) / 2 = 360 on a 1080
            // px screen.
            btndelLayoutParams.width = (size.x - size.x / 3)/2;
            hv.findViewById(R.id.btn_delitem).setLayoutParams(btndelLayoutParams);
            hv.findViewById(R.id.btn_delitem).setOnClickListener(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void InitMediaPic(){
        mMediaPlayerView.setVisibility(View.GONE);
        findViewById(R.id.img_pic).setVisibility(View.VISIBLE);
        try {
            final String strThumbPic = String.format("http://%s:%d/%s",((GlobalApplication)mApp).GetDeviceItem().strIpAddr,((GlobalApplication)mApp).GetDeviceItem().iWebPort,CommonUtil.GetThumbPic(mItemInfo.getString("maddr")));
            final String strPicLarge = String.format("http://%s:%d/%s",((GlobalApplication)mApp).GetDeviceItem().strIpAddr,((GlobalApplication)mApp).GetDeviceItem().iWebPort,CommonUtil.GetUrl(mItemInfo.getString("maddr")));
            Glide.with(mContext).load(strThumbPic).apply(new RequestOptions()).transition(withCrossFade(300)).placeholder(new ColorDrawable(Tools.GetRandomColor())).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // A short-lived thread only posts the large URL to mHandler; the second Glide
                    // request is issued in handleMessage.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.obj = strPicLarge;
                            mHandler.sendMessage(msg);
                        }
                    }).start();
                    // Returning false lets Glide still place the thumbnail into img_pic.
                    return false;
                }
            }).into((ImageView) mScrollView.findViewById(R.id.img_pic));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches the video thumbnail without binding it to a view. Only when it arrives is the player
     * shown, img_pic hidden, the thumbnail set as the player's cover and playback started. If the
     * thumbnail load fails, none of this happens and Play is not called.
     */
    void InitMediaVideo()
    {
        String strUrl = CommonUtil.GetThumbPic(mItemInfo.optString("maddr"));
        mMediaPlayerView.GetCoverImageView().setVisibility(View.VISIBLE);
        String strThumbPic = String.format("http://%s:%d/%s",((GlobalApplication)mApp).GetDeviceItem().strIpAddr,((GlobalApplication)mApp).GetDeviceItem().iWebPort,strUrl);
        Glide.with(mContext).load(strThumbPic).apply(new RequestOptions()).transition(withCrossFade(300)).placeholder(R.drawable.background).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMediaPlayerView.setVisibility(View.VISIBLE);
                        findViewById(R.id.img_pic).setVisibility(View.GONE);
                        mMediaPlayerView.GetCoverImageView().setImageDrawable(resource);
                    }
                });
                // Play is issued 100 ms later from a separate thread and then back on the UI
                // thread. This puts the cover update posted just above in the queue before
                // playback starts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Thread.sleep(100);
                            GetActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The stream URL is built at play time from the device item
                                    // and GetUrl applied to maddr, the same form as the thumbnail
                                    // URL.
                                    String strMUrl = String.format("http://%s:%d/%s",((GlobalApplication)mApp).GetDeviceItem().strIpAddr,((GlobalApplication)mApp).GetDeviceItem().iWebPort, CommonUtil.GetUrl(mItemInfo.optString("maddr")));
                                    mMediaPlayerView.Play(strMUrl);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return false;
            }
        }).submit();
    }

    /**
     * Inflates one row, fills its key and value, hides every optional part and marks rl_right with
     * tag -1, then adds role-specific parts by label. The label decides the role, so the branches
     * match only the exact labels LayOutSubView passes. A JSON error in a branch is printed, and
     * the row stays with its default look because it was added first.
     */
    void AddItem(String strTag,String strValue){
        try{
            final View hv = LayoutInflater.from(mContext).inflate(R.layout.view_mediaitem, (LinearLayout)mScrollView.findViewById(R.id.ll_media), false);
            ((LinearLayout) mScrollView.findViewById(R.id.ll_media)).addView(hv);

            ((TextView) hv.findViewById(R.id.tv_key)).setText(strTag);
            ((TextView) hv.findViewById(R.id.tv_value)).setText(strValue);

            hv.findViewById(R.id.img_favorite).setVisibility(View.GONE);
            hv.findViewById(R.id.img_mediaitemcover).setVisibility(View.GONE);
            hv.findViewById(R.id.img_more).setVisibility(View.GONE);
            hv.findViewById(R.id.rl_item).setVisibility(View.VISIBLE);
            hv.findViewById(R.id.rl_btndel).setVisibility(View.GONE);
            // Tag -1 marks a right area with no action; only the branches below that set tag 0 or
            // 1 also register the click listener.
            hv.findViewById(R.id.rl_right).setTag(-1);

            // The resolution row carries the favorite toggle. When favorite is 1 it gets tag 1 and
            // the filled icon, otherwise tag 0. rl_right tag 0 sends clicks to OnFavoriteAction,
            // and getInt throws when favorite is missing.
            if(strTag.equals("分辨率:")){
                if(mItemInfo.getInt("favorite") == 1){
                    hv.findViewById(R.id.img_favorite).setTag(1);
                    hv.findViewById(R.id.img_favorite).setBackgroundResource(R.drawable.favorite);
                } else {
                    hv.findViewById(R.id.img_favorite).setTag(0);
                    hv.findViewById(R.id.img_favorite).setBackgroundResource(R.drawable.nofavorite);
                }
                hv.findViewById(R.id.img_favorite).setVisibility(View.VISIBLE);
                hv.findViewById(R.id.rl_right).setTag(0);
                hv.findViewById(R.id.rl_right).setOnClickListener(this);
            }

            // The size row carries the device-cover toggle. It is marked as cover (tag 1) when
            // this item's maddr equals the device's current strPic; rl_right tag 1 sends clicks to
            // OnCoverAction.
            if(strTag.equals("媒体大小:")){
                String strCoverUrl = ((GlobalApplication)mApp).GetDeviceItem().strPic;
                if(mItemInfo.getString("maddr").equals(strCoverUrl)){
                    hv.findViewById(R.id.img_mediaitemcover).setTag(1);
                    hv.findViewById(R.id.img_mediaitemcover).setBackgroundResource(R.drawable.cover);
                } else {
                    hv.findViewById(R.id.img_mediaitemcover).setTag(0);
                    hv.findViewById(R.id.img_mediaitemcover).setBackgroundResource(R.drawable.nocover);
                }
                hv.findViewById(R.id.img_mediaitemcover).setVisibility(View.VISIBLE);
                hv.findViewById(R.id.rl_right).setTag(1);
                hv.findViewById(R.id.rl_right).setOnClickListener(this);

            }

            // Tag -8998 is chosen so that onClick's iType + VIEWTAG_BASE equals
            // VIEWTAG_SUOSHUFENZU: -8998 + 10000 = 1002. The value view is tagged so
            // GetSuoShuFenLei can find it, and the fetch starts only after that tag is set.
            if(strTag.equals("所属分组:")){
                hv.findViewById(R.id.img_more).setVisibility(View.VISIBLE);
                hv.findViewById(R.id.lLayout_bg).setOnClickListener(this);
                hv.findViewById(R.id.lLayout_bg).setTag(-8998);
                hv.findViewById(R.id.tv_value).setTag(VIEWTAG_SUOSHUFENZU);
                GetSuoShuFenLei();
            }

            // Tag 0 plus VIEWTAG_BASE gives VIEWTAG_PAISHESHIJIAN (10000) in onClick. The value
            // view's tag lets OnNotification rewrite the text.
            if(strTag.equals("拍摄时间:")){
                hv.findViewById(R.id.img_more).setVisibility(View.VISIBLE);
                hv.findViewById(R.id.lLayout_bg).setOnClickListener(this);
                hv.findViewById(R.id.lLayout_bg).setTag(0);
                hv.findViewById(R.id.tv_value).setTag(VIEWTAG_PAISHESHIJIAN);
            }

            // Tag 1 plus VIEWTAG_BASE gives VIEWTAG_PAISHEDIDIAN (10001). The value tag is the
            // lookup key for OnNotification's btype 10 case.
            if(strTag.equals("拍摄地点:")){
                hv.findViewById(R.id.img_more).setVisibility(View.VISIBLE);
                hv.findViewById(R.id.lLayout_bg).setOnClickListener(this);
                hv.findViewById(R.id.lLayout_bg).setTag(1);
                hv.findViewById(R.id.tv_value).setTag(VIEWTAG_PAISHEDIDIAN);
            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Asks the device for this item's groups on a worker thread; address, port and id are read on
     * the calling thread first. On the UI thread it shows the group names joined by "&" (groups A
     * and B give "A&B"), or the ungrouped label for an empty array. A null reply or a status other
     * than 1 leaves the row and mGroupsJsonArray unchanged.
     */
    void GetSuoShuFenLei(){
        final String strIpAddr = ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
        final int iWebPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;
        final long iItemID = mItemInfo.optLong("id");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonRoot = MediaSyncNetworkFactory.GroupNamesFromItemID(strIpAddr,iWebPort,iItemID);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(jsonRoot == null){
                            return;
                        }
                        int iStatus = jsonRoot.optInt("status");
                        if(iStatus == 1){
                            final TextView tvText = (TextView)mScrollView.findViewWithTag(VIEWTAG_SUOSHUFENZU);
                            // The array is kept so a tap on the group row can pass the current
                            // group ids on.
                            mGroupsJsonArray = jsonRoot.optJSONArray("groups");
                            if(mGroupsJsonArray.length() == 0){
                                tvText.setText("未分组");
                            } else {
                                String strText = "";
                                for(int i=0;i<mGroupsJsonArray.length();i++){
                                    if(strText.length() != 0){
                                        strText += "&";
                                    }
                                    strText += mGroupsJsonArray.optJSONObject(i).optString("name");
                                }
                                tvText.setText(strText);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fades the head in only while it overlays the media, that is, when LayOutSubView left
     * topMargin at 0. Alpha is the scroll offset over the head height: y=75 with a 150 px head
     * gives 0.5. Past one head height the value exceeds 1 and is passed on as is.
     */
    @Override
    public void OnScrollChanged(int x, int y, int oldx, int oldy) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
        if(params.topMargin != 0){
            return;
        }
        float fAlpha = y * 1.0f / mHeadView.getHeight();
        mHeadView.SetAlpha(fAlpha);
    }

    /**
     * The base class handles the click first. Dispatch is then by view id: the delete button, the
     * head's right area (download), a row's lLayout_bg (groups, time or location by tag), or a
     * row's rl_right (cover or favorite by tag).
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.btn_delitem:
            {
                System.out.println("删除");
                OnDelBtnClick();
            }
            break;
            case R.id.rl_headright:
            {
                System.out.println("下载");
                HeadViewRightButtonDidClicked();
            }
            break;
            case R.id.lLayout_bg:
            {
                // Row tags are offsets from VIEWTAG_BASE: 0 becomes 10000, 1 becomes 10001 and
                // -8998 becomes 1002.
                int iType = (int)view.getTag();
                switch (iType + VIEWTAG_BASE){
                    case VIEWTAG_SUOSHUFENZU:{
                        String strGroupIDs = "";
                        // Uses the groups array filled by GetSuoShuFenLei; until that request
                        // returns with status 1 the array is still null and the tap does nothing.
                        if(mGroupsJsonArray == null){
                            break;
                        }
                        // Group ids are joined by "&" in array order (ids 3 and 7 give "3&7") and
                        // passed to MediaGroupSelectView together with the item.
                        for(int i=0;i<mGroupsJsonArray.length();i++){
                            if(strGroupIDs.length() != 0){
                                strGroupIDs += "&";
                            }
                            strGroupIDs += mGroupsJsonArray.optJSONObject(i).optString("id");
                        }
                        MediaGroupSelectView mediagroupselectview = new MediaGroupSelectView(mContext);
                        mediagroupselectview.SetItemInfo(mItemInfo);
                        mediagroupselectview.SetGroupIDs(strGroupIDs);
                        AddView(mediagroupselectview.Init(mContext));
                        System.out.println("分类");
                    }
                    break;
                    case VIEWTAG_PAISHESHIJIAN:{
                        System.out.println("时间");
                        // The id, mtype and current shot time reach ChangeTimeView through the
                        // host activity's intent extras rather than through setters.
                        // OnNotification's btype 9 case writes a new time back into the row.
                        GetActivity().getIntent().putExtra("id",mItemInfo.optString("id"));
                        GetActivity().getIntent().putExtra("type",mItemInfo.optString("mtype"));
                        GetActivity().getIntent().putExtra("time",mItemInfo.optString("paitime"));
                        AddView(new ChangeTimeView(mContext).Init(mContext));
                    }
                    break;
                    case VIEWTAG_PAISHEDIDIAN:{
                        System.out.println("地图");
                        // The GPS value (weizhi) and location text go to ChangeAddrView through
                        // intent extras; OnNotification's btype 10 case applies new values.
                        String strGps = mItemInfo.optString("weizhi");
                        GetActivity().getIntent().putExtra("id",mItemInfo.optString("id"));
                        GetActivity().getIntent().putExtra("gps",mItemInfo.optString("weizhi"));
                        GetActivity().getIntent().putExtra("addr",mItemInfo.optString("location"));
                        AddView(new ChangeAddrView(mContext).Init(mContext));
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case R.id.rl_right:
            {
                // Tag 1, from the size row, toggles the device cover; any other tag, which is 0
                // from the resolution row, toggles favorite.
                int iType = (int)view.getTag();
                if(iType == 1){
                    OnCoverAction(view);
                } else {
                    OnFavoriteAction(view);
                }

            }
            break;
        }
    }

    /**
     * Toggles whether this item is the device cover. The request is the opposite of the icon's
     * tag: when the item is the cover (tag 1) an empty cover is sent to clear it, otherwise maddr
     * is sent. The icon and the device item's strPic change only after a status 1 reply; a null
     * reply or another status changes nothing.
     */
    void OnCoverAction(final View itemView){
        final String strIpAddr = ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
        final int iWebPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;
        int iType = (int)itemView.findViewById(R.id.img_mediaitemcover).getTag();
        iType = iType == 1? 0:1;
        String strPic = CommonUtil.GetThumbPic(mItemInfo.optString("maddr"));
        final String strDestCover = iType == 0 ? "" :mItemInfo.optString("maddr");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs on the worker thread; its reply is handled on the UI
                // thread.
                final JSONObject jsonRoot = MediaSyncNetworkFactory.SetCover(strIpAddr,iWebPort,strDestCover);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(jsonRoot == null){
                            return;
                        }
                        int iStatus = jsonRoot.optInt("status");
                        if(iStatus == 1){
                            int iType = (int)itemView.findViewById(R.id.img_mediaitemcover).getTag();
                            // The tag is read again on the UI thread, so the icon flips from its
                            // state when the reply arrives. Clearing restores strPic from strPic2
                            // on the shared device item, which is what AddItem's cover check
                            // compares against later.
                            if(iType == 1){
                                itemView.findViewById(R.id.img_mediaitemcover).setBackgroundResource(R.drawable.nocover);
                                itemView.findViewById(R.id.img_mediaitemcover).setTag(0);
                                ((GlobalApplication)mApp).GetDeviceItem().strPic = ((GlobalApplication)mApp).GetDeviceItem().strPic2;
                                CommonUtil.Toast(mContext,"取消设备封面成功");
                            } else {
                                ((GlobalApplication)mApp).GetDeviceItem().strPic = mItemInfo.optString("maddr");
                                itemView.findViewById(R.id.img_mediaitemcover).setBackgroundResource(R.drawable.cover);
                                itemView.findViewById(R.id.img_mediaitemcover).setTag(1);
                                CommonUtil.Toast(mContext, "添加设备封面成功");
                            }
                            // 广播封面变更
                            String strJson = String.format("{\"btype\":\"%d\",\"cover\":\"%s\"}",11,mItemInfo.optString("maddr"));
                            // The notice carries btype 11 and this item's maddr, e.g.
                            // {"btype":"11","cover":"<maddr>"}, whether the cover was set or
                            // cleared.
                            SendBroadCast(NOTIFY_NOTICE, strJson);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Same pattern as OnCoverAction for the favorite flag. iFavorite is the opposite of the icon's
     * tag and is sent with the item id; on status 1 the icon and tag flip and a notice is
     * broadcast. Example: tag 0 and id 42 send favorite 1 and broadcast
     * {"btype":"8","favorite":"1","id":"42"}.
     */
    void OnFavoriteAction(final View itemView){
        final String strIpAddr = ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
        final int iWebPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;
        int iType = (int)itemView.findViewById(R.id.img_favorite).getTag();
        final int iFavorite = iType == 1 ? 0:1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonRoot = MediaSyncNetworkFactory.MediaItemFavorite(strIpAddr,iWebPort,mItemInfo.optLong("id"),iFavorite);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(jsonRoot == null){
                            return;
                        }
                        int iStatus = jsonRoot.optInt("status");
                        if(iStatus == 1){
                            int iType = (int)itemView.findViewById(R.id.img_favorite).getTag();
                            if(iType == 1){
                                itemView.findViewById(R.id.img_favorite).setBackgroundResource(R.drawable.nofavorite);
                                itemView.findViewById(R.id.img_favorite).setTag(0);
                                CommonUtil.Toast(mContext, "取消喜欢成功");
                            } else {
                                itemView.findViewById(R.id.img_favorite).setBackgroundResource(R.drawable.favorite);
                                itemView.findViewById(R.id.img_favorite).setTag(1);
                                CommonUtil.Toast(mContext, "添加喜欢成功");
                            }
                            String strJson = String.format("{\"btype\":\"%d\",\"favorite\":\"%d\",\"id\":\"%d\"}",8,iFavorite,mItemInfo.optLong("id"));
                            SendBroadCast(NOTIFY_NOTICE, strJson);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for confirmation, and only the dialog's right button deletes. The server call runs on a
     * worker thread. On status 1 a btype 6 notice with the item's id, mtype, favorite, paitime and
     * addtime is broadcast, then the view removes itself. A null reply or another status leaves
     * the screen as it is, with no message.
     */
    void OnDelBtnClick() {
        AlertDialog alertDialog = new AlertDialog(mContext,R.style.alertdialog);
        alertDialog.SetTitle("确认");
        alertDialog.SetContent("删除后将永远丢失该媒体的存储,请确认!");
        alertDialog.SetListener(new AlertDialog.AlertDialogListener() {
            @Override
            public void OnRightBtnClick() {
                final String strIpAddr = ((GlobalApplication) mApp).GetDeviceItem().strIpAddr;
                final int iWebPort = ((GlobalApplication) mApp).GetDeviceItem().iWebPort;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The id is read from mItemInfo when the worker thread runs.
                        final JSONObject jsonRoot = MediaSyncNetworkFactory.MediaItemDel(strIpAddr, iWebPort,mItemInfo.optLong("id"));
                        GetActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (jsonRoot == null) {
                                    return;
                                }
                                int iStatus = jsonRoot.optInt("status");
                                if (iStatus == 1) {
                                    CommonUtil.Toast(mContext, "删除数据成功!");
                                    // 广播已删除的媒体信息
                                    String strInfo = String.format("{\"btype\":\"%s\",\"id\":\"%s\",\"mtype\":\"%s\",\"favorite\":\"%s\",\"paitime\":\"%s\",\"addtime\":\"%s\"}",
                                            6,
                                            mItemInfo.optString("id"),
                                            mItemInfo.optString("mtype"),
                                            mItemInfo.optString("favorite"),
                                            mItemInfo.optString("paitime"),
                                            mItemInfo.optString("addtime"));
                                    SendBroadCast(NOTIFY_NOTICE, strInfo);
                                    // The view removes itself only after the server has confirmed
                                    // the delete and the notice has gone out.
                                    RemoveView(NoUseMediaPlayerWebView.this);
                                }
                            }
                        });
                    }
                }).start();

            }

            @Override
            public void OnLeftBtnClick() {

            }
        });
        alertDialog.show();

    }

    /**
     * Builds the full media URL and a local file name made of the current time in milliseconds
     * plus the URL's extension; a URL ending in clip.mp4 gives a name like 1234567890123.mp4.
     * Without a dot in the name, the result ends in a bare dot. Storage and network permissions
     * are requested, and the download starts from the callback.
     */
    void HeadViewRightButtonDidClicked(){
        String strUrl = String.format("http://%s:%d/%s",((GlobalApplication)mApp).GetDeviceItem().strIpAddr,((GlobalApplication)mApp).GetDeviceItem().iWebPort,CommonUtil.GetUrl(mItemInfo.optString("maddr")));
        // File is used here only to take the last path segment of the URL.
        File fFile = new File(strUrl);
        // Takes the part after the last dot as the extension; a name like a.b.jpg gives "jpg".
        String[] name = fFile.getName().split("\\.");
        String strExt = name.length > 1 ? name[name.length - 1] : "";
        final String strFileName = System.currentTimeMillis() + "." + strExt;
        final String strDownLoadUrl = strUrl;
        // Request code 1; the callback receives one result per requested permission.
        RequestPermission(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, new RequestPermissionsCallBack() {
            @Override
            public void OnResultPermissions(String[] permissions, int[] results) {
                int i = 0;
                for(i=0;i<results.length;i++){
                    if(results[i] != 0){
                        break;
                    }
                }
                DownLoadFile(strDownLoadUrl,strFileName);
            }
        });
    }

    /**
     * Opens the download target. With cv null it creates DCIM/Camera/<strFileName> in public
     * external storage and records the path in mstrDownLoadFileName. Otherwise it inserts a
     * MediaStore row in the external or internal collection (by bExt), records it in mDownLoadUri
     * and opens its stream. Any failure clears the path, deletes an inserted row and returns null,
     * so the caller can try the next option.
     */
    OutputStream GetOutputStream(boolean bExt,boolean bPic,ContentValues cv,String strFileName) {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = null;
        try {
            if (cv != null) {
                if (bExt) {
                    // bPic selects the Images collection for mtype 1 and the Video collection for
                    // any other type.
                    uri = cr.insert(bPic ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                } else {
                    uri = cr.insert(bPic ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI, cv);
                }
                mDownLoadUri = uri;
                return cr.openOutputStream(uri);
            } else {
                // The directory string ends with a slash so the file name can be appended
                // directly.
                String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
                mstrDownLoadFileName = fileName + strFileName;
                File file = new File(mstrDownLoadFileName);
                return new FileOutputStream(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mstrDownLoadFileName = null;
            if (uri != null) {
                cr.delete(uri, null, null);
            }
            return null;
        }

    }

    /**
     * Runs the download on a worker thread. It fills MediaStore metadata by mtype, opens a target
     * through GetOutputStream, and copies the HTTP body while updating a progress toast. On
     * completion it closes everything and, for a plain file, asks the media scanner to index it.
     * UI work is posted to the UI thread, starting from a 0% toast shown right away.
     */
    void DownLoadFile(final String strUrl, final String strFileName) {
        System.out.println("~~~" + strUrl);
        ((GlobalApplication) mApp).SetToast(mContext, "下载进度:0%");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int iMediaType = mItemInfo.optInt("mtype");
                ContentValues values = new ContentValues();
                // Only mtype 1 and 2 fill values; for other types a MediaStore fallback inserts an
                // empty row into the Video collection. paitime has to parse as a long at this
                // point.
                switch (iMediaType) {
                    case 1: {
                        values.put(MediaStore.Images.Media.DESCRIPTION, "");
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, strFileName);
                        values.put(MediaStore.Images.Media.WIDTH, mItemInfo.optString("w"));
                        values.put(MediaStore.Images.Media.HEIGHT, mItemInfo.optString("h"));
                        values.put(MediaStore.Images.Media.SIZE, mItemInfo.optString("msize"));
                        values.put(MediaStore.Images.Media.DATE_ADDED, Long.parseLong(mItemInfo.optString("paitime")));
                        // The MIME type is guessed from the file extension: a .jpg name gives
                        // image/jpeg, and an unknown extension gives null.
                        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(strFileName));
                        values.put(MediaStore.Images.Media.TITLE, strFileName);
                    }
                    break;
                    case 2: {
                        values.put(MediaStore.Video.Media.DESCRIPTION, "");
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, strFileName);
                        values.put(MediaStore.Video.Media.WIDTH, mItemInfo.optString("w"));
                        values.put(MediaStore.Video.Media.HEIGHT, mItemInfo.optString("h"));
                        values.put(MediaStore.Video.Media.SIZE, mItemInfo.optString("msize"));
                        values.put(MediaStore.Video.Media.DURATION, mItemInfo.optString("dur"));
                        values.put(MediaStore.Video.Media.DATE_ADDED, Long.parseLong(mItemInfo.optString("paitime")));
                        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        values.put(MediaStore.Video.Media.TITLE, strFileName);
                    }
                    break;
                }

                // Tries a plain file under DCIM/Camera first (cv is null), then an external
                // MediaStore insert, then an internal one. Only a successful first path leaves
                // mstrDownLoadFileName set, which later decides whether a media-scan broadcast is
                // sent.
                OutputStream os = GetOutputStream(true,iMediaType == 1 , null, strFileName);
                if (os == null) {
                    os = GetOutputStream(true,iMediaType == 1 , values, strFileName);
                }
                if (os == null) {
                    os = GetOutputStream(false,iMediaType == 1 , values, strFileName);
                }
                if (os == null) {
                    GetActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((GlobalApplication) mApp).UnSetToast();
                            CommonUtil.Toast(mContext, "下载失败");
                        }
                    });
                    return;
                }

                HttpURLConnection connection = null;
                BufferedInputStream bis = null;
                try {
                    URL url = new URL(strUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    bis = new BufferedInputStream(connection.getInputStream());
                    int nTotalLen = connection.getContentLength();
                    System.out.println("total len:" + nTotalLen);
                    // Each read may return fewer than 1024 bytes; only the i bytes read are
                    // written.
                    byte[] data = new byte[1024];
                    int i = 0;
                    int totallen = 0;
                    int nPercentage = 0;
                    // The loop runs while data arrives, plus one last pass at end of stream when
                    // getContentLength() returned -1. A content length of 0 ends the loop on the
                    // first read and takes the failure path.
                    while ((i = bis.read(data, 0, 1024)) > 0 || (i < 0 && nTotalLen < 0)) {
                        // Without a content length the end of the stream is the end of the file.
                        if (i < 0) {
                            // Setting nTotalLen to the bytes written makes the completion check
                            // below match, and i=0 writes nothing.
                            nTotalLen = totallen;
                            i = 0;
                        }
                        os.write(data, 0, i);
                        totallen += i;

                        // The percentage uses the byte count so far: 524288 of 2097152 bytes gives
                        // 25.0, shown as 25%. The double is compared with the last integer
                        // percentage, and an update is posted whenever they differ.
                        double dPercentage = totallen * 1.0 / (double)nTotalLen * 100.0;
                        if(dPercentage != nPercentage){
                            nPercentage = (int)dPercentage;
                            final int n = nPercentage;
                            GetActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((GlobalApplication)mApp).SetToast(mContext,String.format("下载进度:%d%%",n));
                                }
                            });
                        }
                        // Completion is detected when the byte count equals the content length. If
                        // the stream ends early, the loop exits and the download is reported as
                        // failed.
                        if(totallen == nTotalLen){
                            // On success everything is closed here and the method returns, so the
                            // cleanup after the loop runs only when the loop ends early or throws.
                            os.flush();
                            os.close();
                            bis.close();
                            connection.disconnect();
                            GetActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((GlobalApplication)mApp).UnSetToast();
                                    CommonUtil.Toast(mContext, "下载成功");
                                    // Only a download written to a plain file has a path to scan;
                                    // MediaStore rows skip this broadcast.
                                    if (mstrDownLoadFileName != null) {
                                        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        scannerIntent.setData(Uri.fromFile(new File(mstrDownLoadFileName)));
                                        mContext.sendBroadcast(scannerIntent);
                                        mstrDownLoadFileName = null;
                                    }
                                }
                            });
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The streams are closed and the partly written file or media entry is removed.
                try { os.close(); if (bis != null) bis.close(); } catch (Exception e) { e.printStackTrace(); }
                if (connection != null) connection.disconnect();
                // The path is checked first because it is set only when the DCIM file was opened;
                // otherwise the row recorded in mDownLoadUri is deleted.
                if (mstrDownLoadFileName != null) new File(mstrDownLoadFileName).delete();
                else if (mDownLoadUri != null) mContext.getContentResolver().delete(mDownLoadUri, null, null);
                mstrDownLoadFileName = null;
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GlobalApplication) mApp).UnSetToast();
                        CommonUtil.Toast(mContext, "下载失败");
                    }
                });
            }
        }).start();
    }

    /**
     * A player error only shows a toast; the view stays open.
     */
    @Override
    public void OnMediaPlayerError() {
        CommonUtil.Toast(mContext,"加载错误!");
    }

    @Override
    public void OnMediaPlayerComplete() {
    }

    /**
     * Applies broadcast notices after the base class has seen them. btype 9 stores the new shot
     * time in mItemInfo and rewrites the time row. btype 10 stores new GPS and location text and
     * rewrites the location row. btype 12 to 15 mark the groups for fetching again in
     * ViewDidAppear. Other types are ignored, and JSON that cannot be parsed is only printed.
     */
    @Override
    public void OnNotification(int iType,String strInfo){
        super.OnNotification(iType,strInfo);
        System.out.println("~~~~" + strInfo);
        try{
            JSONObject jsonInfo = new JSONObject(strInfo);
            switch (jsonInfo.optInt("btype"))
            {
                case 9:
                {
                    long lTime = jsonInfo.optLong("newtime");
                    // Writing back into mItemInfo means later taps pass the new time to
                    // ChangeTimeView and a download uses it as DATE_ADDED.
                    mItemInfo.put("paitime",lTime);
                    ((TextView)mScrollView.findViewWithTag(VIEWTAG_PAISHESHIJIAN)).setText(CommonUtil.SecToTime(lTime));
                }
                break;
                case 10:
                {
                    mItemInfo.put("weizhi",jsonInfo.optString("gps"));
                    mItemInfo.put("location",jsonInfo.optString("addr"));
                    ((TextView)mScrollView.findViewWithTag(VIEWTAG_PAISHEDIDIAN)).setText(mItemInfo.optString("location"));
                }
                break;
                case 12:
                case 13:
                case 14:
                case 15:
                {
                    mbReloadGroup = true;
                }
                break;
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
