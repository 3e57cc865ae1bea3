/*
 * Runs the app against a local update server and checks three things: the offer of version 1.0.1,
 * the download, and the hand-off to the package installer. setUp resets the app process and
 * device, fills the 300 KB package from a fixed seed, and starts the server, which tearDown stops
 * after each test. Offered waits up to 5 s for the newest dialog to be an UpdateDialog and returns
 * it.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.galnodex.MediaSync.Custom.UpdateDialog;
import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.stubs.UpdateServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    UpdateServerStandIn mServer;
    /**
     * 300 * 1024 bytes, which the dialog is expected to show as 300KB.
     */
    final byte[] mApk = new byte[300 * 1024];

    @Before
    public void setUp() throws Exception {
        AppRun.FreshProcess();
        AppRun.FreshDevice(true);
        new Random(7).nextBytes(mApk);
        mServer = new UpdateServerStandIn("127.0.0.3", 80);
        mServer.Start();
    }

    @After
    public void tearDown() {
        mServer.Stop();
    }

    static UpdateDialog Offered() throws InterruptedException {
        AppRun.WaitFor("the update dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerVersionDownloadsAndGoesToTheInstaller() throws Exception {
        mServer.Offer("1.0.1", mApk);
        MainActivity main = AppRun.StartApp();
        UpdateDialog dialog = Offered();
        assertEquals("版本号:V1.0.1 大小:300KB", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());

        // Tapping the title starts the download, and the same view is expected to read 100% by the
        // time the installer starts.
        AppRun.Click(dialog.findViewById(R.id.tv_title));
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] install = new Intent[1];
        AppRun.WaitFor("the installer", 5000, () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package must be handed over as a content URI of the app's own provider, with read
        // permission granted. The bytes read back through that URI must equal the offer.
        assertEquals("com.galnodex.MediaSync.provider", install[0].getData().getAuthority());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        File downloaded = new File(new File(main.getExternalCacheDir(), "Download"), "mediasync.apk");
        assertArrayEquals(mApk, Files.readAllBytes(downloaded.toPath()));
        try (InputStream in = main.getContentResolver().openInputStream(install[0].getData())) {
            assertArrayEquals(mApk, in.readAllBytes());
        }
    }

    @Test
    public void aFailedDownloadClosesTheDialog() throws Exception {
        mServer.Offer("1.0.1", mApk);
        AppRun.StartApp();
        Dialog dialog = Offered();
        // The offer is swapped for an empty package only after the dialog is up, so the dialog
        // still describes the first offer while the tap meets the empty one.
        mServer.Offer("1.0.1", new byte[0]);
        AppRun.Click(dialog.findViewById(R.id.tv_title));
        AppRun.WaitFor("the dialog to close", 5000, () -> !dialog.isShowing());
    }
}
