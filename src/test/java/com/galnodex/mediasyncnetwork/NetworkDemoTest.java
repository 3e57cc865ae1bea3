package com.galnodex.mediasyncnetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnodex.MediaSync.AppRun;
import com.galnodex.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class NetworkDemoTest {
    // the demo's fixed video path: this run creates it
    static final File VIDEO = new File("/storage/emulated/0/DCIM/Camera/VID_20200325_221127.mp4");

    /** Taps the demo and returns what it printed until it printed the given text. */
    static String Tap(MainActivity demo, String until) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            long start = System.nanoTime();
            AppRun.Click(demo.findViewById(R.id.tv_addbroadcast));
            // the transfer runs off the UI thread: the tap returns at once
            assertTrue(System.nanoTime() - start < 2000000000L);
            // Polls the captured output for up to 10 s, since the demo prints from its own thread.
            AppRun.WaitFor(until, 10000, () -> printed.toString().contains(until));
        } finally {
            // Restored even when the wait fails, so later output goes to the console again.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void aTapSendsTheVideoToTheDevice() throws Exception {
        byte[] video = new byte[150000];
        new Random(3).nextBytes(video);
        VIDEO.getParentFile().mkdirs();
        Files.write(VIDEO.toPath(), video);
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a device that does not answer yet
        try (ServerSocket silent = new ServerSocket(9080, 1, InetAddress.getByName(MainActivity.SERVERIP_ADDR))) {
            // Leaves the connection queued in the backlog of 1 for 3 s with nothing read or
            // written, then accepts it and closes it at once.
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    silent.accept().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            Tap(demo, "server unreachable");
        }

        DeviceStandIn device = new DeviceStandIn(MainActivity.SERVERIP_ADDR, 9080, 9091, Files.createTempDirectory("device").toFile());
        // false means no UDP discovery socket is opened; only web port 9080 and file port 9091 are
        // served.
        device.Start(false);
        try {
            Tap(demo, "\"status\":0");
            File[] received = new File(device.Root(), "incoming").listFiles();
            assertEquals(1, received.length);
            // The file is listed as soon as it exists, so its length is awaited before the bytes
            // are compared.
            AppRun.WaitFor("the whole file on the device", 5000, () -> received[0].length() == video.length);
            assertArrayEquals(video, Files.readAllBytes(received[0].toPath()));
        } finally {
            device.Stop();
            VIDEO.delete();
        }
    }
}
