/*
 * Shows PhotoManager's items by position in a grid, loading each through Glide with a 300 ms
 * cross-fade over a random colour, and marks only video items with a tag icon.
 */
package com.galnodex.MediaSync.Adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.MediaSync.Util.Tools;

public class SharedViewAdapter extends RecyclerView.Adapter {

    public class SharedViewHold extends RecyclerView.ViewHolder{
        ImageView mImageView;
        ImageView mImageViewTag;

        public SharedViewHold(@NonNull View itemView) {
            super(itemView);
            mImageView = (ImageView)itemView.findViewById(R.id.img_main);
            mImageViewTag = (ImageView)itemView.findViewById(R.id.img_tag);
        }
    }

    Context mContext;

    public SharedViewAdapter(Context context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(parent.getContext());
        View view = mLayoutInflater.inflate(R.layout.adapter_sharedview, parent, false);
        return new SharedViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Positions map to photo entries through PhotoManager, and the image URI comes from the
        // entry's item index.
        PhotoManager.PhotoItem item = PhotoManager.GetInstance(mContext).GetItemByPosition(position);
        Glide.with(mContext)
                .load(PhotoManager.GetInstance(mContext).GetItemUri(mContext, item.iItemIndex))
                .apply(new RequestOptions())
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .placeholder(new ColorDrawable(Tools.GetRandomColor()))
                .into(((SharedViewHold)holder).mImageView);

        // Only PHOTOITEM_VIDEO shows the tag; every other media type hides it, which also resets a
        // recycled holder.
        if (item.iMediaType == PhotoManager.PHOTOITEM_VIDEO) {
            ((SharedViewHold)holder).mImageViewTag.setVisibility(View.VISIBLE);
        } else {
            ((SharedViewHold)holder).mImageViewTag.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The item count is read from PhotoManager on each call, so this adapter keeps no list of
        // its own.
        return PhotoManager.GetInstance(mContext).GetItemCount();
    }
}
