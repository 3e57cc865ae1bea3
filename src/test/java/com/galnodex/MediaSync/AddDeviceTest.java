package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.View.AddDeviceView;
import com.galnodex.MediaSync.UI.View.DeviceListView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    @Before
    public void setUp() throws Exception {
        AppRun.FreshProcess();
        // a device that the scan does not reach: its address is typed in
        AppRun.FreshDevice(false);
    }

    /**
     * The fields go in by otype: 0 is the address, 1 the file port, 2 the web port and 3 the last
     * field, set to 1. The head's right button then submits.
     */
    static BaseView OpenAndSubmit(MainActivity main, String ip, String webPort) {
        AppRun.HeadClick(main, R.id.iv_reback);
        BaseView page = main.GetTopView();
        assertTrue(page instanceof AddDeviceView);
        AppRun.PageLoaded(page);
        AppRun.PageCall(page, "/inputchange", "{\"otype\":0,\"value\":\"" + ip + "\"}");
        AppRun.PageCall(page, "/inputchange", "{\"otype\":1,\"value\":\"0\"}");
        AppRun.PageCall(page, "/inputchange", "{\"otype\":2,\"value\":\"" + webPort + "\"}");
        AppRun.PageCall(page, "/inputchange", "{\"otype\":3,\"value\":\"1\"}");
        AppRun.HeadClick(main, R.id.rl_headright);
        return page;
    }

    @Test
    public void addByAddressListsTheDeviceAndKeepsTheHistory() throws Exception {
        MainActivity main = AppRun.StartApp();
        OpenAndSubmit(main, AppRun.DEVICE_ADDR, "80");
        // The progress dialog is read while the lookup runs, before the wait lets it finish.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertNotNull(AppRun.FindText(hud.getWindow().getDecorView(), Language.Text("设备查找中...")));
        AppRun.WaitFor("the page to close", 10000, () -> main.GetTopView() instanceof DeviceListView);

        assertFalse(hud.isShowing());
        assertEquals(Language.Text("查找成功"), ShadowToast.getTextOfLatestToast());
        assertEquals(AppRun.DEVICE_ADDR + "-0-80", SharedPreferencesUtil.GetShareString(main, SharedPreferencesUtil.PREVADDDEVICEHISTORY));
        // The first row of the list shows the added address in parentheses.
        assertEquals("(" + AppRun.DEVICE_ADDR + ")", ((TextView) AppRun.DeviceList(main).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.tv_ipaddr)).getText().toString());

        AppRun.HeadClick(main, R.id.iv_reback);
        BaseView page = main.GetTopView();
        AppRun.PageLoaded(page);
        // Reopening the page sends it the saved history; the file port 0 goes out as an empty
        // string.
        assertEquals("InitDeviceHistory('[{\"ipaddr\":\"" + AppRun.DEVICE_ADDR + "\", \"fileport\":\"\",\"webport\":\"80\"}]')", AppRun.PageScript(page));
        assertEquals(Language.Text("提交"), ((TextView) page.GetHeadView().findViewById(R.id.tv_right)).getText().toString());
        AppRun.PageCall(page, "/removehistory", "");
        assertEquals("", SharedPreferencesUtil.GetShareString(main, SharedPreferencesUtil.PREVADDDEVICEHISTORY));
    }

    @Test
    public void aWrongPortIsNotFoundAndNotKept() throws Exception {
        MainActivity main = AppRun.StartApp();
        OpenAndSubmit(main, AppRun.DEVICE_ADDR, "81");
        AppRun.WaitFor("the page to close", 10000, () -> main.GetTopView() instanceof DeviceListView);

        assertEquals(Language.Text("查找失败"), ShadowToast.getTextOfLatestToast());
        assertEquals("", SharedPreferencesUtil.GetShareString(main, SharedPreferencesUtil.PREVADDDEVICEHISTORY));
        // A failed lookup keeps nothing in the history but still saves the typed entry, which the
        // page offers next time.
        assertEquals(AppRun.DEVICE_ADDR + "-0-81", SharedPreferencesUtil.GetShareString(main, SharedPreferencesUtil.PREVADDDEVICEINFO));

        // the page offers the last entry again; an emptied web port is the default one
        AppRun.HeadClick(main, R.id.iv_reback);
        BaseView page = main.GetTopView();
        AppRun.PageLoaded(page);
        AppRun.PageCall(page, "/inputchange", "{\"otype\":2,\"value\":\"\"}");
        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.WaitFor("the page to close", 10000, () -> main.GetTopView() instanceof DeviceListView);
        assertEquals(Language.Text("查找成功"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyFromAnotherDeviceDoesNotEndTheLookup() throws Exception {
        AppRun.FreshDevice(true);
        try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.9"))) {
            // accept gives up after five seconds, so the test fails instead of hanging if no
            // connection comes.
            silent.setSoTimeout(5000);
            MainActivity main = AppRun.StartApp();
            AppRun.DeviceList(main);
            BaseView page = OpenAndSubmit(main, "127.0.0.9", "80");
            Socket asked = silent.accept();
            // the scan's next round: the device answers while the typed address does not
            MediaSyncNetworkFactory.DetectDevice();
            AppRun.Idle(1500);
            assertTrue(main.GetTopView() == page);

            // Closing the held connection makes the lookup fail, so the page closes with a failure
            // and saves no history.
            asked.close();
            AppRun.WaitFor("the page to close", 10000, () -> main.GetTopView() instanceof DeviceListView);
            assertEquals(Language.Text("查找失败"), ShadowToast.getTextOfLatestToast());
            assertEquals("", SharedPreferencesUtil.GetShareString(main, SharedPreferencesUtil.PREVADDDEVICEHISTORY));
        }
    }
}
