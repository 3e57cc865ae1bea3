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
            File media = File.createTempFile("media", ".jpg");
            byte[] bytes = new byte[200000];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
            try (FileOutputStream out = new FileOutputStream(media)) {
                out.write(bytes);
            }
            File thumb = File.createTempFile("thumb", ".jpg");
            Files.write(thumb.toPath(), new byte[]{1, 2, 3});
            String md5 = MediaSyncNetworkFactory.GetFileMd5(media.getPath());

            assertEquals(1, factory.SendCmdMessage("{\"otype\":1000,\"paitime\":\"100\",\"devname\":\"phone\",\"mediatype\":\"1\",\"llen\":\"200000\"}", "127.0.0.5", 8080).getInt("status"));
            assertEquals(1, factory.SendCmdMessage("{\"otype\":1002,\"md5\":\"" + md5 + "\"}", "127.0.0.5", 8080).getInt("status"));
            assertTrue(MediaSyncNetworkFactory.DiskInfo("127.0.0.5", 8080).getLong("total") > 0);
            String thumbSlot = Send(factory, thumb);
            List<JSONObject> progress = new ArrayList<>();
            JSONObject slot = factory.SendCmdMessage("{\"otype\":1004,\"filesize\":\"200000\"}", "127.0.0.5", 8080);
            assertTrue(factory.SendFile(media.getPath(), slot.getString("filename"), "127.0.0.5", slot.getInt("conport"), progress::add));
            JSONObject report = new JSONObject().put("otype", 1006).put("fname", "a.jpg").put("sfile", thumbSlot).put("slen", 3)
                    .put("lfile", slot.getString("filename")).put("llen", 200000).put("paitime", 100).put("mediatype", 1)
                    .put("md5", md5).put("weizhi", "0&0").put("devicename", "phone").put("utimesec", 200);
            String maddr = factory.SendCmdMessage(report.toString(), "127.0.0.5", 8080).getString("file");

            assertEquals(1, MediaSyncNetworkFactory.GetDeviceInfo("127.0.0.5", 8080).getLong("mediacount"));
            JSONObject item = MediaSyncNetworkFactory.MediaItemInfo("127.0.0.5", 8080, 1).getJSONArray("items").getJSONObject(0);
            assertEquals(maddr, item.getString("maddr"));
            assertEquals(200000, item.getLong("msize"));
            assertEquals(md5, MediaSyncNetworkFactory.GetFileMd5(new File(device.Root(), "media/" + maddr).getPath()));
            assertEquals("media exist", factory.SendCmdMessage("{\"otype\":1002,\"md5\":\"" + md5 + "\"}", "127.0.0.5", 8080).getString("info"));
        } finally {
            device.Stop();
        }
    }

    static String Send(MediaSyncNetworkFactory factory, File file) throws Exception {
        JSONObject slot = factory.SendCmdMessage("{\"otype\":1004,\"filesize\":\"" + file.length() + "\"}", "127.0.0.5", 8080);
        assertTrue(factory.SendFile(file.getPath(), slot.getString("filename"), "127.0.0.5", slot.getInt("conport"), json -> { }));
        return slot.getString("filename");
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
