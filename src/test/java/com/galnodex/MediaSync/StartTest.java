/*
 * Tests the app's start under Robolectric from a fresh process with a device the scan can reach.
 * It covers the privacy dialog at the splash screen, the device list built from the scan and from
 * saved devices, and the tip shown on the first back press. StartApp, StartSplash and Launch carry
 * each test from the splash to MainActivity.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.Adapter.DeviceListAdapter;
import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.SplashActivity;
import com.galnodex.MediaSync.UI.View.DeviceListView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppRun.FreshProcess();
        AppRun.FreshDevice(true);
    }

    @Test
    public void privacyDialogGatesTheFirstStartOnly() {
        // the user leaves the splash within its first second: nothing follows
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is left within its first second; after the main looper idles for that second,
        // neither the dialog nor a next activity has appeared.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        SplashActivity splash = AppRun.StartSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Rejecting finishes the splash without starting anything.
        AppRun.Click(dialog.findViewById(R.id.btn_reject));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash = AppRun.StartSplash();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Agreeing stores PRIVACYOK and leads to MainActivity showing the device list.
        AppRun.Click(dialog.findViewById(R.id.btn_agree));
        assertTrue(SharedPreferencesUtil.GetShareBoolean(splash, SharedPreferencesUtil.PRIVACYOK));
        MainActivity main = AppRun.Launch(splash, MainActivity.class);
        assertTrue(main.GetTopView() instanceof DeviceListView);

        splash = AppRun.StartSplash();
        // On the third start the latest dialog is still the earlier one, so no new dialog was
        // shown and the splash goes straight to MainActivity.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(splash).getNextStartedActivity().getComponent().getClassName().endsWith("MainActivity"));
    }

    @Test
    public void scanAndSavedDevicesAreListedAndASilentSavedDeviceIsDropped() throws Exception {
        SharedPreferencesUtil.SetShareString(RuntimeEnvironment.getApplication(), SharedPreferencesUtil.PREVDEVICEINFO,
                "[{\"ip\":\"127.0.0.9\",\"fport\":\"0\",\"wport\":\"80\"}]");
        MainActivity main = AppRun.StartApp();
        RecyclerView list = main.findViewById(R.id.rcv_main);
        // The list settles at one entry, and the wait is long because the scan takes time.
        AppRun.WaitFor("the device in the list", 20000, () -> list.getAdapter().getItemCount() == 1);

        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        assertEquals(AppRun.DEVICE_ADDR, adapter.GetItem(0).strIpAddr);
        assertEquals(AppRun.Device().DeviceName(), adapter.GetItem(0).strDeviceName);
        String saved = SharedPreferencesUtil.GetShareString(main, SharedPreferencesUtil.PREVDEVICEINFO);
        assertTrue(saved.contains(AppRun.DEVICE_ADDR));
        // The silent saved device is dropped from the list and from the saved preference, while
        // the scanned device is saved.
        assertFalse(saved.contains("127.0.0.9"));

        // a saved device that the scan cannot reach is listed at start too
        AppRun.FreshProcess();
        // This time the device is out of the scan's reach and only known from KnownDevice, yet it
        // still appears in the list.
        AppRun.FreshDevice(false);
        AppRun.KnownDevice();
        RecyclerView known = AppRun.StartApp().findViewById(R.id.rcv_main);
        AppRun.WaitFor("the saved device in the list", 5000, () -> known.getAdapter().getItemCount() == 1);
        assertEquals(AppRun.DEVICE_ADDR, ((DeviceListAdapter) known.getAdapter()).GetItem(0).strIpAddr);
    }

    @Test
    public void firstBackOnTheRootShowsTheExitTip() {
        MainActivity main = AppRun.StartApp();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Language.Text("再按一次退出程序"), ShadowToast.getTextOfLatestToast());
        // The first back on the root only shows the exit tip; the activity keeps running with the
        // device list on top.
        assertFalse(main.isFinishing());
        assertTrue(main.GetTopView() instanceof DeviceListView);
    }
}
