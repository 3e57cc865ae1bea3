/*
 * Uploads the media items in the list one at a time and shows each row's progress plus a coloured
 * summary of success, failure and remaining counts. The label on the header's right button works
 * as the state: submit, pause, waiting, continue, retransmit, or empty once finished. Start
 * launches an UploadThread for the item at index miSuccess + miFailed. Whenever a NOTIFY_UPLOAD or
 * NOTIFY_UPLOAD_END broadcast arrives, the receiver reads that thread's progress and error,
 * updates the row, counters and label, and then starts the next item unless a pause was requested.
 * Init must run first, since it creates the adapter and registers the receiver that OnDestroy
 * unregisters.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.Adapter.Module.MediaUploadItemInfo;
import com.galnodex.MediaSync.Adapter.UploadMediaAdapter;
import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.Custom.UploadThread;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;

public class UpLoadMediaView extends BaseView {

    //上传进度广播监听
    UploadProcessReceiver mUploadProcessReceiver = null;

    /**
     * Each broadcast refers to the item at index miSuccess + miFailed. NOTIFY_UPLOAD only
     * refreshes that row's status and percentage, while NOTIFY_UPLOAD_END settles the attempt and
     * decides what runs next.
     */
    class UploadProcessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the first Start have no thread to query and are
            // ignored.
            if( mUploadThread == null )return;

            int progress = mUploadThread.GetProgress();
            String strErrInfo = mUploadThread.GetErrorInfo();

            //更新UI
            int id = miSuccess + miFailed;
            // Creates and stores a default record when the adapter has none for this index, so the
            // status writes below always have a target.
            MediaUploadItemInfo info = mUploadMediaAdapter.GetItemInfo(id);
            if(info==null)
            {
                info = new MediaUploadItemInfo();
                info.iProgress = 0;
                info.iStatus = UploadMediaAdapter.UPLOADSTATUS_NONE;
                info.strErrorInfo = "";
                mUploadMediaAdapter.SetItemInfo(id, info);
            }

            int itemcount = mUploadMediaAdapter.getItemCount();

            System.out.println("=======" + intent.getAction());

            if (intent.getAction().equals("NOTIFY_UPLOAD_END") ) {
                // A non-empty error text counts as a failure even if progress reached 100.
                if( strErrInfo.length()>0 ) {
                    //传输失败
                    info.iStatus = UploadMediaAdapter.UPLOADSTATUS_FAILED;

                    //每个文件失败尝试3次，如果3次后依然不成功则继续传输
                    if(miFailedCount==2)
                    {
                        // Third failure in a row: miFailedCount goes 1, 2, then this branch resets
                        // it to 0 and counts the file in miFailed, so the next Start moves on to
                        // the next index.
                        miFailedCount = 0;
                        miFailed++;
                    }
                    else{
                        // First or second failure: miFailed is unchanged, so the next Start
                        // computes the same index and retries this file.
                        miFailedCount++;
                    }
                    // The remaining number still includes this file while it is retried; it
                    // counts as failed after the third attempt.
                    UpdateUploadInfo(miSuccess, miFailed, itemcount-miFailed-miSuccess);

                } else if(progress == 100){
                    // Resetting the retry count gives the next file its own three attempts.
                    miFailedCount = 0;
                    miSuccess++;
                    info.iStatus = UploadMediaAdapter.UPLOADSTATUS_SUCCESS;
                    UpdateUploadInfo(miSuccess, miFailed, itemcount-miFailed-miSuccess);

                    String strName = mUploadThread.GetSuccessFileName();

                    //广播上传成功, btype 2
                    String broadCastString = String.format("{\"btype\":\"%d\",\"file\":\"%s\",\"devid\":\"%s\"}",MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTUPLOADMEDIASUCCESS,strName,((GlobalApplication)mApp).GetDeviceItem().strDeviceID);

                    // The notice is JSON carrying the btype, the uploaded file name and this
                    // device's id.
                    SendBroadCast(NOTIFY_NOTICE, broadCastString);
                }
                //仍有未传的文件，继续传输
                if(itemcount-miSuccess-miFailed>0) {
                    // A pause takes effect only here: a click during an upload just shows waiting,
                    // and at the end of the file the label becomes continue instead of starting
                    // the next item. Otherwise Start runs the next index, or the same one on a
                    // retry. If the upload ended with no error and progress below 100, neither
                    // counter moved, so the same item is started again.
                    synchronized (UpLoadMediaView.this) {
                        String strText = ((HeadView) GetHeadView()).GetRightText();
                        if (strText.equals(Language.Text("等待..."))) {

                            ((HeadView) GetHeadView()).SetRightText(Language.Text("继续"));

                        } else {
                            Start();
                        }
                    }
                }
                else
                {//传输完成
                    System.out.println("transport finish\n");
                    synchronized (UpLoadMediaView.this) {

                        // When files failed, the button offers retransmit, which restarts from
                        // index 0. The empty label marks the finished idle state that OnKeyDown
                        // checks.
                        if( miFailed != 0) {
                            ((HeadView) GetHeadView()).SetRightText(Language.Text("重传"));
                        }
                        else
                        {
                            ((HeadView) GetHeadView()).SetRightText("");
                        }
                    }

                }

            }else {
                // Progress 0 on NOTIFY_UPLOAD shows the row as waiting rather than as 0 percent.
                if(progress==0){
                    info.iStatus = UploadMediaAdapter.UPLOADSTATUS_WAIT;
                }else {
                    info.iStatus = UploadMediaAdapter.UPLOADSTATUS_PROGRESS;
                    info.iProgress = progress;

                }
            }
            // The payload lets the adapter rebind this row partially.
            mUploadMediaAdapter.notifyItemChanged(id, "11");

        }
    }

    public UpLoadMediaView(Context context) {
        super(context);
    }

    public UpLoadMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpLoadMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UpLoadMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    //传输中的列表
    RecyclerView mRecyclerView;

    /**
     * Holds the rows and their MediaUploadItemInfo records, and its order is the upload order.
     */
    UploadMediaAdapter mUploadMediaAdapter;

    /**
     * Counts of uploaded files and of files that failed all attempts. Their sum is the index of
     * the current item, and itemcount minus both is the number remaining.
     */
    int miSuccess;
    int miFailed;

    /**
     * Failed attempts so far for the current item, from 0 to 2.
     */
    int miFailedCount;

    //上传线程管理类
    UploadThread mUploadThread;

    /**
     * Resets the counters and shows the remaining count from PhotoManager, because the adapter
     * does not exist yet. It then builds the list and registers the progress receiver on the
     * hosting activity.
     */
    @Override
    public UpLoadMediaView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_uploadmedia, Language.Text("传输列表"), false, true);

        EnableSwipe(true);
        SetScreenKeep(true);
        miSuccess = 0;
        miFailed = 0;
        miFailedCount = 0;

        UpdateUploadInfo(miSuccess, miFailed, PhotoManager.GetInstance(mContext).GetItemCount());

        ((HeadView) GetHeadView()).SetRightText(Language.Text("提交"));

        mRecyclerView = (RecyclerView) findViewById(R.id.rcv_main);
        //new 一个布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        //设置RecyclerView 布局
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mUploadMediaAdapter = new UploadMediaAdapter(mContext);
        //为RecyclerView设置适配器
        mRecyclerView.setAdapter(mUploadMediaAdapter);



        //注册上传监听
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_UPLOAD");
        filter.addAction("NOTIFY_UPLOAD_END");
        mUploadProcessReceiver = new UploadProcessReceiver();
        GetActivity().registerReceiver(mUploadProcessReceiver,filter);

        return this;
    }

    /**
     * Undoes Init: clears the screen-keep flag and unregisters the receiver from the same
     * activity.
     */
    @Override
    public void OnDestroy() {
        super.OnDestroy();
        SetScreenKeep(false);

        if (mUploadProcessReceiver != null) {
            GetActivity().unregisterReceiver(mUploadProcessReceiver);
        }
    }

    /**
     * Colours the first space-separated token (success) green and the second (failure) red. With
     * untranslated labels, success 3 and failure 1 give two 5-character tokens, so the spans are
     * [0,5) and [6,11) around the space at 5. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    void UpdateUploadInfo(int iSuccess, int iFailed, int iRemain){

        String strText = String.format("%s:%d %s:%d %s:%d",Language.Text("成功数"),iSuccess,Language.Text("失败数"),iFailed, Language.Text("剩余数"), iRemain);

        SpannableStringBuilder spannableString = new SpannableStringBuilder(strText);

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#00B459"));
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.RED);

        //成功数标绿，失败数标红
        spannableString.setSpan(foregroundColorSpan,0,strText.split(" ")[0].length(),33);
        spannableString.setSpan(foregroundColorSpan1,strText.split(" ")[0].length()+1,strText.split(" ")[0].length()+1+strText.split(" ")[1].length(),33);
        ((TextView)findViewById(R.id.tv_process)).setText(spannableString);


    }



    /**
     * Uploads the item at index miSuccess + miFailed in a new UploadThread, replacing the
     * reference the receiver polls. Scrolling keeps that row on screen.
     */
    void Start() {

        int id = miSuccess + miFailed;


        System.out.println("startpos:"+id);

       LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        mRecyclerView.smoothScrollToPosition(id);



        PhotoManager.PhotoItem photoItem = mUploadMediaAdapter.GetItem(id);


        mUploadThread = new UploadThread(mContext);
        mUploadThread.Start(photoItem);
    }

    /**
     * Submit or retransmit resets both counters and starts again from index 0. Pause only shows
     * waiting, which the receiver honours when the current file ends. Continue resumes at the
     * current index. Waiting and the empty label do nothing. The lock covers the read-then-set of
     * the label shared with the receiver.
     */
    void HeadViewRightButtonClick(View view){
        synchronized (UpLoadMediaView.this) {
            String strText = ((HeadView) GetHeadView()).GetRightText();
            if (strText.equals(Language.Text("提交")) || strText.equals(Language.Text("重传"))  ) {

                miSuccess = 0;
                miFailed = 0;
                ((HeadView) GetHeadView()).SetRightText(Language.Text("暂停"));
                Start();

            } else if (strText.equals(Language.Text("暂停"))) {
                ((HeadView) GetHeadView()).SetRightText(Language.Text("等待..."));
            } else if (strText.equals(Language.Text("继续"))) {
                //暂停后继续,显示暂停
                ((HeadView) GetHeadView()).SetRightText(Language.Text("暂停"));
                Start();
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only the header's right button is handled here. All clicks go to the base class first.
        if( view.getId() == R.id.rl_headright) {
            HeadViewRightButtonClick(view);
        }
    }

    @Override
    public boolean OnKeyDown(int keyCode, KeyEvent event) {
        super.OnKeyDown(keyCode, event);

        // Returns true only while the label reads pause or waiting, that is while an upload is
        // running or pausing. The idle labels and every other key return false.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            String strText = ((HeadView) GetHeadView()).GetRightText();
            if(strText.length() == 0
                    || strText.equals(Language.Text("继续"))
                    || strText.equals(Language.Text("重传"))
                    || strText.equals(Language.Text("提交"))
            ) {
                return false;
            }
            return true;

        }
        return false;
    }



};
