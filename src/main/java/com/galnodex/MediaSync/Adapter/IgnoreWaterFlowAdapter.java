/*
 * Shows the photos and videos that PhotoManager lists as ignored in a three-column waterfall grid,
 * sizing each cell from the photo's own aspect ratio. Cell sizes are computed once per photo index
 * and cached, and that cache also tells binding whether an item is shown for the first time, which
 * decides whether it fades in. A multi-select mode overlays a selected or unselected mark on each
 * cell, tracking selection by adapter position. Click and long-click handlers come from the
 * caller, and each cell's view carries its position as a tag for them.
 */
package com.galnodex.MediaSync.Adapter;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.MediaSync.Util.Tools;
import com.galnodex.sdk.ViewInstance;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IgnoreWaterFlowAdapter extends RecyclerView.Adapter {

    public class WaterFlowViewHold extends RecyclerView.ViewHolder{
        RelativeLayout mRlMain;
        ImageView mImageView;
        ImageView mImageViewVideoTag;

        ImageView mImageSel;

        public WaterFlowViewHold(@NonNull View itemView) {
            super(itemView);
            mRlMain = (RelativeLayout)itemView.findViewById(R.id.rl_main);
            mImageView = (ImageView)itemView.findViewById(R.id.img_main);
            mImageViewVideoTag = (ImageView)itemView.findViewById(R.id.img_videotag);
            mImageSel = (ImageView)itemView.findViewById(R.id.img_sel);
        }
    }

    Context mContext;
    int miScreenWidth = 0;
    /**
     * Cell sizes keyed by the photo's item index, not by adapter position; a present key also
     * marks an item that has been bound before.
     */
    Map<Integer, Point> mHeightMap = new HashMap<>();

    public IgnoreWaterFlowAdapter(Context context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(parent.getContext());
        View view = mLayoutInflater.inflate(R.layout.adapter_waterflow, parent, false);
        return new WaterFlowViewHold(view);
    }

    boolean mbMultipleMode = false;
    /**
     * Keys are adapter positions of selected cells, and each maps to itself.
     */
    Map<Integer, Integer> mSelectMap = new HashMap<>();

    /**
     * Positions come out in HashMap iteration order, not sorted.
     */
    public List<Integer> AllSelectedItems() {
        List<Integer> list = new LinkedList<>();
        for (int iItem : mSelectMap.keySet()) {
            list.add(iItem);
        }

        return list;
    }

    public void EmptySelected() {
        mSelectMap.clear();
    }

    /**
     * Toggles one position; since each key maps to itself, get returns the same number and remove
     * drops that key.
     */
    public void ClickItem(int iIndex) {
        if (true == mSelectMap.containsKey(iIndex)) {
            mSelectMap.remove(mSelectMap.get(iIndex));
        } else {
            mSelectMap.put(iIndex, iIndex);
        }

        notifyDataSetChanged();
    }

    public boolean IsMultipleMode() {
        return mbMultipleMode;
    }

    boolean IsItemSelect(int iIndex) {
        if (true == mSelectMap.containsKey(iIndex)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WaterFlowViewHold itemViewHold = (WaterFlowViewHold)holder;

        ViewGroup.LayoutParams layoutParams = itemViewHold.mRlMain.getLayoutParams();
        PhotoManager.PhotoItem item = PhotoManager.GetInstance(mContext).GetIgnoreItemByPosition(position);

        // Must be read before GetItemSize, which stores the size and would make every item look
        // already bound.
        boolean bBinded = mHeightMap.containsKey(item.iItemIndex);

        Point point = GetItemSize(item.iItemIndex);
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        itemViewHold.mRlMain.setLayoutParams(layoutParams);

        // Already-seen items load without a cross-fade, while a first showing fades in over 300
        // ms; both show a random solid colour while loading.
        if (true == bBinded) {
            Glide.with(mContext)
                    .load(PhotoManager.GetInstance(mContext).GetItemUri(mContext, item.iItemIndex))
                    .apply(new RequestOptions())
                    .placeholder(new ColorDrawable(Tools.GetRandomColor()))
                    .into(itemViewHold.mImageView);
        } else {
            Glide.with(mContext)
                    .load(PhotoManager.GetInstance(mContext).GetItemUri(mContext, item.iItemIndex))
                    .apply(new RequestOptions())
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .placeholder(new ColorDrawable(Tools.GetRandomColor()))
                    .into(itemViewHold.mImageView);
        }

        // Lets the caller's click handlers recover the adapter position from the view.
        itemViewHold.itemView.setTag(position);

        // Any media type other than an image gets the video mark.
        if (item.iMediaType == PhotoManager.PHOTOITEM_IMAGE) {
            itemViewHold.mImageViewVideoTag.setVisibility(View.GONE);
        } else {
            itemViewHold.mImageViewVideoTag.setVisibility(View.VISIBLE);
        }

        if (true == mbMultipleMode) {
            itemViewHold.mImageSel.setVisibility(View.VISIBLE);

            // Selection is looked up by adapter position, matching the keys ClickItem stores.
            if (true == IsItemSelect(position)){
                itemViewHold.mImageSel.setBackgroundResource(R.drawable.picsel);
            } else {
                itemViewHold.mImageSel.setBackgroundResource(R.drawable.picunsel);
            }
        } else{
            itemViewHold.mImageSel.setVisibility(View.GONE);
        }

        itemViewHold.itemView.setOnClickListener(mOnClickListener);
        itemViewHold.itemView.setOnLongClickListener(mOnLongClickListener);
    }

    @Override
    public int getItemCount() {
        // The count comes from PhotoManager's ignored items, not from this adapter.
        return PhotoManager.GetInstance(mContext).GetIgnoreItemCount();
    }

    /**
     * Cell width is a third of the screen minus 6 px of gaps, and height keeps the photo's ratio.
     * With a 1080 px screen the integer division gives 1074 / 3 = 358, and a 4000x3000 photo gets
     * 358 x 268.
     */
    Point GetItemSize(int iPhotoIndex) {
        Point point = null;
        if (mHeightMap.containsKey(iPhotoIndex)) {
            return mHeightMap.get(iPhotoIndex);
        }

        PhotoManager.PhotoItem item = PhotoManager.GetInstance(mContext).GetItem(iPhotoIndex);
        // Screen width is read once from the main activity's display and reused for every later
        // cell.
        if (miScreenWidth == 0) {
            Point outSize = new Point();
            ViewInstance.GetInstance().GetMainActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
            miScreenWidth = outSize.x;
        }

        float width = (miScreenWidth - 6) / 3;
        float scaleWidth = width / (item.iWidth * 1.0f);
        int scaleHeight = (int)(item.iHeight * scaleWidth);
        point = new Point((int)(width), scaleHeight);
        mHeightMap.put(iPhotoIndex, point);
        return point;
    }

    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    public void SetItemClick(View.OnClickListener listener) {mOnClickListener = listener;}
    public void SetItemLongClick(View.OnLongClickListener listener) {mOnLongClickListener = listener;}

    /**
     * Drops only the cached size for that photo index, so the item's next bind computes a fresh
     * size and fades in again.
     */
    public void RemoveItem(int index) {
        mHeightMap.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Entering or leaving multi-select always discards the current selection.
     */
    public void SetMultipleMode(boolean bmultiple) {
        mbMultipleMode = bmultiple;
        mSelectMap.clear();
        notifyDataSetChanged();
    }
}
