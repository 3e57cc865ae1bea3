package com.galnodex.mediasyncnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galnodex.MediaSync.AppRun;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.mediasyncnetwork.Native.NetWorkUtil;
import com.galnodex.stubs.DeviceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkLibraryTest {

    @Test
    public void discoveryAnnouncesTheDevice() throws Exception {
        AppRun.Device();
        Context app = RuntimeEnvironment.getApplication();
        List<String> values = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getStringExtra("value"));
            }
        }, new IntentFilter(MediaSyncNetworkFactory.NOTIFY_NOTICE), Context.RECEIVER_NOT_EXPORTED);

        MediaSyncNetworkFactory.GetInstance().DetectDevice(app, 1);

        AppRun.WaitFor("a NOTIFY_NOTICE", 5000, () -> !values.isEmpty());
        JSONObject notice = new JSONObject(values.get(0));
        assertEquals("0", notice.getString("btype"));
        assertEquals(AppRun.DEVICE_ADDR, notice.getString("ipaddr"));
    }

    @Test
    public void commandsReachTheDeviceOrGiveNull() throws Exception {
        DeviceStandIn device = AppRun.Device();
        JSONObject info = NetWorkUtil.GetDeviceInfo(AppRun.DEVICE_ADDR, 80);
        assertEquals(1, info.getInt("status"));
        assertEquals(device.DeviceName(), info.getString("devname"));

        assertNull(NetWorkUtil.GetDeviceInfo("127.0.0.9", 80));
    }

    @Test
    public void uploadedFileIsHeldByTheDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn("127.0.0.5", 8080, 8081, Files.createTempDirectory("device").toFile());
        device.Start(false);
        try {
            MediaSyncNetworkFactory factory = MediaSyncNetworkFactory.GetInstance();
            File media = AppRun.MediaFile("IMG_0001.jpg");
            String md5 = MediaSyncNetworkFactory.GetFileMd5(media.getPath());
            assertEquals(1, factory.SendCmdMessage("{\"otype\":1000,\"paitime\":\"100\",\"devname\":\"phone\",\"mediatype\":\"1\",\"llen\":\"" + media.length() + "\"}", "127.0.0.5", 8080).getInt("status"));
            assertEquals(1, factory.SendCmdMessage("{\"otype\":1002,\"md5\":\"" + md5 + "\"}", "127.0.0.5", 8080).getInt("status"));
            assertTrue(MediaSyncNetworkFactory.DiskInfo("127.0.0.5", 8080).getLong("total") > 0);

            long id = AppRun.PutOnDevice("127.0.0.5", 8080, media, 100, 1);

            assertEquals(1, MediaSyncNetworkFactory.GetDeviceInfo("127.0.0.5", 8080).getLong("mediacount"));
            JSONObject item = MediaSyncNetworkFactory.MediaItemInfo("127.0.0.5", 8080, id).getJSONArray("items").getJSONObject(0);
            assertEquals(media.length(), item.getLong("msize"));
            assertEquals(md5, MediaSyncNetworkFactory.GetFileMd5(new File(device.Root(), "media/" + item.getString("maddr")).getPath()));
            assertEquals("media exist", factory.SendCmdMessage("{\"otype\":1002,\"md5\":\"" + md5 + "\"}", "127.0.0.5", 8080).getString("info"));
        } finally {
            device.Stop();
        }
    }

    @Test
    public void md5OfAKnownText() {
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", MediaSyncNetworkFactory.GetStringMd5("The quick brown fox jumps over the lazy dog"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MediaSyncNetworkFactory.GetStringMd5(""));
    }

    @Test
    public void sendToAClosedPortFails() throws Exception {
        File file = File.createTempFile("media", ".bin");
        List<JSONObject> progress = new ArrayList<>();
        assertTrue(!MediaSyncNetworkFactory.GetInstance().SendFile(file.getPath(), "x", "127.0.0.9", 9, progress::add));
        assertNotNull(file);
    }
}
