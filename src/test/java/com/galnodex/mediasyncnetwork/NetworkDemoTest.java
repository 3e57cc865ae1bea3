package com.galnodex.mediasyncnetwork;

import static org.junit.Assert.assertArrayEquals;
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
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class NetworkDemoTest {
    // the demo's fixed video path: this run creates it
    static final File VIDEO = new File("/storage/emulated/0/DCIM/Camera/VID_20200325_221127.mp4");

    static String Tap(MainActivity demo) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AppRun.Click(demo.findViewById(R.id.tv_addbroadcast));
        } finally {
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

        assertTrue(Tap(demo).contains("server unreachable"));

        DeviceStandIn device = new DeviceStandIn(MainActivity.SERVERIP_ADDR, 9080, 9091, Files.createTempDirectory("device").toFile());
        device.Start(false);
        try {
            String printed = Tap(demo);
            assertTrue(printed, printed.contains("\"status\":1"));
            assertArrayEquals(video, Files.readAllBytes(new File(device.Root(), "incoming/1.mp4").toPath()));
        } finally {
            device.Stop();
            VIDEO.delete();
        }
    }
}
