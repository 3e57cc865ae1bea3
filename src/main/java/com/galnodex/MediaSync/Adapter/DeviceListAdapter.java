/*
 * Keeps an ordered list of discovered devices and shows each one as a card in a RecyclerView, with
 * the device's name, last update time, media count and IP drawn over a blurred picture fetched
 * from the device's web port. Entries are identified by device ID when added or updated, and by IP
 * when removed, and the mutating calls redraw the list. Binding stores each card's position as a
 * tag on its layout. Both the click listener and the asynchronous image callbacks read that tag
 * back to map a view to its entry. GetDeviceInfo turns the list into a JSON array, and
 * SetLicenceUrl resolves a licence page for a single item.
 */
package com.galnodex.MediaSync.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galnodex.MediaSync.Adapter.Module.DeviceItem;
import com.galnodex.MediaSync.Custom.RoundBGRelativeLayout;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Tools;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.ViewInstance;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class DeviceListAdapter extends RecyclerView.Adapter {

    /**
     * Relative page written into an item whenever a licence URL cannot be confirmed.
     */
    private static final String LINCENCE_URL_DEFAULT = "./custom/index.html";
    /**
     * Entries in display order; adapter positions index straight into this list, and strDeviceID
     * is the key that add and update calls match on.
     */
    List<DeviceItem> mDeviceItemList = new LinkedList<>();
    Context mContext;

    public interface DeviceItemClickListener {
        /**
         * Receives the position that was stored in the card's tag at its last bind.
         */
        void OnItemClick(int iIndex);
    }

    DeviceItemClickListener mDeviceItemClickListener = null;

    public DeviceListAdapter(Context context) {
        mContext = context;
    }

    public void SetOnItemClickListener(DeviceItemClickListener listener) {
        mDeviceItemClickListener = listener;
    }

    /**
     * Clears without notifying, so the view keeps its old rows until a later notify call redraws
     * it.
     */
    public synchronized void Empty() {
        mDeviceItemList.clear();
    }

    /**
     * Removes only the first entry whose IP equals the argument, and notifies even when nothing
     * matched.
     */
    public void RemoveItemFormIpAddr(String strIpAddr) {
        for (int i = 0; i < mDeviceItemList.size(); i++) {
            if (true == mDeviceItemList.get(i).strIpAddr.equals(strIpAddr)) {
                mDeviceItemList.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Blocks the calling thread on a HEAD request that may wait up to 5000 ms to connect; an empty
     * URL, a status other than 200, or any exception (bad URL, network error) stores the default
     * page instead.
     */
    public void SetLicenceUrl(DeviceItem item) {
        try {
            String licence_url = MediaSyncNetworkFactory.GetLicenceUrl(item.strLicence);

            // An empty string from the factory means the licence has no page of its own.
            if (0 == licence_url.length()) {
                item.strLicenceUrl =  LINCENCE_URL_DEFAULT;
            } else {
                URL url = new URL(licence_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                // HEAD confirms the page exists without downloading its body.
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();
                if (200 != responseCode) {
                    item.strLicenceUrl =  LINCENCE_URL_DEFAULT;
                } else {
                    item.strLicenceUrl =  licence_url;
                }
            }
        } catch (Exception e) {
            item.strLicenceUrl =  LINCENCE_URL_DEFAULT;
        }
    }

    /**
     * A known ID is replaced at its old index so its card keeps its place, e.g. [A, B, C] plus a
     * new B gives [A, B', C]; an unknown ID is appended at the end.
     */
    public synchronized void AddItem(DeviceItem item) {
        int iReplaceIndex = -1;
        for (int i = 0; i < mDeviceItemList.size(); i++) {
            DeviceItem listItem = mDeviceItemList.get(i);
            if (true == listItem.strDeviceID.equals(item.strDeviceID)) {
                iReplaceIndex = i;
                break;
            }
        }

        if (-1 == iReplaceIndex) {
            mDeviceItemList.add(item);
        } else {
            mDeviceItemList.remove(iReplaceIndex);
            mDeviceItemList.add(iReplaceIndex, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Ports are written as quoted strings, and an empty list yields "[]".
     */
    public synchronized String GetDeviceInfo() {
        String strInfo = "[";
        for (int i = 0; i < mDeviceItemList.size(); i++) {
            DeviceItem item = mDeviceItemList.get(i);
            // A length of 1 means only "[" has been written, so the first object gets no leading
            // comma; two devices give [{...},{...}].
            if (1 == strInfo.length()) {
                strInfo += String.format("{\"ip\":\"%s\",\"fport\":\"%d\",\"wport\":\"%d\"}", item.strIpAddr, item.iFilePort, item.iWebPort);
            } else {
                strInfo += ",";
                strInfo += String.format("{\"ip\":\"%s\",\"fport\":\"%d\",\"wport\":\"%d\"}", item.strIpAddr, item.iFilePort, item.iWebPort);
            }
        }
        strInfo += "]";

        return strInfo;
    }

    public synchronized DeviceItem GetItem(int iPos) {
        return mDeviceItemList.get(iPos);
    }

    /**
     * Changes the name and blur level of the first entry with this ID and redraws; an unknown ID
     * leaves both the list and the view untouched.
     */
    public synchronized void UpdateItem(String strdeviceid, String strDeviceName, int iBlueNum) {
        for (int i = 0; i < mDeviceItemList.size(); i++) {
            DeviceItem item = mDeviceItemList.get(i);
            if (true == item.strDeviceID.equals(strdeviceid)) {
                item.strDeviceName = strDeviceName;
                item.iBlueNum = iBlueNum;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Sets only the login flag of the matching entry and calls no notify, so this call alone does
     * not redraw the card.
     */
    public synchronized void UpdateItemLogin(String strdeviceid,boolean bLogin) {
        for (int i = 0; i < mDeviceItemList.size(); i++) {
            DeviceItem item = mDeviceItemList.get(i);
            if (true == item.strDeviceID.equals(strdeviceid)) {
                item.bLogin = bLogin;
                break;
            }
        }
    }

    /**
     * Opaque drawables get RGB_565, which has no alpha, and all others get ARGB_8888.
     * Bitmap.createBitmap throws for a zero or negative size, as with drawables that report -1 for
     * lack of an intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();   //取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;  //取drawable的颜色格式
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);     //建立对应bitmap
        Canvas canvas = new Canvas(bitmap);         //建立对应bitmap的画布
        // Without bounds the drawable would not know what area of the canvas to fill.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);      //把drawable内容画到画布中
        return bitmap;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(parent.getContext());
        View view = mLayoutInflater.inflate(R.layout.adapter_devicelist, parent, false);
        return new DeviceListAdapter.DeviceInfoViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        DeviceItem item = mDeviceItemList.get(position);

        DeviceInfoViewHold deviceInfoViewHold = (DeviceInfoViewHold)holder;

        // This tag is what the click listener reports and what the image callbacks compare against
        // to detect a recycled holder.
        deviceInfoViewHold.mRelativeLayout.setTag(position);

        ViewGroup.LayoutParams layoutParams = deviceInfoViewHold.mRelativeLayout.getLayoutParams();
        // The card takes the screen width minus 10 dp on each side, and its height is width /
        // 1.64; e.g. 1080 px at density 3 gives 1080 - 60 = 1020 wide and 621 high.
        int iMainViewWidth = Tools.GetScreenInfo(deviceInfoViewHold.mRelativeLayout.getRootView()).x - (Tools.Dp2Px(mContext,10) * 2);
        int iMainViewHeight = (int)(iMainViewWidth / 1.64);
        layoutParams.height = iMainViewHeight;
        deviceInfoViewHold.mRelativeLayout.setLayoutParams(layoutParams);

        // Falls back to the device ID when the device has no name.
        deviceInfoViewHold.mDeviceName.setText(item.strDeviceName.length() == 0 ? item.strDeviceID : item.strDeviceName);
        deviceInfoViewHold.mLastUpdateTime.setText(Tools.SecToTime(item.iLastUpdateTime));
        deviceInfoViewHold.mMediaCount.setText(""+item.iMediaCount);
        deviceInfoViewHold.mIpAddr.setText("("+item.strIpAddr+")");

        MultiTransformation multi = null;
        // Blur radius scales iBlueNum from 0..255 onto 0..70, e.g. 128 gives 35. The radius is at
        // least 1, the smallest that blurs.
        if (0 == item.iBlueNum) {
            multi = new MultiTransformation(new BlurTransformation(1), new CenterCrop());
        } else {
            multi = new MultiTransformation(
                    new BlurTransformation(Math.max(1, (int)(((double)item.iBlueNum/255)*70))), new CenterCrop());
        }

        RequestOptions options = new RequestOptions();
        options = RequestOptions.bitmapTransform(multi);

        if (null != item.strPic && 0 != item.strPic.length()) {
            // The thumbnail path from CommonUtil.GetThumbPic is served over plain HTTP by the
            // device itself, on its web port.
            String strImageUrl = String.format("http://%s:%d/%s", item.strIpAddr, item.iWebPort, CommonUtil.GetThumbPic(item.strPic));
            // submit() loads into no view; the result reaches the card only through the listener,
            // which hands it to the layout's background setter.
            Glide.with(mContext)
                    .load(strImageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            // Glide listener callbacks can arrive off the main thread, so the
                            // background is set through the main activity's UI thread. A holder
                            // rebound to another position by then is left to its own request.
                            ViewInstance.GetInstance().GetMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ((int) deviceInfoViewHold.mRelativeLayout.getTag() != position) return;
                                    deviceInfoViewHold.mRelativeLayout.setBGBitmap(Tools.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.background)));
                                }
                            });

                            // Returning false lets Glide go on with its own failure handling
                            // instead of treating the event as consumed.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                            ViewInstance.GetInstance().GetMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ((int) deviceInfoViewHold.mRelativeLayout.getTag() != position) return;
                                    deviceInfoViewHold.mRelativeLayout.setBGBitmap(Tools.DrawableToBitmap(resource));
                                }
                            });

                            return false;
                        }
                    })
                    .apply(options)
                    .submit();
        } else {
            // With no picture, the default background is set at once, replacing anything a
            // recycled holder still showed.
            deviceInfoViewHold.mRelativeLayout.setBGBitmap(Tools.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.background)));
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceItemList.size();
    }

    public class DeviceInfoViewHold extends RecyclerView.ViewHolder {
        RoundBGRelativeLayout mRelativeLayout;
        TextView mDeviceName;
        TextView mLastUpdateTime;
        TextView mMediaCount;
        TextView mIpAddr;

        public DeviceInfoViewHold(View itemView) {
            super(itemView);

            // The listener reads the layout's tag only when clicked, by which time the fields
            // below are assigned and a bind has set the tag.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mDeviceItemClickListener) {
                        mDeviceItemClickListener.OnItemClick((int)mRelativeLayout.getTag());
                    }
                }
            });

            mRelativeLayout = (RoundBGRelativeLayout)itemView.findViewById(R.id.rl_recentpic);
            mDeviceName = (TextView)itemView.findViewById(R.id.tv_devicename);
            mLastUpdateTime = (TextView)itemView.findViewById(R.id.tv_updatetime);
            mMediaCount = (TextView)itemView.findViewById(R.id.tv_mediacount);
            mIpAddr = (TextView)itemView.findViewById(R.id.tv_ipaddr);
        }
    }
}
