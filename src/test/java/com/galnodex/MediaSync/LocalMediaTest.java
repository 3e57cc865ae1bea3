/*
 * Drives the local media page through the app's own screens under Robolectric and checks the grid
 * its scan fills. setUp readies the device and seeds the host media store with two Camera items
 * and one Screenshots item, a minute apart. Each test reaches the page through OpenLocalMedia,
 * then reads the rows through Grid and the items behind them through PhotoManager.GetInstance. The
 * tests cover ignoring and restoring an item across a restart, the locations read from EXIF and
 * video metadata, refused storage access, and the preview, map and upload pages opened from the
 * grid.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.View.LocalIgnoreMediaView;
import com.galnodex.MediaSync.UI.View.BaiDuDiTuView;
import com.galnodex.MediaSync.UI.View.LocalMediaView;
import com.galnodex.MediaSync.UI.View.MediaPlayerLocalView;
import com.galnodex.MediaSync.UI.View.UpLoadMediaView;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.player.MediaPlayerView;
import com.galnodex.sdk.BaseActivity;
import com.galnodex.sdk.BaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    @Before
    public void setUp() throws Exception {
        AppRun.ReadyDevice();
        HostMediaStore.Install();
        // The times are seconds a minute apart. The tests expect the newest Camera item first, so
        // the video (1715000060) sits at position 0 and this photo at position 1. The Screenshots
        // item is the one left out, since the grid shows two of the three.
        HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, 1715000000L, 0);
        HostMediaStore.Add("VID_0002.mp4", "Camera", 64, 48, 1715000060L, 2000);
        HostMediaStore.Add("IMG_0003.jpg", "Screenshots", 48, 64, 1715000120L, 0);
    }

    /** From the start: the device's menu, its local media entry, the scan allowed to read the media. */
    static BaseView OpenLocalMedia() throws Exception {
        MainActivity main = AppRun.StartApp();
        AppRun.TapDevice(main);
        // PageCall sends the route the menu page itself would send, so the test follows the same
        // path as a tap in the menu.
        AppRun.PageCall(main.GetTopView(), "/localmedia", "");
        // The scan asks for storage permissions before it reads the store. Without this grant the
        // page stays empty, as withoutStorageAccessThePageStaysEmptyAndBackLeavesIt shows.
        AppRun.AllowRequestedPermissions(main);
        // The page becomes the top view only after the permission answer, so the test polls for up
        // to ten seconds instead of asserting at once.
        AppRun.WaitFor("the local media", 10000, () -> main.GetTopView() instanceof LocalMediaView);
        return main.GetTopView();
    }

    static RecyclerView Grid(BaseView page) throws InterruptedException {
        RecyclerView grid = page.findViewById(R.id.rcv_main);
        // findViewHolderForAdapterPosition(0) returns null until the RecyclerView has laid out its
        // first row. Waiting for either an empty adapter or a bound first holder lets callers
        // index rows without null checks.
        AppRun.WaitFor("the grid", 5000, () -> grid.getAdapter().getItemCount() == 0 || grid.findViewHolderForAdapterPosition(0) != null);
        return grid;
    }

    @Test
    public void theScanShowsTheCameraItemsAndIgnoredOnesStayOut() throws Exception {
        BaseView page = OpenLocalMedia();
        RecyclerView grid = Grid(page);
        assertEquals(2, grid.getAdapter().getItemCount());
        PhotoManager photos = PhotoManager.GetInstance(page.getContext());
        assertEquals("VID_0002.mp4", photos.GetItemByPosition(0).strName);
        assertEquals("IMG_0001.jpg", photos.GetItemByPosition(1).strName);

        // A long-click selects the row, img_remove asks to remove the selection, and btn_right
        // confirms the dialog. All three steps are needed before the grid drops the item.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AppRun.Click(page.findViewById(R.id.img_remove));
        AppRun.Click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        assertEquals(1, grid.getAdapter().getItemCount());
        // The ignored item's id is kept in shared preferences as a string, which is why it
        // survives the FreshProcess below.
        assertEquals("2", SharedPreferencesUtil.GetShareString(page.getContext(), SharedPreferencesUtil.IGNOREIDS));

        // a restart and a new scan
        AppRun.FreshProcess();
        // The new scan runs in a fresh process and still leaves the video out, so the exclusion
        // comes from the stored IGNOREIDS and not from memory.
        BaseView again = OpenLocalMedia();
        RecyclerView newGrid = Grid(again);
        assertEquals(1, newGrid.getAdapter().getItemCount());
        assertEquals("IMG_0001.jpg", PhotoManager.GetInstance(again.getContext()).GetItemByPosition(0).strName);
        // With one item ignored, the ignored-items button is visible and opens
        // LocalIgnoreMediaView on top.
        View ignored = again.findViewById(R.id.img_unsubmit);
        assertEquals(View.VISIBLE, ignored.getVisibility());
        AppRun.Click(ignored);
        BaseView ignoreList = again.GetActivity().GetTopView();
        assertTrue(ignoreList instanceof LocalIgnoreMediaView);
        RecyclerView ignoreGrid = Grid(ignoreList);
        assertEquals(1, ignoreGrid.getAdapter().getItemCount());

        ignoreGrid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AppRun.Click(ignoreList.findViewById(R.id.img_remove));
        AppRun.Click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        // Restoring from the ignore list updates the earlier page's grid behind it, and that
        // update is not immediate. The test therefore polls newGrid until it holds 2 rows instead
        // of asserting once.
        AppRun.WaitFor("the item back in local media", 5000, () -> newGrid.getAdapter().getItemCount() == 2);
        // Once the last ignored item is restored, the stored list becomes the empty string.
        assertEquals("", SharedPreferencesUtil.GetShareString(again.getContext(), SharedPreferencesUtil.IGNOREIDS));
    }

    @Test
    public void theScanKeepsTheSignsOfPlacesAndGoesPastItemsItCannotRead() throws Exception {
        // a photo and a video taken in the west, a photo gone from storage
        Uri south = HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, 1715000200L, 0);
        // The GPS tag is written into the file itself, so the scan must read it from the EXIF
        // data.
        ExifInterface exif = new ExifInterface(HostMediaStore.FileOf(south));
        exif.setLatLong(-33.45, -70.66);
        exif.saveAttributes();
        Uri west = HostMediaStore.Add("VID_0002.mp4", "Camera", 64, 48, 1715000260L, 2000);
        // The shadow retriever returns this ISO 6709 string for the file's path. The scan must
        // split it into +40.7128 latitude and -074.0060 longitude.
        ShadowMediaMetadataRetriever.addMetadata(HostMediaStore.FileOf(west).getPath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+40.7128-074.0060/");
        // The store row stays while the file is gone, so the scan meets an item it cannot read.
        HostMediaStore.FileOf(HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, 1715000380L, 0)).delete();

        BaseView page = OpenLocalMedia();
        // There are five Camera rows: two from setUp and three added here, counting the deleted
        // one. Newest first gives 1715000380 (deleted) at 0, the video at 260 at 1, and the photo
        // at 200 at 2. The unreadable item is listed and does not stop the scan.
        assertEquals(5, Grid(page).getAdapter().getItemCount());
        PhotoManager photos = PhotoManager.GetInstance(page.getContext());
        // GetAddr is keyed by the item's iItemIndex, not by its grid position, so the position is
        // first mapped to its item.
        Location photo = photos.GetAddr(photos.GetItemByPosition(2).iItemIndex);
        assertEquals(-33.45, photo.getLatitude(), 0.001);
        assertEquals(-70.66, photo.getLongitude(), 0.001);
        Location video = photos.GetAddr(photos.GetItemByPosition(1).iItemIndex);
        assertEquals(40.7128, video.getLatitude(), 0.001);
        assertEquals(-74.006, video.getLongitude(), 0.001);
    }

    @Test
    public void withoutStorageAccessThePageStaysEmptyAndBackLeavesIt() throws Exception {
        BaseView page = OpenLocalMedia();
        BaseActivity main = page.GetActivity();
        // Going back to the menu keeps the same activity, so the page can be opened again there
        // with the permission taken away.
        AppRun.Back(main);
        BaseView menu = main.GetTopView();
        // the user takes the storage access back in the system's settings
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.PageCall(menu, "/localmedia", "");
        // This first request asks for two permissions, so two answers are given. Refusing them
        // still keeps the items the scan already holds, per the comment that follows.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        AppRun.AnswerRequestedPermissions(main, refused); // the scan's request: its items are kept
        AppRun.WaitFor("the local media", 5000, () -> main.GetTopView() instanceof LocalMediaView);
        // A second request for one permission is refused. After that the grid has no adapter at
        // all, rather than an empty one.
        AppRun.AnswerRequestedPermissions(main, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(null, ((RecyclerView) main.GetTopView().findViewById(R.id.rcv_main)).getAdapter());

        AppRun.Back(main);
        // Back leaves the empty page and returns to the very menu instance opened earlier.
        assertTrue(main.GetTopView() == menu);
    }

    @Test
    public void anItemPreviewsAndTheShownItemsUpload() throws Exception {
        BaseView page = OpenLocalMedia();
        BaseActivity main = page.GetActivity();
        // Position 0 is the newest Camera item, the video, so the preview opens a player.
        AppRun.Click(Grid(page).findViewHolderForAdapterPosition(0).itemView);
        BaseView preview = main.GetTopView();
        assertTrue(preview instanceof MediaPlayerLocalView);
        MediaPlayerView player = preview.findViewById(R.id.mediaplayerview);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The video view gets a surface here so playback can start under Robolectric; without it
        // IsPlaying would not become true.
        HostMediaStore.ShowSurface(player.GetVideoView());
        AppRun.WaitFor("the video playing", 5000, () -> player.GetVideoView().IsPlaying());

        // Tag 10000 marks the place text. Its grandparent is the row that takes the click and
        // opens BaiDuDiTuView.
        TextView place = (TextView) preview.findViewWithTag(10000);
        AppRun.Click((View) place.getParent().getParent());
        assertTrue(main.GetTopView() instanceof BaiDuDiTuView);

        // Two back keys are needed: the first leaves the map, the second leaves the preview.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.GetTopView() instanceof LocalMediaView);
        // The header's right button opens UpLoadMediaView with the two items the grid shows.
        AppRun.HeadClick(main, R.id.rl_headright);
        assertTrue(main.GetTopView() instanceof UpLoadMediaView);
        assertEquals(2, ((RecyclerView) main.GetTopView().findViewById(R.id.rcv_main)).getAdapter().getItemCount());
    }
}
