/*
 * Shows local media from PhotoManager in a three-column grid, but only after write access to
 * external storage is granted. Tapping an item opens a player; a long press starts multi-select.
 * After confirmation, the selected items move to the ignore list with one ADDIGNORE broadcast per
 * item. The ignore-list button opens LocalIgnoreMediaView, and the header's right button opens
 * UpLoadMediaView. ViewDidAppear, SetSelMode, CheckEmpty and OnNotification all keep the header
 * button, the empty image and the ignore-list button consistent with the item counts and the
 * selection mode. mWaterFlowAdapter stays null until permission is granted.
 */
package com.galnodex.MediaSync.UI.View;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.galnodex.MediaSync.Adapter.WaterFlowAdapter;
import com.galnodex.MediaSync.Custom.AlertDialog;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class LocalMediaView extends BaseView {
    /**
     * Stays null if the permission is denied. ViewDidAppear, OnKeyDown and CheckEmpty check for
     * null before use.
     */
    WaterFlowAdapter mWaterFlowAdapter;
    public LocalMediaView(Context context) {
        super(context);
    }

    public LocalMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocalMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        EnableSwipe(true);
        SetBodyView(R.layout.view_localmedia, Language.Text("本地媒体"), false, true);
        // The upload icon is set only if items exist at Init. After that, OnNotification,
        // SetSelMode and CheckEmpty decide whether it is shown.
        if (PhotoManager.GetInstance(mContext).GetItemCount() > 0) {
            ((HeadView) GetHeadView()).SetRightImg(mContext, R.drawable.upload);
        }

        // 申请访问本地存储卡权限，成功后初始化加载
        RequestPermission(1,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new BaseView.RequestPermissionsCallBack() {
                    @Override
                    public void OnResultPermissions(String[] strPermissions, int[] iResults) {
                        // Only the first permission is checked, because exactly one is requested.
                        // If the request is denied, the adapter stays null and no grid is shown.
                        if (strPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            if (iResults[0] == PackageManager.PERMISSION_GRANTED) {
                                InitWateFlower();
                            }
                        }
                    }

                });
        // Starts hidden, and ViewDidAppear shows it only when the ignore list has items.
        findViewById(R.id.img_unsubmit).setVisibility(GONE);
        findViewById(R.id.img_unsubmit).setOnClickListener(GetActivity());
        return this;
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();
        CheckEmpty();
        // The ignore-list button needs a non-empty ignore list and no active multi-select. A null
        // adapter counts as not being in multi-select.
        if (PhotoManager.GetInstance(mContext).GetIgnoreItemCount() > 0) {
            if (mWaterFlowAdapter == null || !mWaterFlowAdapter.IsMultipleMode()) {
                findViewById(R.id.img_unsubmit).setVisibility(VISIBLE);
            }
        } else {
            findViewById(R.id.img_unsubmit).setVisibility(GONE);
        }
    }

    @Override
    public void OnDestroy() {
        super.OnDestroy();

    }

    void InitWateFlower() {
        RecyclerView lrvMain = (RecyclerView) findViewById(R.id.rcv_main);
        StaggeredGridLayoutManager staggeredGridLayoutManager =
                new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        //设置布局管理器
        lrvMain.setLayoutManager(staggeredGridLayoutManager);
        mWaterFlowAdapter = new WaterFlowAdapter(mContext);
        mWaterFlowAdapter.SetItemClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the position used to look up the item in PhotoManager's main list.
                int position = (int) view.getTag();
                if (mWaterFlowAdapter.IsMultipleMode()) {
                    mWaterFlowAdapter.ClickItem(position);
                } else {
                    PhotoManager.PhotoItem item = PhotoManager.GetInstance(mContext).GetItemByPosition(position);
                    // The "itemindex" extra must be in the intent before MediaPlayerLocalView.Init
                    // runs, because the player reads its item from there.
                    GetActivity().getIntent().putExtra("itemindex", item.iItemIndex);
                    AddView((new MediaPlayerLocalView(mContext)).Init(mContext));
                }

            }
        });
        mWaterFlowAdapter.SetItemLongClick(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = (int) view.getTag();

                // A long press enters multi-select and selects the pressed item in one step.
                SetSelMode(true);
                mWaterFlowAdapter.ClickItem(position);

                return true;
            }
        });
        lrvMain.setAdapter(mWaterFlowAdapter);
        findViewById(R.id.img_cancelmode).setOnClickListener(GetActivity());
        findViewById(R.id.img_remove).setOnClickListener(GetActivity());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.img_cancelmode:
            {
                System.out.println("R.id.img_cancelmode");
                SetSelMode(false);
            }
            break;
            case R.id.img_remove: {
                AlertDialog alarmDialog = new AlertDialog(mContext, R.style.alertdialog);
                alarmDialog.SetTitle(Language.Text("提示"));
                alarmDialog.SetContent(Language.Text("这些资源将不被提交,请确认!"));
                alarmDialog.SetListener(new AlertDialog.AlertDialogListener() {
                    @Override
                    public void OnRightBtnClick() {
                        // Every selected position is resolved to an item before any item moves.
                        // Later lookups therefore still use the positions as they were when the
                        // items were selected.
                        List<Integer> list = mWaterFlowAdapter.AllSelectedItems();
                        List listItems = new LinkedList<PhotoManager.PhotoItem>();
                        for (int i = 0; i < list.size(); i++) {
                            PhotoManager.PhotoItem item = PhotoManager.GetInstance(mContext).GetItemByPosition(list.get(i));
                            listItems.add(item);
                        }
                        for (int i = 0; i < listItems.size(); ++i) {

                            PhotoManager.PhotoItem item = (PhotoManager.PhotoItem) listItems.get(i);

                            // 加入忽略列表
                            PhotoManager.GetInstance(mContext).AddIgnoreItem(item);

                            // 发送广播，删除状态
                            String strJson = String.format("{\"btype\":\"%d\",\"itemindex\":\"%d\",\"name\":%s,\"type\":\"%d\"}",
                                    MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAADDIGNORE, item.iItemIndex, JSONObject.quote(item.strName), item.iMediaType);

                            // The name is JSON-quoted, and itemindex and type are quoted numbers
                            // that the receivers read back with optInt.
                            SendBroadCast(NOTIFY_NOTICE, strJson);
                        }
                        mWaterFlowAdapter.EmptySelected();
                        // When the main list is empty, multi-select ends, the empty image shows
                        // and the header's right text is cleared. SetSelMode then keeps the right
                        // button hidden because the count is zero.
                        if (PhotoManager.GetInstance(mContext).GetItemCount() == 0) {
                            SetSelMode(false);
                            findViewById(R.id.img_nodate).setVisibility(View.VISIBLE);
                            ((HeadView) GetHeadView()).SetRightText("");
                        }

                    }

                    @Override
                    public void OnLeftBtnClick() {

                    }
                });
                alarmDialog.show();

            }
            break;
            // Opens the ignore list, where items can be returned to this list.
            case R.id.img_unsubmit: {
                // 打开忽略列表
                AddView((new LocalIgnoreMediaView(mContext)).Init(mContext));
            }
            break;
            // The header's right button carries the upload icon and opens the upload view.
            case R.id.rl_headright: {// 提交
                AddView((new UpLoadMediaView(mContext)).Init(mContext));
            }
            break;
        }
    }

    @Override
    public void OnNotification(int iNoticeID, String strJson) {
        super.OnNotification(iNoticeID, strJson);
        System.out.println("~~~~" + strJson);
        try {
            JSONObject obj = new JSONObject(strJson);
            int btype = obj.optInt("btype");
            switch (btype) {
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAADDIGNORE:// 添加
                {
                    // The item has moved to the ignore list, so it is dropped by item index. The
                    // header then shows the upload icon if items remain, or clears the right text
                    // if the count is zero.
                    mWaterFlowAdapter.RemoveItem(obj.optInt("itemindex"));
                    if (mWaterFlowAdapter.getItemCount() == 0) {
                        ((HeadView) GetHeadView()).SetRightText("");
                    } else {
                        ((HeadView) GetHeadView()).SetRightImg(mContext, R.drawable.upload);
                    }
                }
                break;
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAREMOVEIGNORE:// 删除
                {
                    // An item has come back from the ignore list, so the whole grid is refreshed
                    // before the header is updated the same way as for an add.
                    mWaterFlowAdapter.notifyDataSetChanged();
                    if (mWaterFlowAdapter.getItemCount() == 0) {
                        ((HeadView) GetHeadView()).SetRightText("");
                    } else {
                        ((HeadView) GetHeadView()).SetRightImg(mContext, R.drawable.upload);
                    }

                }
                break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 多选模式下按返回键退出多选
    @Override
    public boolean OnKeyDown(int keyCode, KeyEvent event) {
        super.OnKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back can arrive before permission is granted, so a null adapter means there is no
            // multi-select to leave.
            if (mWaterFlowAdapter != null && mWaterFlowAdapter.IsMultipleMode()) {
                SetSelMode(false);

                return true;
            }

        }
        return false;
    }

    void SetSelMode(boolean bstart) {
        if (bstart) {
            mWaterFlowAdapter.SetMultipleMode(true);
            findViewById(R.id.rl_selbuttom).setVisibility(View.VISIBLE);
            // The ignore-list button is hidden for the whole of multi-select, and on exit it
            // returns only if the ignore list is non-empty.
            findViewById(R.id.img_unsubmit).setVisibility(View.GONE);
        } else {
            mWaterFlowAdapter.SetMultipleMode(false);
            findViewById(R.id.rl_selbuttom).setVisibility(View.GONE);
            if (PhotoManager.GetInstance(mContext).GetIgnoreItemCount() > 0) {
                findViewById(R.id.img_unsubmit).setVisibility(VISIBLE);
            } else {
                findViewById(R.id.img_unsubmit).setVisibility(View.GONE);
            }

        }
        // The header's right button is hidden during multi-select. On exit it stays hidden only
        // when the main list is empty, for example after every item was moved to the ignore list.
        if (bstart) {
            ((HeadView) GetHeadView()).HideRight(bstart);
        } else {
            if (PhotoManager.GetInstance(mContext).GetItemCount() == 0) {
                ((HeadView) GetHeadView()).HideRight(true);
            } else {
                ((HeadView) GetHeadView()).HideRight(false);
            }
        }
    }
    /**
     * Header button and empty image for the current item count. Without the adapter (no permission
     * yet) there is no multi-select.
     */
    void CheckEmpty()
    {

        if (PhotoManager.GetInstance(mContext).GetItemCount() == 0) {
            ((HeadView) GetHeadView()).HideRight(true);
            findViewById(R.id.img_nodate).setVisibility(VISIBLE);
        } else {
            // Even with items present, the header's right button stays hidden during multi-select,
            // matching SetSelMode.
            if (mWaterFlowAdapter != null && mWaterFlowAdapter.IsMultipleMode()) {
                ((HeadView) GetHeadView()).HideRight(true);
            } else {
                ((HeadView) GetHeadView()).HideRight(false);
            }
            findViewById(R.id.img_nodate).setVisibility(View.GONE);
        }
    }

}
