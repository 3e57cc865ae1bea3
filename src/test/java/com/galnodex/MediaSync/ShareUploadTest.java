/*
 * Tests media shared into the app by another app, through to upload on the device. Share builds an
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent and starts SharedActivity, which hands the items to
 * MainActivity's share panel. Upload taps the device, submits on UpLoadMediaView and waits for the
 * header to show the end state. The tests check what the device stores, that a copy found by MD5
 * is not sent twice, that a silent device fails after three tries, cancelling and refusing shares,
 * and a share reaching an already running app.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.SharedActivity;
import com.galnodex.MediaSync.UI.View.DeviceListView;
import com.galnodex.MediaSync.UI.View.LoginMenuView;
import com.galnodex.MediaSync.UI.View.UpLoadMediaView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.stubs.DeviceStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {
    /**
     * A capture time in seconds, used for the store's items and compared with the paitime the
     * device records.
     */
    static final long MAY_2024 = 1715000000L;

    @Before
    public void setUp() throws Exception {
        AppRun.ReadyDevice();
        HostMediaStore.Install();
    }

    /** Another app shares the items; SharedActivity hands them to MainActivity. */
    static MainActivity Share(Uri... uris) {
        // A single URI goes as one EXTRA_STREAM extra; several go as a parcelable ArrayList under
        // ACTION_SEND_MULTIPLE.
        Intent share = new Intent(uris.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        share.setType("image/*");
        if (uris.length == 1) share.putExtra(Intent.EXTRA_STREAM, uris[0]);
        else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        SharedActivity shared = Robolectric.buildActivity(SharedActivity.class, share).setup().get();
        // Launch follows the activity SharedActivity started and returns the MainActivity it
        // reaches.
        return AppRun.Launch(shared, MainActivity.class);
    }

    static int SharedItems(MainActivity main) {
        View panel = main.findViewById(R.id.view_share);
        // A hidden panel counts as 0 even if its adapter still holds items.
        return panel.getVisibility() == View.VISIBLE ? ((RecyclerView) panel.findViewById(R.id.rcv_main)).getAdapter().getItemCount() : 0;
    }

    static String RightText(BaseView page) {
        return ((TextView) page.GetHeadView().findViewById(R.id.tv_right)).getText().toString();
    }

    /** Taps the device, then the upload page's submit; returns the page when the uploads have ended. */
    static BaseView Upload(MainActivity main) throws Exception {
        AppRun.TapDevice(main);
        BaseView page = main.GetTopView();
        assertTrue(page instanceof UpLoadMediaView);
        AppRun.HeadClick(main, R.id.rl_headright);
        // Uploads run in the background; they have ended when the header's right text is empty
        // (all sent) or shows the retry label.
        AppRun.WaitFor("the uploads to end", 30000, () -> {
            String text = RightText(page);
            return text.isEmpty() || text.equals(Language.Text("重传"));
        });
        return page;
    }

    static String Status(BaseView page, int row) {
        RecyclerView list = page.findViewById(R.id.rcv_main);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void sharedItemsEndOnTheDevice() throws Exception {
        Uri image = HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, MAY_2024, 0);
        Uri video = HostMediaStore.Add("VID_0002.mp4", "Camera", 64, 48, MAY_2024 + 60, 2000);
        MainActivity main = Share(image, video);
        assertEquals(2, SharedItems(main));

        BaseView page = Upload(main);
        assertEquals("", RightText(page));
        // Each row's status reads S for an item the device holds.
        assertEquals("S", Status(page, 0));
        assertEquals("S", Status(page, 1));
        List<JSONObject> items = AppRun.Device().Items();
        assertEquals(2, items.size());
        JSONObject photo = items.get(0), movie = items.get(1);
        assertEquals("IMG_0001.jpg", photo.getString("fname"));
        // Size, capture time and MD5 of the local file must match what the device recorded for the
        // photo.
        assertEquals(HostMediaStore.FileOf(image).length(), photo.getLong("msize"));
        assertEquals(MAY_2024, photo.getLong("paitime"));
        assertEquals(MediaSyncNetworkFactory.GetFileMd5(HostMediaStore.FileOf(image).getPath()), photo.getString("md5"));
        assertEquals("VID_0002.mp4", movie.getString("fname"));
        // The 2000 ms duration from the store is sent as whole seconds, "2".
        assertEquals("2", movie.getString("dur"));
        assertTrue(movie.getString("weizhi").startsWith("121.47"));
        // The stored file under media/ on the device must have the local file's length.
        assertEquals(HostMediaStore.FileOf(video).length(), new File(AppRun.Device().Root(), "media/" + movie.getString("maddr")).length());
        assertEquals(2, MediaSyncNetworkFactory.GetDeviceInfo(AppRun.DEVICE_ADDR, 80).getLong("mediacount"));
    }

    @Test
    public void anItemTheDeviceHoldsIsNotSentAgain() throws Exception {
        Uri image = HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, MAY_2024, 0);
        Upload(Share(image));
        assertEquals(1, AppRun.Device().Items().size());

        // the same picture again, saved at another time: only its MD5 tells
        Uri copy = HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, MAY_2024 + 3600, 0);
        BaseView page = Upload(Share(copy));
        // The copy has a different capture time but the same content. Its MD5 matches what the
        // device holds, so it is marked S without a second item on the device.
        assertEquals("S", Status(page, 0));
        assertEquals(1, AppRun.Device().Items().size());
    }

    @Test
    public void anUnreachableDeviceFailsTheItemAfterThreeTries() throws Exception {
        Uri image = HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, MAY_2024, 0);
        MainActivity main = Share(image);
        AppRun.TapDevice(main);
        BaseView page = main.GetTopView();
        DeviceStandIn device = AppRun.Device();
        // The device is stopped after the upload page opens, so only the uploads fail.
        device.Stop();
        int[] ends = {0};
        // Each NOTIFY_UPLOAD_END broadcast is counted; three tries give three broadcasts before
        // the retry label appears.
        main.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                ends[0]++;
            }
        }, new android.content.IntentFilter("NOTIFY_UPLOAD_END"));

        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.WaitFor("the retry button", 30000, () -> RightText(page).equals(Language.Text("重传")));
        assertEquals(3, ends[0]);
        assertEquals("F", Status(page, 0));
        // The progress text reports one failure.
        assertTrue(((TextView) page.findViewById(R.id.tv_process)).getText().toString().contains(Language.Text("失败数") + ":1"));
    }

    @Test
    public void theSharePanelCanBeCancelledAndAnUnusableShareIsRefused() throws Exception {
        Uri image = HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, MAY_2024, 0);
        MainActivity main = Share(image);
        assertEquals(1, SharedItems(main));
        AppRun.Click(main.findViewById(R.id.img_closeshare));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming the close empties the panel, so tapping the device opens LoginMenuView
        // instead of the upload page.
        AppRun.Click(confirm.findViewById(R.id.btn_right));
        assertEquals(0, SharedItems(main));
        AppRun.TapDevice(main);
        assertTrue(main.GetTopView() instanceof LoginMenuView);

        // A text file with zero size cannot be used: a system error toast shows and no panel
        // opens.
        Uri text = HostMediaStore.Add("notes.txt", "Download", 0, 0, MAY_2024, 0);
        main = Share(text);
        assertEquals(Language.Text("系统异常"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SharedItems(main));
    }

    @Test
    public void aShareReachesTheRunningAppAndClosesItsPages() throws Exception {
        MainActivity main = AppRun.StartApp();
        AppRun.TapDevice(main);
        assertTrue(main.GetTopView() instanceof LoginMenuView);

        Uri image = HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, MAY_2024, 0);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
        // Relaunch hands the new share to the running MainActivity, which closes its open pages
        // back to DeviceListView and shows the shared item.
        AppRun.Relaunch(Robolectric.buildActivity(SharedActivity.class, share).setup().get());

        assertTrue(main.GetTopView() instanceof DeviceListView);
        assertEquals(1, SharedItems(main));
    }
}
