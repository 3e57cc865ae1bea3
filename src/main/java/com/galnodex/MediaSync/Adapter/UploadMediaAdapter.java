/*
 * Shows the photo manager's items as a list of upload rows. Each row has a thumbnail, capture
 * time, file size, video duration and an upload status badge. The constructor takes a fixed list
 * of item copies from PhotoManager, and the full bind fills each row from that list. Per-position
 * upload state lives in a separate map that callers fill through SetItemInfo. UpdateStatus turns
 * that state into the badge on every full and payload bind, so a caller can change an entry and
 * notify that position to redraw the badge without reloading a thumbnail already shown there.
 */
package com.galnodex.MediaSync.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galnodex.MediaSync.Adapter.Module.MediaUploadItemInfo;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.MediaSync.Util.Tools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UploadMediaAdapter extends RecyclerView.Adapter {

    /**
     * Upload states read from MediaUploadItemInfo.iStatus; UpdateStatus draws WAIT as W, FAILED as
     * F, SUCCESS as S, PROGRESS as a percentage and NONE as empty text.
     */
    public static final int UPLOADSTATUS_NONE = 0;
    public static final int UPLOADSTATUS_FAILED = -1;
    public static final int UPLOADSTATUS_SUCCESS = 1;
    public static final int UPLOADSTATUS_WAIT = 2;
    public static final int UPLOADSTATUS_PROGRESS = 3;

    Context mContext;

    /**
     * Filled once in the constructor and never changed afterwards, so the row count is the
     * PhotoManager count at construction time.
     */
    List<PhotoManager.PhotoItem> mPhotoItemList = new LinkedList<>();
    /**
     * Upload state keyed by adapter position, not by iItemIndex; a position with no entry shows no
     * badge.
     */
    Map<Integer,MediaUploadItemInfo> mMediaUploadItemInfoMap = new HashMap<>();

    public UploadMediaAdapter(Context context){
        mContext = context;

        PhotoManager pm = PhotoManager.GetInstance(mContext);
        int iCount = pm.GetItemCount();
        // Each PhotoManager item is stored as its DeepCopy result in position order, so positions
        // here match PhotoManager positions as they were at this moment.
        for(int x=0;x<iCount;x++) {
            PhotoManager.PhotoItem pi = pm.GetItemByPosition(x);
            mPhotoItemList.add(pi.DeepCopy());
        }
    }


    public class UploadMediaViewHold extends RecyclerView.ViewHolder {

        ImageView mImageView;
        TextView  mUploadStatus;
        ImageView mImageViewVideoTag;
        TextView  mPaiSheTime;
        TextView  mWenJianDaXiao;
        TextView  mShiChang;

        public UploadMediaViewHold(View view) {
            super(view);
            mImageView = view.findViewById(R.id.img_pic);
            mImageViewVideoTag = view.findViewById(R.id.img_tag);
            mPaiSheTime        = view.findViewById(R.id.tv_time);
            mWenJianDaXiao     = view.findViewById(R.id.tv_size);
            mShiChang          = view.findViewById(R.id.tv_duration);
            mUploadStatus      = view.findViewById(R.id.tv_status);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.adapter_uploadmedia, viewGroup, false);
        return new UploadMediaViewHold(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // The base implementation hands over to the two-argument bind, which already refreshes the
        // status and leaves the image alone when the holder's tag still equals this position.
        super.onBindViewHolder(holder, position, payloads);
        UpdateStatus(position, (UploadMediaViewHold) holder);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        PhotoManager.PhotoItem  pi = mPhotoItemList.get(position);

        UploadMediaViewHold uploadMediaViewHold = (UploadMediaViewHold)holder;

        // Only reload image and texts when the holder is not already showing this position
        Object oImgTag = uploadMediaViewHold.mImageView.getTag();
        // The image view's tag records the position last loaded into this holder. A fresh holder
        // (null tag) or one recycled from another position reloads thumbnail and texts, for
        // example tag 5 reused for position 12. A rebind of the same position skips straight to
        // the status.
        if( oImgTag == null || (int)oImgTag != position ){
            if( oImgTag!= null )
                System.out.println(((int) oImgTag) + "~~~" + position);

            // The tag is set before the load, so a following bind of the same position is
            // recognised even while Glide is still loading.
            uploadMediaViewHold.mImageView.setTag( position );

            // Each load gets a random colour placeholder and a 300 ms cross-fade into the
            // thumbnail.
            Glide.with(mContext).load( PhotoManager.GetInstance(mContext).GetItemUri(mContext, pi.iItemIndex) )
                    .apply( new RequestOptions() )
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .placeholder(new ColorDrawable( Tools.GetRandomColor() ))
                    .into(uploadMediaViewHold.mImageView);

            // Only videos show the video tag and the duration line; the else branch hides both
            // because a recycled holder may still show them from a video row.
            if(pi.iMediaType == PhotoManager.PHOTOITEM_VIDEO) {
                uploadMediaViewHold.mImageViewVideoTag.setVisibility(View.VISIBLE);
                uploadMediaViewHold.mShiChang.setVisibility(View.VISIBLE);
                int iDuration = PhotoManager.GetInstance(mContext).GetDuration(pi.iItemIndex);
                String sTxt = String.format("%s%s", Language.Text("时长:"), CommonUtil.SecondToTime(iDuration));
                uploadMediaViewHold.mShiChang.setText(sTxt);
            }else {
                uploadMediaViewHold.mImageViewVideoTag.setVisibility(View.GONE);
                uploadMediaViewHold.mShiChang.setVisibility(View.GONE);
            }

            String sTxt = String.format("%s%s", Language.Text("拍摄时间:"),PhotoManager.GetInstance(mContext).GetCreateDate(pi.iItemIndex));
            uploadMediaViewHold.mPaiSheTime.setText(sTxt);

            sTxt = String.format("%s%s", Language.Text("大小:"), Tools.SizeToString( pi.iFileSize ));
            uploadMediaViewHold.mWenJianDaXiao.setText( sTxt );

        }

        // Status is refreshed on every bind, including when the reload is skipped, because upload
        // state changes independently of the image.
        UpdateStatus(position, uploadMediaViewHold);
    }

    /**
     * Sets the badge for a position from mMediaUploadItemInfoMap; with no entry the badge is
     * hidden and nothing else is changed.
     */
    void UpdateStatus(int iPosition, UploadMediaViewHold uploadMediaViewHold){

        MediaUploadItemInfo mi = mMediaUploadItemInfoMap.get( iPosition );
        if( mi == null ){
            uploadMediaViewHold.mUploadStatus.setVisibility(View.GONE);
            return;
        }

        uploadMediaViewHold.mUploadStatus.setVisibility(View.VISIBLE);
        switch (mi.iStatus){
            case UPLOADSTATUS_WAIT:
                uploadMediaViewHold.mUploadStatus.setText("W");
                uploadMediaViewHold.mUploadStatus.setTextColor(Color.parseColor("#CDB38B"));
                uploadMediaViewHold.mUploadStatus.setShadowLayer(0.8f, 0, 0.8f, Color.parseColor("#CDB5CD"));
            break;
            case UPLOADSTATUS_FAILED:
                uploadMediaViewHold.mUploadStatus.setText("F");
                uploadMediaViewHold.mUploadStatus.setTextColor(Color.parseColor("#EE4000"));
                uploadMediaViewHold.mUploadStatus.setShadowLayer(0.8f, 0, 0.8f, Color.parseColor("#EE9572"));
            break;
            case UPLOADSTATUS_SUCCESS:
                uploadMediaViewHold.mUploadStatus.setText("S");
                uploadMediaViewHold.mUploadStatus.setTextColor(Color.parseColor("#00B459"));
                uploadMediaViewHold.mUploadStatus.setShadowLayer(0.8f, 0, 0.8f, Color.parseColor("#6CA6CD"));
            break;
            case UPLOADSTATUS_PROGRESS:
                // For example, an iProgress of 42 prints as 42%.
                uploadMediaViewHold.mUploadStatus.setText( String.format("%d%%", mi.iProgress) );
                uploadMediaViewHold.mUploadStatus.setTextColor(Color.parseColor("#9C9C9C"));
                uploadMediaViewHold.mUploadStatus.setShadowLayer(0.8f, 0, 0.8f, Color.parseColor("#5C5C5C"));
            break;
            case UPLOADSTATUS_NONE:
                uploadMediaViewHold.mUploadStatus.setText("");
                // Shadow colour 0 is fully transparent, so together with the empty text the badge
                // shows nothing.
                uploadMediaViewHold.mUploadStatus.setShadowLayer(0.8f,1,1,0);
            break;
        }

    }


    @Override
    public int getItemCount() {
        return mPhotoItemList.size();
    }


    public PhotoManager.PhotoItem GetItem(int iPosition){
        return mPhotoItemList.get(iPosition);
    }

    /**
     * Returns null for a position that SetItemInfo never filled.
     */
    public MediaUploadItemInfo GetItemInfo(int iPosition){
        if ( mMediaUploadItemInfoMap.containsKey(iPosition) ) {
            return mMediaUploadItemInfoMap.get(iPosition);
        }
        return null;
    }

    /**
     * Replaces any earlier entry for the position. It does not notify the adapter, so the caller
     * must notify that position for the badge to change on screen.
     */
    public void SetItemInfo(int iPosition, MediaUploadItemInfo mi){
        if ( mMediaUploadItemInfoMap.containsKey(iPosition) ) {
            mMediaUploadItemInfoMap.remove(iPosition);
        }
        mMediaUploadItemInfoMap.put(iPosition, mi);
    }


}
