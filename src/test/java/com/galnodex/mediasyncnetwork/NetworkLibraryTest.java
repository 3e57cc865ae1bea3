/*
 * Checks three parts of the network library's factory: device discovery reported as notice
 * broadcasts, the MD5 helper against known digests, and SendFile failing toward a closed port.
 */
package com.galnodex.mediasyncnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galnodex.MediaSync.AppRun;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkLibraryTest {

    @Test
    public void discoveryAnnouncesTheDevice() throws Exception {
        AppRun.Device();
        Context app = RuntimeEnvironment.getApplication();
        List<String> values = new ArrayList<>();
        // Registered before the scan starts so no notice is lost; the value extra of each notice
        // is appended in arrival order.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getStringExtra("value"));
            }
        }, new IntentFilter(MediaSyncNetworkFactory.NOTIFY_NOTICE), Context.RECEIVER_NOT_EXPORTED);

        MediaSyncNetworkFactory.GetInstance().DetectDevice(app, 1);

        // earlier tests' scans may still post notices: the device's, then the end of a scan
        String found = "{\"btype\":\"0\",\"ipaddr\":\"" + AppRun.DEVICE_ADDR + "\"}", end = "{\"btype\":\"1\"}";
        // Needs the device's notice and then an end notice after its first occurrence. For
        // example, [end, found, end] passes, while [found] or [end, found] keeps waiting.
        AppRun.WaitFor("the device's notice, then the scan's end", 5000,
                () -> values.contains(found) && values.subList(values.indexOf(found), values.size()).contains(end));
    }

    @Test
    public void md5OfAKnownText() {
        // Expects 32 lowercase hex digits, and a digest rather than an error for empty input.
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", MediaSyncNetworkFactory.GetStringMd5("The quick brown fox jumps over the lazy dog"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MediaSyncNetworkFactory.GetStringMd5(""));
    }

    @Test
    public void sendToAClosedPortFails() throws Exception {
        File file = File.createTempFile("media", ".bin");
        // The callback does nothing because only the false result is checked.
        assertTrue(!MediaSyncNetworkFactory.GetInstance().SendFile(file.getPath(), "x", "127.0.0.9", 9, json -> { }));
    }
}
