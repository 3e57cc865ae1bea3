/*
 * Lays out the photo manager's items as a three-column grid of thumbnails whose heights follow
 * each item's aspect ratio, with an optional multi-select mode. Items and the item count are read
 * from the PhotoManager singleton on every bind, and computed cell sizes are cached by item index
 * in mHeightMap. In multi-select mode the selection is kept in mSelectMap keyed by adapter
 * position, and ClickItem and SetMultipleMode redraw the whole list. Click listeners are stored by
 * SetItemClick and SetItemLongClick and attached to each item view at bind, where the view's tag
 * carries the position for them to read.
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

public class WaterFlowAdapter extends RecyclerView.Adapter {

    Context mContext;
    int miScreenWidth = 0;
    /**
     * Cell sizes keyed by PhotoManager item index; an entry also marks the item as loaded before,
     * which turns off the cross-fade.
     */
    Map<Integer, Point> mHeightMap = new HashMap<>();

    //多选模式
    boolean mbMultipleMode = false;
    /**
     * Selected adapter positions, each stored with the same value as its key.
     */
    Map<Integer, Integer> mSelectMap = new HashMap<>();
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;


    public WaterFlowAdapter(Context context) {
        mContext = context;
    }

    public class WaterFlowViewHold extends RecyclerView.ViewHolder {
        ImageView mImageView;
        ImageView mImageViewVideoTag;
        RelativeLayout mRlMain;
        ImageView mImageSel;

        public WaterFlowViewHold(View view) {
            super(view);
            mRlMain = view.findViewById(R.id.rl_main);
            mImageView = view.findViewById(R.id.img_main);
            mImageViewVideoTag = view.findViewById(R.id.img_videotag);
            mImageSel = view.findViewById(R.id.img_sel);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.adapter_waterflow, viewGroup, false);
        return new WaterFlowViewHold(view);
    }

    /**
     * Returns the selected positions in the map's iteration order, which is not sorted.
     */
    public List<Integer> AllSelectedItems(){
        List<Integer> listSelect = new LinkedList<>();
        for (int iItem : mSelectMap.keySet()){
            listSelect.add(iItem);
        }
        return listSelect;
    }

    /**
     * Clears the selection without notifying, so checkmarks on screen stay until the next redraw.
     */
    public void EmptySelected(){
        mSelectMap.clear();
    }

    /**
     * Toggles a position; since each value equals its key, removing by the stored value removes
     * that entry.
     */
    public void ClickItem(int iItem){
        if( mSelectMap.containsKey(iItem)){
            mSelectMap.remove( mSelectMap.get(iItem) );
        }else {
            mSelectMap.put(iItem, iItem);
        }
        notifyDataSetChanged();
    }

    public boolean IsMultipleMode(){
        return mbMultipleMode;
    }


    boolean IsItemSelect(int iItem){
        return mSelectMap.containsKey(iItem);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        WaterFlowViewHold relativeLayout = (WaterFlowViewHold)holder;

        ViewGroup.LayoutParams layoutParams = relativeLayout.mRlMain.getLayoutParams();
        PhotoManager.PhotoItem  pi = PhotoManager.GetInstance(mContext).GetItemByPosition(position);


        // The cache is checked before GetItemSize, which fills it, so bCache is false only on the
        // first bind of an item.
        boolean bCache = true;
        if(mHeightMap.containsKey(pi.iItemIndex) == false) {
            bCache = false;
        }
        Point point = GetItemSize(pi.iItemIndex);
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        relativeLayout.mRlMain.setLayoutParams(layoutParams);
        // Cross-fade only on the first load of an item
        if( bCache )
            Glide.with(mContext).load( PhotoManager.GetInstance(mContext).GetItemUri(mContext, pi.iItemIndex) )
                    .apply( new RequestOptions() )
                    .placeholder(new ColorDrawable( Tools.GetRandomColor() ))
                    .into(relativeLayout.mImageView);
        else Glide.with(mContext).load( PhotoManager.GetInstance(mContext).GetItemUri(mContext, pi.iItemIndex) )
                .apply( new RequestOptions() )
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .placeholder(new ColorDrawable( Tools.GetRandomColor() ))
                .into(relativeLayout.mImageView);
        // The click listeners read the position back from this tag.
        relativeLayout.itemView.setTag( position );

        if(pi.iMediaType == PhotoManager.PHOTOITEM_IMAGE)
            relativeLayout.mImageViewVideoTag.setVisibility(View.GONE);
        else
            relativeLayout.mImageViewVideoTag.setVisibility(View.VISIBLE);

        // The selection icon is shown only in multi-select mode and is checked against the adapter
        // position, not the item index.
        if( mbMultipleMode){
            relativeLayout.mImageSel.setVisibility(View.VISIBLE);
            if( IsItemSelect(position) )
               relativeLayout.mImageSel.setBackgroundResource( R.drawable.picsel );
            else relativeLayout.mImageSel.setBackgroundResource( R.drawable.picunsel );
        }else    relativeLayout.mImageSel.setVisibility(View.GONE);
        // Listeners are attached at bind time, so listeners set later reach only views bound
        // afterwards.
        relativeLayout.itemView.setOnClickListener(mOnClickListener);
        relativeLayout.itemView.setOnLongClickListener(mOnLongClickListener);
    }

    @Override
    public int getItemCount() {
        // Read live from PhotoManager, so the count follows its current contents.
        return PhotoManager.GetInstance(mContext).GetItemCount();
    }

    // Three columns wide, height scaled to keep the item's aspect ratio
    Point GetItemSize(int iItemIdx){
        if ( mHeightMap.containsKey(iItemIdx) ) {
            return mHeightMap.get( iItemIdx );
        }

        PhotoManager.PhotoItem pi = PhotoManager.GetInstance(mContext).GetItem( iItemIdx );
        float fNewWidth = 0;
        float fNewHeight = 0;
        // Screen width is read once from the main activity's window and reused for all later
        // items.
        if(miScreenWidth == 0) {
            Point screenPoint = new Point();
            ViewInstance.GetInstance().GetMainActivity().getWindowManager().getDefaultDisplay().getSize( screenPoint );
            miScreenWidth = screenPoint.x;
        }
        // Three columns with two 3 px gaps, using integer division. A 1080 px screen gives
        // (1080-6)/3 = 358, and a 4000x3000 item then scales by 358/4000 to a height of 268.
        fNewWidth = (miScreenWidth - 3*2)/3;
        float scale = fNewWidth*1.0f / pi.iWidth;
        fNewHeight = scale * pi.iHeight;

        Point pt = new Point( (int)fNewWidth, (int)fNewHeight );
        mHeightMap.put(iItemIdx, pt);

        return pt;
    }

    public void SetItemClick(View.OnClickListener listener) {
        this.mOnClickListener = listener;
    }

    public void SetItemLongClick(View.OnLongClickListener listener) {
        this.mOnLongClickListener = listener;
    }

    /**
     * Drops only the cached size for that item index and redraws; the items themselves come from
     * PhotoManager.
     */
    public void RemoveItem(int iItemIdx){
        mHeightMap.remove( iItemIdx );
        this.notifyDataSetChanged();
    }

    /**
     * Switching mode in either direction clears the selection and redraws every cell.
     */
    public void SetMultipleMode(boolean bMode){
        mbMultipleMode = bMode;
        mSelectMap.clear();
        notifyDataSetChanged();
    }

}
