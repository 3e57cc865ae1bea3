/*
 * Checks the advert gate on opening a device. With no advert time saved, tapping the known device
 * shows AdvertView, and closing it after the full advert length saves an end time 30 minutes
 * ahead. Replaying the advert from the ring and closing it early leaves that end time unchanged,
 * and the next tap opens the device menu.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.galnodex.MediaSync.Custom.CircularProgressView;
import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.View.AdvertView;
import com.galnodex.MediaSync.UI.View.DeviceListView;
import com.galnodex.MediaSync.UI.View.LoginMenuView;
import com.galnodex.MediaSync.Util.AdvertPangolin;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

    @Before
    public void setUp() throws Exception {
        AppRun.FreshProcess();
        AppRun.FreshDevice(true);
        AppRun.KnownDevice();
    }

    /**
     * Closes the advert by tapping the text Close in the latest dialog.
     */
    static void CloseAdvert() {
        Dialog advert = ShadowDialog.getLatestDialog();
        AppRun.Click(AppRun.FindText(advert.getWindow().getDecorView(), "Close"));
    }

    @Test
    public void aDeviceOpensOnlyWithAdvertTimeLeft() throws Exception {
        MainActivity main = AppRun.StartApp();
        AppRun.TapDevice(main);
        assertTrue(main.GetTopView() instanceof AdvertView);

        // Moves the clock past the advert's length so the close counts as watched.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AdvertPangolin.ADVERT_LENGTH_MS));
        CloseAdvert();
        assertTrue(main.GetTopView() instanceof DeviceListView);
        long lEnd = SharedPreferencesUtil.GetShareLong(main, SharedPreferencesUtil.ADVERTLEFTTIME);
        // The end time must be within one second of now plus 30 minutes.
        assertEquals(System.currentTimeMillis() + 30 * 60 * 1000, lEnd, 1000);

        CircularProgressView ring = main.findViewById(R.id.progress);
        AppRun.WaitFor("the ring", 5000, () -> ring.getVisibility() == View.VISIBLE);
        AppRun.Click(ring);
        assertTrue(main.GetTopView() instanceof AdvertView);
        CloseAdvert();
        assertTrue(main.GetTopView() instanceof DeviceListView);
        // Closed without the clock moving, the replay keeps the end time saved before.
        assertEquals(lEnd, SharedPreferencesUtil.GetShareLong(main, SharedPreferencesUtil.ADVERTLEFTTIME));

        AppRun.TapDevice(main);
        assertTrue(main.GetTopView() instanceof LoginMenuView);
    }
}
