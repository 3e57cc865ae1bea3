/*
 * Root screen that lists media-sync devices found on the network and sends the user on to the next
 * screen when one is tapped. Init builds the header, progress view and list, reloads saved
 * devices, starts network detection, and registers a receiver whose NOTIFY_NOTICE broadcasts are
 * passed to OnNotification. Every device address goes through RequestDeviceInfo. It fetches the
 * device JSON on a worker thread, then on the UI thread either drops the device or builds a
 * DeviceItem, adds it to the adapter and saves the adapter's device list to preferences for the
 * next refresh. FindDevice sets mpNeedFindView and mstrNeedFindDevice, and RemoveNeedActivity
 * consumes them. OnNotification sets mbMediaItemChange, and CheckChange clears it when the view
 * reappears.
 */
package com.galnodex.MediaSync.UI.View;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.Adapter.DeviceListAdapter;
import com.galnodex.MediaSync.Adapter.Module.DeviceItem;
import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.Custom.CircularProgressView;
import com.galnodex.MediaSync.Custom.SharedView;
import com.galnodex.MediaSync.Custom.UpdateDialog;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.AdvertPangolin;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListView extends BaseView implements DeviceListAdapter.DeviceItemClickListener {
    public static final int INSTALL_PACKAGES_REQUESTCODE = 0;
    DeviceListAdapter mDeviceListAdapter;
    RecyclerView mRecyclerView;
    CircularProgressView mCircularProgressView;
    DetectDeviceReceiver mDetectDeviceReceiver;
    BaseView mpNeedFindView; // 需要查找的视图
    /**
     * This key only counts while mpNeedFindView is non-null. It is matched by exact string
     * equality, so the ports are compared as they were passed in, before any 0-to-80 substitution.
     */
    String mstrNeedFindDevice; // 需要查找的设备: ip-fileport-webport
    /**
     * Cached copy of the stored advert end time, refreshed in ViewDidAppear. OnItemClick compares
     * it with System.currentTimeMillis(), so the initial 0 counts as already expired.
     */
    long miEndVertTime=0;// 广告结束时间
    boolean bGrant=false;
    /**
     * Set by OnNotification and cleared by CheckChange, so several notifications between
     * appearances lead to a single request.
     */
    boolean mbMediaItemChange;//媒体项是否发生变化
    public DeviceListView(Context context) {
        super(context);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeviceListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public DeviceListView Init(Context context) {
        super.Init(context);

        this.SetBodyView(R.layout.view_devicelist, Language.Text("设备列表"), false, true);
        // 设置右键
        ((HeadView) GetHeadView()).SetRightImgGif(mContext, R.drawable.refresh);
        ((HeadView) GetHeadView()).SetLeftImg(R.drawable.addcloud);

        SetAsRoot(true); // 标记为根视图

        // 设置进度条
        mCircularProgressView = findViewById(R.id.progress);
        mCircularProgressView.setOnClickListener(GetActivity());

        // 初始化适配器
        mDeviceListAdapter = new DeviceListAdapter(mContext);
        mDeviceListAdapter.SetOnItemClickListener(this);

        // 设置布局管理器
        mRecyclerView = findViewById(R.id.rcv_main);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // 设置适配器
        mRecyclerView.setAdapter(mDeviceListAdapter);

        // No find lookup is pending yet, so RemoveNeedActivity ignores every reply until
        // FindDevice sets this.
        mpNeedFindView = null;

        // Refreshes straight away: this reloads the saved devices and starts detection.
        HeadViewRightButtonDidClicked();

        // The callback ignores the grant results, so advert setup and the update check run whether
        // or not the permission was granted.
        RequestPermission(1, new String[]{"android.permission.INTERNET"}, new RequestPermissionsCallBack() {
            @Override
            public void OnResultPermissions(String[] aPermissions, int[] aGrantResults) {
                AdvertPangolin.GetInstance(GetActivity()).InitAdvert();
                UpdateCheck();
            }
        });

        // A launch from a share intent loads the shared media. Otherwise any leftover media in
        // PhotoManager is kept.
        String action = GetActivity().getIntent().getAction();
        if (action != null && (action.equals("android.intent.action.SEND_MULTIPLE") || action.equals("android.intent.action.SEND"))) {//如果是分享进来的媒体
            PhotoManager.GetInstance(mContext).Empty();//清空媒体管理器
            InitSync();
        }
        ((SharedView) findViewById(R.id.view_share)).NotifyChange();
        // 扫描设备
        IntentFilter intentFilter = new IntentFilter();
        // Detection results and other app notices arrive as NOTIFY_NOTICE broadcasts. Each "value"
        // extra is handed to OnNotification.
        intentFilter.addAction(MediaSyncNetworkFactory.NOTIFY_NOTICE);
        mDetectDeviceReceiver = new DetectDeviceReceiver();
        // From Android 13 a receiver must declare whether it is exported. RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GetActivity().registerReceiver(mDetectDeviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            GetActivity().registerReceiver(mDetectDeviceReceiver, intentFilter);
        }
        return this;
    }

    @Override
    public void OnDestroy() {
        super.OnDestroy();
        // Only unregisters a receiver that Init actually created.
        if (mDetectDeviceReceiver != null) {
            GetActivity().unregisterReceiver(mDetectDeviceReceiver);
        }
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();
        // The stored advert end time is compared with the cached copy. The progress view is reset
        // only when the value changed, so the countdown is not restarted on every appearance.
        long iEndTime = SharedPreferencesUtil.GetShareLong(mContext, SharedPreferencesUtil.ADVERTLEFTTIME);
        if (miEndVertTime != iEndTime) {
            mCircularProgressView.Set(System.currentTimeMillis(), iEndTime);
            miEndVertTime = iEndTime;
        }
        // Passing false means a request is made only if a notification flagged a change since the
        // last appearance.
        CheckChange(false);
    }

    // bForceCheck：强制刷新设备信息。
    public void CheckChange(boolean bForceCheck) {
        // Re-requests the info for the device currently selected in GlobalApplication, either on
        // demand or when a notification marked the media as changed.
        if (true == mbMediaItemChange||true == bForceCheck) {

            // Cleared before the request, so a notification that arrives during the request sets
            // it again for the next appearance.
            mbMediaItemChange = false;
            RequestDeviceInfo(((GlobalApplication) mApp).GetDeviceItem().strIpAddr, ((GlobalApplication) mApp).GetDeviceItem().iFilePort, ((GlobalApplication) mApp).GetDeviceItem().iWebPort);
        }

    }

    // 右上角按钮按下
    void HeadViewRightButtonDidClicked() {

        String[] permissions = new String[1];
        permissions[0] = "android.permission.INTERNET";

        RequestPermission(1, permissions, new RequestPermissionsCallBack() {
            @Override
            public void OnResultPermissions(String[] aPermissions, int[] aGrantResults) {
                // Only the first entry is checked, because only one permission is requested.
                if (aPermissions[0].equals("android.permission.INTERNET") && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // PREVDEVICEINFO holds the JSON array written from the adapter's
                    // GetDeviceInfo, with "ip", "fport" and "wport" per device. optInt gives 0 for
                    // a missing port, and RequestDeviceInfo turns a web port of 0 into 80.
                    String strPrevDeviceInfo = SharedPreferencesUtil.GetShareString(mContext, SharedPreferencesUtil.PREVDEVICEINFO);
                    // An empty string means no device list has been saved yet.
                    if (strPrevDeviceInfo.length() > 0) {
                        try {
                            JSONArray jsonArray = new JSONArray(strPrevDeviceInfo);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject itemInfo = jsonArray.getJSONObject(i);
                                String strIpAddr = itemInfo.optString("ip");
                                int iFPort = itemInfo.optInt("fport");
                                int iWPort = itemInfo.optInt("wport");
                                // Each saved device is queried again. One that no longer answers
                                // is removed from the list, and the saved list is rewritten
                                // without it.
                                RequestDeviceInfo(strIpAddr, iFPort, iWPort);
                            }
                        } catch (Exception e) {
                            // A parse error ends the loop. Devices requested before the bad entry
                            // are still queried.
                            e.printStackTrace();
                        }
                    }
                    ((HeadView) GetHeadView()).SetRightImgGif(mContext, R.drawable.refresh);
                    // Detection reports each address it finds as
                    // NOTIFYNOTICETYPE_RECVBROADCASTIPADDR and signals its end as
                    // NOTIFYNOTICETYPE_BROADCASTIPSTOP.
                    MediaSyncNetworkFactory.GetInstance().DetectDevice(mContext, 15);
                }
            }
        });

    }

    // 保存添加设备的历史
    void SaveHistory(String strIpAddr, int iFilePort, int iWebPort) {
        // 加入到历史中
        String strHistoryInfo = String.format("%s-%d-%d", strIpAddr, iFilePort, iWebPort);
        String strPrevAddDeviceHistory = SharedPreferencesUtil.GetShareString(mContext, SharedPreferencesUtil.PREVADDDEVICEHISTORY);
        if (strPrevAddDeviceHistory.length() == 0)// 第一次搜索
        {
            SharedPreferencesUtil.SetShareString(mContext, SharedPreferencesUtil.PREVADDDEVICEHISTORY, strHistoryInfo);
        } else {
            // 先删除历史中有IP地址相同的，然后将新的地址，加上去
            String[] strEntries = strPrevAddDeviceHistory.split("&");
            for (int i = 0; i < strEntries.length; i++) {
                String[] strFields = strEntries[i].split("-");
                // Only the IP field is compared, so an older entry for the same address is dropped
                // even if its ports differ.
                if (strFields[0].equals(strIpAddr)) {
                    continue;
                }
                strHistoryInfo += "&";
                strHistoryInfo += strEntries[i];
            }
            SharedPreferencesUtil.SetShareString(mContext, SharedPreferencesUtil.PREVADDDEVICEHISTORY, strHistoryInfo);
        }
    }

    // 需要移除的窗口：查询成功或失败后，移除相关窗口
    //bSuccess：请求成功或失败;strIpAddr/iFilePort/iWebPort：需要移除历史的设备数据
    void RemoveNeedActivity(boolean bSuccess, String strIpAddr, int iFilePort, int iWebPort) {
        // This only does something while a FindDevice lookup is pending, and only for the reply to
        // that lookup. Devices found by scanning or refresh leave no view to close and produce no
        // toast.
        if (mpNeedFindView == null || !String.format("%s-%d-%d", strIpAddr, iFilePort, iWebPort).equals(mstrNeedFindDevice))
            return;

        // Only an AddDeviceView is closed, and its toast is cleared. Any other waiting view stays
        // open, but the pending lookup is still cleared below.
        if (mpNeedFindView.getClass().getName().equals(AddDeviceView.class.getName())) {
            ((GlobalApplication) mApp).UnSetToast();
            RemoveView(mpNeedFindView);
        }
        mpNeedFindView = null;

        if (bSuccess) {
            // History is saved only for a lookup the user started that succeeded.
            SaveHistory(strIpAddr, iFilePort, iWebPort);
            CommonUtil.Toast(mContext, Language.Text("查找成功"));
        } else {
            CommonUtil.Toast(mContext, Language.Text("查找失败"));
        }
    }

    // 网页端口为0时使用80
    void RequestDeviceInfo(String strIpAddr, int iFilePort, int iWebPort) {

        // An empty address, for example from a saved entry without "ip", is skipped without
        // touching the list.
        if (strIpAddr.length() == 0)
            return;

        // 获取设备信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread, and a web port of 0 becomes 80. The
                // result is then handled on the UI thread.
                JSONObject jsonRoot = MediaSyncNetworkFactory.GetDeviceInfo(strIpAddr, iWebPort == 0 ? 80 : iWebPort);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing reply or a status of 0 counts as failure. The device is
                            // removed by IP and the saved list is rewritten, so the next refresh
                            // does not query it again.
                            if(null == jsonRoot||0==jsonRoot.optInt("status"))
                            {
                                RemoveNeedActivity(false, strIpAddr, iFilePort, iWebPort);
                                mDeviceListAdapter.RemoveItemFormIpAddr(strIpAddr);
                                String strDeviceInfo = mDeviceListAdapter.GetDeviceInfo();
                                SharedPreferencesUtil.SetShareString(mContext, SharedPreferencesUtil.PREVDEVICEINFO, strDeviceInfo);
                                return;
                            }
                            RemoveNeedActivity(true, strIpAddr, iFilePort, iWebPort);
                            // Missing keys give "" or 0, so a reply without "login", "eth" or
                            // "wlan" leaves those flags false.
                            final DeviceItem item = new DeviceItem();
                            item.strDeviceID = jsonRoot.optString("devid");
                            item.strDeviceName = jsonRoot.optString("devname");
                            item.strDeviceVersion = jsonRoot.optString("devversion");
                            item.iBlueNum = jsonRoot.optInt("devblue");
                            item.strPic = jsonRoot.optString("pic");
                            item.strPic2 = jsonRoot.optString("pic2");
                            item.iMediaCount = jsonRoot.optLong("mediacount");
                            item.iLastUpdateTime = jsonRoot.optLong("lastupdatetime");
                            item.bLogin = jsonRoot.optInt("login") == 0 ? false : true;
                            item.strIpAddr = strIpAddr;
                            item.iWebPort = iWebPort == 0 ? 80 : iWebPort;
                            // The file port is stored as passed, 0 included, while the web port
                            // gets the same 0-to-80 rule as the request.
                            item.iFilePort = iFilePort == 0 ? 0 : iFilePort;
                            item.bEthEnable = jsonRoot.optInt("eth") == 0 ? false : true;
                            item.bWifiEnable = jsonRoot.optInt("wlan") == 0 ? false : true;
                            item.strLicence = jsonRoot.optString("licence");
                            item.strMac = jsonRoot.optString("mac");
                            item.bEnableAdvert = MediaSyncNetworkFactory.EnableAdvertCheck(item.strLicence, item.strMac, item.strDeviceID);
                            System.out.println("是否允许广告:" + item.bEnableAdvert);

                            // When the reply is for the selected device, the selected item is
                            // replaced so that later screens see fresh counts.
                            if (((GlobalApplication) mApp).GetDeviceItem() != null) {
                                // 更新当前选中的设备
                                if (((GlobalApplication) mApp).GetDeviceItem().strIpAddr.equals(strIpAddr)) {
                                    ((GlobalApplication) mApp).SetDeviceItem(item);
                                }
                            }
                            // SetLicenceUrl runs on a further worker thread. The item is added to
                            // the adapter only after it returns, back on the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // 在异步线程中设置授权地址
                                    mDeviceListAdapter.SetLicenceUrl(item);
                                    GetActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDeviceListAdapter.AddItem(item);
                                            // 发送广播
                                            String strJson = String.format("{\"btype\":\"%d\"}", MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTDEVICECOVERCHANGE);
                                            // Tells other listeners that device covers may have
                                            // changed.
                                            SendBroadCast(NOTIFY_NOTICE, strJson);
                                            // 保存设备信息
                                            String strDeviceInfo = mDeviceListAdapter.GetDeviceInfo();
                                            // Saving after every add keeps PREVDEVICEINFO in step
                                            // with the list that the next refresh reads.
                                            SharedPreferencesUtil.SetShareString(mContext, SharedPreferencesUtil.PREVDEVICEINFO, strDeviceInfo);
                                        }
                                    });
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    // 本地消息处理
    @Override
    public void OnNotification(int iWhat, String strValue) {
        super.OnNotification(iWhat, strValue);

        System.out.println("~~~~" + strValue);
        try {
            // A value that is not JSON throws, and the exception is only printed.
            JSONObject rootObject = new JSONObject(strValue);
            switch (rootObject.optInt("btype")) {
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_RECVBROADCASTIPADDR: {
                    // A detected address is queried with file port 0 and web port 80.
                    RequestDeviceInfo(rootObject.optString("ipaddr"), 0, 80);
                }
                break;
                // Detection has ended, so the animated refresh image is replaced with a still one.
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTIPSTOP: {
                    // 更新请求
                    ((HeadView) GetHeadView()).SetRightImg(mContext, R.drawable.refresh1);
                }
                break;
                // The removal and cover cases have no break: they mark the device info as stale and
                // then fall through into the language case, which restores the exit tip and the list
                // title. The language case alone only restores the tip and title.
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAREMOVEITEMS:
                    mbMediaItemChange = true;// 设备信息需要更新。去请求
                    // 继续执行
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTCOVERCHANGE:
                    mbMediaItemChange = true;// 设备信息需要更新。去请求
                    // 继续执行
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTLANGUAGECHANGE:
                {
                    GetActivity().SetExitTip(Language.Text("再按一次退出程序"));
                    ((HeadView) GetHeadView()).SetTitle(Language.Text("设备列表"));
                }
                break;
                // An empty "pwd" means the device has no password, so its login flag is cleared.
                // Any other value sets the flag.
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTPASSWORDCHANGE: {
                    String strDevid = rootObject.optString("devid");
                    Boolean bState = rootObject.optString("pwd").length() == 0 ? false : true;
                    mDeviceListAdapter.UpdateItemLogin(strDevid, bState);
                }
                break;
                // These notices only mark the info as stale. The request is made on the next
                // ViewDidAppear through CheckChange.
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTUPLOADMEDIASUCCESS:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTDEVINFOUPDATE:
                case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_CLEARCACHESUCCESS:
                    mbMediaItemChange = true;// 设备信息需要更新。去请求
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查找设备
    public void FindDevice(BaseView aView, String strIpAddr, int iFilePort, int iWebPort) {
        // Only one lookup can wait at a time, so a second call replaces the first. The reply for
        // the first then produces no toast and closes no view.
        mpNeedFindView = aView;
        mstrNeedFindDevice = String.format("%s-%d-%d", strIpAddr, iFilePort, iWebPort);
        RequestDeviceInfo(strIpAddr, iFilePort, iWebPort);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        // The progress view opens the advert screen, the header's right button refreshes, and the
        // left button (the add image) opens AddDeviceView.
        if (id == R.id.progress) {
            AdvertView aAdvertView = new AdvertView(mContext);
            aAdvertView.Init(mContext);
            AddView(aAdvertView);
        } else if (id == R.id.rl_headright) { // 刷新
            HeadViewRightButtonDidClicked();
        } else if (id == R.id.iv_reback) {
            AddDeviceView aAddDeviceView = new AddDeviceView(mContext);
            aAddDeviceView.Init(mContext);
            AddView(aAddDeviceView);
        }
    }

    @Override
    public void OnItemClick(final int iPosition) {

        String[] permissions = new String[4];
        permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
        permissions[1] = Manifest.permission.READ_PHONE_STATE;
        permissions[2] = Manifest.permission.ACCESS_WIFI_STATE;
        permissions[3] = Manifest.permission.ACCESS_FINE_LOCATION;

        // The request code is derived from the current second, which differs between taps.
        int iRequestCode = (int)(System.currentTimeMillis()/1000);
        // The callback ignores the grant results and always goes on to choose the next screen.
        RequestPermission(iRequestCode, permissions, new RequestPermissionsCallBack() {
            @Override
            public void OnResultPermissions(String[] aPermissions, int[] aGrantResults) {

                // The item is looked up when the callback runs, using the position that was
                // captured at tap time.
                DeviceItem item = mDeviceListAdapter.GetItem(iPosition);
                // 是否允许广告
                boolean bEnableAdvert = item.bEnableAdvert;
                if(true==bEnableAdvert)
                {
                    System.out.println("需要广告");
                    long iEndTime = miEndVertTime; // 结束时间
                    // When the advert time has expired or was never loaded, the advert screen
                    // opens instead and no device is selected.
                    if(iEndTime - System.currentTimeMillis() < 0)// 已经结束：需要显示广告
                    {
                        // 时间已经到期或是有时间没填
                        AdvertView aAdvertView = new AdvertView(mContext);
                        aAdvertView.Init(mContext);
                        AddView(aAdvertView);
                        return;
                    }
                }
                // 不显示广告
                ((GlobalApplication) mApp).SetDeviceItem(item);

                // With no shared media waiting, the login menu opens. With shared media, a device
                // whose login flag is set also opens the login menu, and any other device goes
                // straight to the upload view.
                if (PhotoManager.GetInstance(mContext).GetItemCount() == 0) {
                    PhotoManager.GetInstance(mContext).Empty();
                    LoginMenuView aLoginMenuView = new LoginMenuView(DeviceListView.this.mContext);
                    aLoginMenuView.Init(DeviceListView.this.mContext);
                    AddView(aLoginMenuView);
                } else {
                    if (item.bLogin) {
                        LoginMenuView aLoginMenuView = new LoginMenuView(DeviceListView.this.mContext);
                        aLoginMenuView.Init(DeviceListView.this.mContext);

                        AddView(aLoginMenuView);
                    } else {
                        UpLoadMediaView aUpLoadMediaView = new UpLoadMediaView(DeviceListView.this.mContext);
                        aUpLoadMediaView.Init(DeviceListView.this.mContext);
                        AddView(aUpLoadMediaView);
                    }
                }

            }
        });

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("onNewIntent");
        // The new intent is stored so that InitSync reads this share and not the one from the
        // launch.
        GetActivity().setIntent(intent);

        String action = GetActivity().getIntent().getAction();
        if (action != null && (action.equals("android.intent.action.SEND_MULTIPLE") || action.equals("android.intent.action.SEND"))) {//如果是分享进来的媒体
            PhotoManager.GetInstance(mContext).Empty();//清空媒体管理器
            // 清空最上面的视图
            RemoveOtherView(this);
            InitSync();
        }
        ((SharedView) findViewById(R.id.view_share)).NotifyChange();
    }

    // 处理分享进来的媒体
    void InitSync() {
        // Callers check the action first, so it is non-null here. Only SEND and SEND_MULTIPLE
        // reach this method.
        String action = GetActivity().getIntent().getAction();
        ArrayList<Uri> uris = new ArrayList<>();
        if (action.equals("android.intent.action.SEND")) {//如果action是发送一张照片
            // SEND carries one Uri in EXTRA_STREAM, while SEND_MULTIPLE carries a list.
            uris.add((Uri) GetActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            uris = GetActivity().getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        PhotoManager.GetInstance(mContext).SetSharedItems(mContext, uris);
        // When nothing usable was loaded, an error toast is shown and the share panel is left
        // unchanged.
        if (PhotoManager.GetInstance(mContext).GetItemCount() == 0) {
            CommonUtil.Toast(mContext, Language.Text("系统异常"));
            return;
        }
        findViewById(R.id.view_share).setVisibility(VISIBLE);
        ((SharedView) findViewById(R.id.view_share)).NotifyChange();

    }

    // 扫描设备广播接收器
    class DetectDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for any other action are ignored.
            if (intent.getAction().equals(MediaSyncNetworkFactory.NOTIFY_NOTICE)) {
                OnNotification(0, intent.getStringExtra("value"));
            }
        }
    }

    //////////////////////////////////// 新版本升级检查//////////////////////////////////////
    void UpdateCheck() {
        // 检查新版本是否存在
        new UpdateDialog(mContext).CheckUpdate(mContext, new UpdateDialog.VersionUpdateCheckListener() {
            @Override
            public void OnNewVersion(String version, String strUrl, long filesize) {
                // A second dialog is created to show the found version and drive the download.
                final UpdateDialog dialog = new UpdateDialog(mContext);
                dialog.Init(version, strUrl, filesize, new UpdateDialog.VersionUpdateReadyListener() {
                    @Override
                    public void OnVersionReady(Uri uri) {
                        // A null Uri means no package is available, so the dialog is closed.
                        if (uri == null) {
                            dialog.cancel();
                            return;
                        }
                        // 打开安装包
                        Intent intent_install = new Intent(Intent.ACTION_VIEW);
                        // Android 4.4 and later also receive the persistable URI grant flag.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//安卓版本4.4
                            intent_install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        } else {
                            intent_install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        // NEW_TASK lets the installer start as its own task.
                        intent_install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_install.setDataAndType(uri, "application/vnd.android.package-archive");
                        GetActivity().startActivity(intent_install);
                    }
                });
                // The dialog cannot be dismissed by back or outside taps, so only its own controls
                // close it.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }
}
