/*
 * Checks the app's logging under Robolectric. A scan run through LocalMediaTest.OpenLocalMedia
 * writes its lines to mediasync.log in the external files directory. An uncaught exception on a
 * plain thread leaves exactly one crash-<digits>.log file there, starting with the message and
 * carrying the stack trace.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Before
    public void setUp() throws Exception {
        AppRun.ReadyDevice();
        HostMediaStore.Install();
        HostMediaStore.Add("IMG_0001.jpg", "Camera", 64, 48, 1715000000L, 0);
    }

    @Test
    public void theScanWritesItsLinesToTheLogFile() throws Exception {
        Context app = LocalMediaTest.OpenLocalMedia().getContext();
        // The log is read whole as UTF-8 from the app's external files directory, and the full
        // text goes into each assertion message for diagnosis.
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "mediasync.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("PhotoManager start"));
        // With one seeded item, the scan's progress line must appear as 0/1.
        assertTrue(log, log.contains("0/1"));
        assertTrue(log, log.contains("PhotoManager end 2"));
    }

    @Test
    public void anUncaughtExceptionOnAWorkerLeavesACrashFile() throws Exception {
        // The thread has no handler of its own, so the app's default handler for uncaught
        // exceptions must write the file.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("the worker broke");
        });
        worker.start();
        worker.join();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The file may appear after join returns, so the test polls until exactly one name matches
        // crash- followed by digits and .log.
        AppRun.WaitFor("the crash file", 5000, () -> dir.listFiles((d, name) -> name.matches("crash-\\d+\\.log")).length == 1);
        File crash = dir.listFiles((d, name) -> name.startsWith("crash-"))[0];
        String text = new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("the worker broke"));
        // The stack trace names the throwing lambda's class, so the file must hold more than the
        // message.
        assertTrue(text, text.contains("LogTest"));
        assertEquals(1, dir.listFiles((d, name) -> name.startsWith("crash-")).length);
    }
}
