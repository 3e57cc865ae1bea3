/*
 * Shows the items in PhotoManager's ignore list in a three-column staggered grid. A plain tap
 * opens the item in a local media player. A long press switches the adapter into multi-select and
 * shows a bottom bar. After the user confirms, the remove button takes the selected items out of
 * the ignore list and broadcasts one REMOVEIGNORE notice per item. OnNotification keeps the grid
 * in step with add and remove notices, and the back key leaves multi-select before anything else
 * handles it.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.galnodex.MediaSync.Adapter.IgnoreWaterFlowAdapter;
import com.galnodex.MediaSync.Custom.AlertDialog;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class LocalIgnoreMediaView extends BaseView {
    /**
     * Created in InitWateFlower during Init. The click, long-press, notification and back-key code
     * all use it without a null check.
     */
    IgnoreWaterFlowAdapter mIgnoreWaterFlowAdapter;
    public LocalIgnoreMediaView(Context context) {
        super(context);
    }

    public LocalIgnoreMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalIgnoreMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocalIgnoreMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        EnableSwipe(true);
        SetBodyView(R.layout.view_localignoremedia, Language.Text("忽略列表"), false, true);
        InitWateFlower();
        return this;
    }
    @Override
    public void ViewDidAppear(){
        super.ViewDidAppear();
        // Checked on every appearance, because the local media view can add items to the ignore
        // list while this view is not shown.
        if (PhotoManager.GetInstance(mContext).GetIgnoreItemCount()==0)
        {
            findViewById(R.id.img_nodate).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.img_nodate).setVisibility(View.GONE);
        }
    }

    @Override
    public void OnDestroy() {
        super.OnDestroy();
    }
    void InitWateFlower() {
        RecyclerView lrvMain = (RecyclerView) findViewById(R.id.rcv_main);
        // Three columns laid out vertically.
        StaggeredGridLayoutManager staggeredGridLayoutManager =
                new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        //设置布局管理器
        lrvMain.setLayoutManager(staggeredGridLayoutManager);

        mIgnoreWaterFlowAdapter = new IgnoreWaterFlowAdapter(mContext);
        mIgnoreWaterFlowAdapter.SetItemClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each item view's tag holds its position, which is used to index the ignore list.
                int position = (int) view.getTag();
                if (mIgnoreWaterFlowAdapter.IsMultipleMode()) {
                    mIgnoreWaterFlowAdapter.ClickItem(position);
                } else {
                    PhotoManager.PhotoItem item = PhotoManager.GetInstance(mContext).GetIgnoreItemByPosition(position);
                    // The player finds its item through the activity intent's "itemindex" extra,
                    // so the extra must be set before the player's Init runs.
                    GetActivity().getIntent().putExtra("itemindex", item.iItemIndex);

                    AddView((new MediaPlayerLocalView(mContext)).Init(mContext));
                }

            }
        });
        mIgnoreWaterFlowAdapter.SetItemLongClick(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = (int) view.getTag();

                // A long press enters multi-select and selects the pressed item in a single step.
                SetSelMode(true);
                mIgnoreWaterFlowAdapter.ClickItem(position);

                return true;
            }
        });
        lrvMain.setAdapter(mIgnoreWaterFlowAdapter);
        // The activity is registered as the click listener, and this view's onClick handles both
        // ids.
        findViewById(R.id.img_cancelmode).setOnClickListener(GetActivity());
        findViewById(R.id.img_remove).setOnClickListener(GetActivity());
    }
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.img_cancelmode: {
                System.out.println("R.id.img_cancelmode");
                SetSelMode(false);
            }
            break;
            case R.id.img_remove: {
                AlertDialog alarmDialog = new AlertDialog(mContext, R.style.alertdialog);
                alarmDialog.SetTitle(Language.Text("提示"));
                alarmDialog.SetContent(Language.Text("选中项将添加到上传列表,请确认!"));
                alarmDialog.SetListener(new AlertDialog.AlertDialogListener() {
                    @Override
                    public void OnRightBtnClick() {

                        // All selected positions are turned into items before any removal. Every
                        // lookup therefore uses the list as it was when the items were selected.
                        List<Integer> list = mIgnoreWaterFlowAdapter.AllSelectedItems();
                        List listItems = new LinkedList<PhotoManager.PhotoItem>();
                        for (int i = 0; i < list.size(); i++) {
                            PhotoManager.PhotoItem item = PhotoManager.GetInstance(mContext).GetIgnoreItemByPosition(list.get(i));
                            listItems.add(item);
                        }
                        for (int i = 0; i < listItems.size(); ++i) {

                            PhotoManager.PhotoItem item = (PhotoManager.PhotoItem) listItems.get(i);

                            // 移出忽略列表
                            PhotoManager.GetInstance(mContext).RemoveIgnoreItem(item);

                            // 发送广播，删除状态
                            String strJson = String.format("{\"btype\":\"%d\",\"itemindex\":\"%d\",\"name\":%s,\"type\":\"%d\"}",
                                    MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAREMOVEIGNORE, item.iItemIndex, JSONObject.quote(item.strName), item.iMediaType);

                            // One broadcast is sent per item, with REMOVEIGNORE as the btype that
                            // OnNotification below handles.
                            SendBroadCast(NOTIFY_NOTICE, strJson);
                        }

                        // Clears the selection so the next round starts empty.
                        mIgnoreWaterFlowAdapter.EmptySelected();

                        // Once the ignore list is empty, multi-select ends and the empty image
                        // replaces the grid.
                        if (PhotoManager.GetInstance(mContext).GetIgnoreItemCount() == 0) {
                            SetSelMode(false);
                            findViewById(R.id.img_nodate).setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void OnLeftBtnClick() {

                    }
                });
                alarmDialog.show();
            }
            break;

        }
    }

    @Override
    public void OnNotification(int iNoticeID, String strJson) {
        super.OnNotification(iNoticeID, strJson);
        System.out.println("~~~~" + strJson);
        try {
            // Malformed JSON falls through to the catch and is only printed.
            JSONObject obj = new JSONObject(strJson);
            int btype = obj.optInt("btype");
            switch (btype) {

                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAADDIGNORE:// 添加
                {
                    // An item was added to the ignore list elsewhere, so the whole grid is
                    // refreshed.
                    mIgnoreWaterFlowAdapter.notifyDataSetChanged();
                }
                break;
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLOCALMEDIAREMOVEIGNORE:// 删除
                {
                    // The item is removed by its item index, not by its position. optInt turns the
                    // quoted number back into an int.
                    mIgnoreWaterFlowAdapter.RemoveItem(obj.optInt("itemindex"));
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
        // The back key is consumed only while in multi-select. In any other state it returns
        // false, and the result of super is not used.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (mIgnoreWaterFlowAdapter.IsMultipleMode()) {
                SetSelMode(false);
                return true;
            }

        }
        return false;
    }

    /**
     * Switches the adapter's mode and the bottom action bar together, so the bar is visible
     * exactly while multi-select is on.
     */
    void SetSelMode(boolean bstart) {
        if (bstart) {
            mIgnoreWaterFlowAdapter.SetMultipleMode(true);
            findViewById(R.id.rl_selbuttom).setVisibility(View.VISIBLE);
        } else {
            mIgnoreWaterFlowAdapter.SetMultipleMode(false);
            findViewById(R.id.rl_selbuttom).setVisibility(View.GONE);
        }
    }
}
