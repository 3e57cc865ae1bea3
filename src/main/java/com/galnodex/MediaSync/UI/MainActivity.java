package com.galnodex.MediaSync.UI;

import android.content.Intent;
import android.os.Bundle;

import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.UI.View.DeviceListView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.sdk.BaseActivity;

/**
 * The app's page host: every page gets a HeadView, and the device list is the root page. Shares
 * that arrive while it runs are handed to the device list.
 */
public class MainActivity extends BaseActivity {
    DeviceListView mDeviceListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first AddView, so the root page also gets this head.
        SetHeadViewClass(HeadView.class);
        SetExitTip(Language.Text("再按一次退出程序"));

        mDeviceListView = new DeviceListView(this).Init(this);
        AddView(mDeviceListView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent reaches an existing instance, whose onCreate has already set
        // mDeviceListView.
        mDeviceListView.onNewIntent(intent);
    }
}
