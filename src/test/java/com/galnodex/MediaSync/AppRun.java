package com.galnodex.MediaSync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.SplashActivity;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.stubs.DeviceStandIn;

import org.json.JSONObject;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.sdk.BaseActivity;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;
import com.galnodex.sdk.NotificationInstance;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the device stand-in (one per test JVM, on 127.0.0.2, web port 80, file port 9090,
 * answering discovery), a fresh start of the app's singletons for each test, and the app's start as
 * a user goes through it.
 */
public class AppRun {
    /**
     * The loopback address that the test device binds and that tests type in.
     */
    public static final String DEVICE_ADDR = "127.0.0.2";
    static DeviceStandIn sDevice;

    public static DeviceStandIn Device() throws Exception {
        // On first use a device that answers discovery is started.
        if (sDevice == null) FreshDevice(true);
        return sDevice;
    }

    /** A device stand-in that holds nothing yet; out of the scan's reach without discovery. */
    public static DeviceStandIn FreshDevice(boolean bDiscovery) throws Exception {
        // The old device is stopped first, because the new one binds the same address and ports.
        if (sDevice != null) sDevice.Stop();
        // A new temporary directory, so the device starts with no media.
        sDevice = new DeviceStandIn(DEVICE_ADDR, 80, 9090, Files.createTempDirectory("device").toFile());
        sDevice.Start(bDiscovery);
        return sDevice;
    }

    /** Uploads a file to the stand-in as the upload sequence does; returns the item's id. */
    public static long PutOnDevice(String ip, int port, File media, long paitime, int mediatype) throws Exception {
        MediaSyncNetworkFactory factory = MediaSyncNetworkFactory.GetInstance();
        File thumb = File.createTempFile("thumb", ".jpg");
        Files.write(thumb.toPath(), new byte[]{1, 2, 3});
        // Asks for a slot of the given size. The reply names the file and the port to send it to.
        // The thumbnail is 3 bytes, matching "filesize" and "slen".
        JSONObject thumbSlot = factory.SendCmdMessage("{\"otype\":1004,\"filesize\":\"3\"}", ip, port);
        // Progress of the send is ignored.
        assertTrue(factory.SendFile(thumb.getPath(), thumbSlot.getString("filename"), ip, thumbSlot.getInt("conport"), json -> { }));
        JSONObject slot = factory.SendCmdMessage("{\"otype\":1004,\"filesize\":\"" + media.length() + "\"}", ip, port);
        assertTrue(factory.SendFile(media.getPath(), slot.getString("filename"), ip, slot.getInt("conport"), json -> { }));
        // Reports the upload with both slot file names and lengths. "utimesec" is set 100 s after
        // "paitime".
        JSONObject report = new JSONObject().put("otype", 1006).put("fname", media.getName()).put("sfile", thumbSlot.getString("filename"))
                .put("slen", 3).put("lfile", slot.getString("filename")).put("llen", media.length()).put("paitime", paitime)
                .put("mediatype", mediatype).put("md5", MediaSyncNetworkFactory.GetFileMd5(media.getPath()))
                .put("weizhi", "121.473701&31.230400").put("devicename", "phone").put("width", "64").put("height", "48")
                .put("utimesec", paitime + 100);
        String maddr = factory.SendCmdMessage(report.toString(), ip, port).getString("file");
        // The reply's "file" starts with the id and a '-': "17-x" gives 17.
        return Long.parseLong(maddr.substring(0, maddr.indexOf('-')));
    }

    /** A test media file (src/test/resources/media) as a file. */
    public static File MediaFile(String name) throws Exception {
        // A directory of its own, so the file keeps the given name.
        File file = new File(Files.createTempDirectory("media").toFile(), name);
        try (java.io.InputStream in = AppRun.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** A new process, and the stand-in known from before with advert time left: a device ready to open. */
    public static DeviceStandIn ReadyDevice() throws Exception {
        FreshProcess();
        DeviceStandIn device = FreshDevice(true);
        KnownDevice();
        // The saved preferences are written after FreshProcess and the new device, ahead of any
        // app start.
        AdvertTimeLeft();
        return device;
    }

    /** The app's singletons start empty in each test, as in a new process. */
    public static void FreshProcess() throws Exception {
        // Static singletons set to null, so their next use creates them anew.
        Reset("com.galnodex.MediaSync.Util.PhotoManager", "mPhotoManager");
        Reset("com.galnodex.MediaSync.Util.AdvertPangolin", "mAdvertPangolin");
        Reset("com.galnodex.MediaSync.Util.Log", "mLogger");
        // Pages of earlier tests would otherwise still receive notifications.
        ForgetPages();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** The app's process ends and starts again: its Application starts anew from what it saved. */
    public static void Restart() throws Exception {
        FreshProcess();
        // Language is cleared only here, so tests within one process keep the texts already
        // loaded.
        Reset("com.galnodex.MediaSync.Util.Language", "mLanguage");
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The pages of the process before are gone: they get no notifications. */
    static void ForgetPages() throws Exception {
        // The map is emptied in place, and NotificationInstance keeps the same map object.
        Field map = NotificationInstance.class.getDeclaredField("mNotificationMap");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(NotificationInstance.GetInstance())).clear();
    }

    static void Reset(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // A null target sets the static field.
        field.set(null, null);
    }

    /** Runs the main looper, its clock going with real time, until the condition holds. */
    public static void WaitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time. Each pass moves the looper clock 20 ms and sleeps 20 ms,
        // so background threads such as the network and the device can progress.
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // One last run and check, so a failure names what was waited for.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Lets the main looper run for a while (notifications, posted work). */
    public static void Idle(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Starts SplashActivity; returns it after its one-second delay has run. */
    public static SplashActivity StartSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1000 ms of looper time runs the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return splash;
    }

    /** From the start to MainActivity, agreeing to the privacy dialog if it shows. */
    public static MainActivity StartApp() {
        SplashActivity splash = StartSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Agreeing is what lets the splash go on to start MainActivity.
            dialog.findViewById(R.id.btn_agree).performClick();
        }
        return Launch(splash, MainActivity.class);
    }

    static ActivityController<? extends Activity> sController;

    /** Builds the activity that the given one started. */
    public static <T extends Activity> T Launch(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        // Kept so Relaunch can hand a new intent to this same activity.
        sController = controller;
        // Runs work posted while the activity was being created.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The activity that the given one started is already running (launchMode singleTask). */
    public static void Relaunch(Activity from) {
        // The intent goes to the running activity through onNewIntent instead of creating a new
        // one.
        sController.newIntent(shadowOf(from).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void Click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextView under root that shows the text, or null. */
    public static TextView FindText(View root, String text) {
        // The whole text must match. The search is depth-first and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = FindText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a button of the top page's head (R.id.rl_headright, R.id.iv_reback ...). */
    public static void HeadClick(BaseActivity activity, int id) {
        Click(activity.GetTopView().GetHeadView().findViewById(id));
    }

    /** The host's WebView tells the page's client that the page has loaded. */
    public static GalnodexWebView PageLoaded(BaseView page) {
        GalnodexWebView web = page.findViewById(R.id.webview_main);
        // The client is told that the URL loaded last has finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /** A call of the page: JsCallback.jsMethod("<length> <tag><length> <action><value>"). */
    public static void PageCall(BaseView page, String action, String value) {
        GalnodexWebView web = page.findViewById(R.id.webview_main);
        GalnodexWebView.JsCallback callback = (GalnodexWebView.JsCallback) shadowOf(web).getJavascriptInterface("JsCallback");
        // Tag "1" and the action length come first: "/daysel" (7 chars) gives "1 17 /daysel"
        // followed by the value.
        callback.jsMethod("1 1" + action.length() + " " + action + value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page that the web view of a page loaded. */
    public static String Url(BaseView page) {
        return shadowOf((GalnodexWebView) page.findViewById(R.id.webview_main)).getLastLoadedUrl();
    }

    public static void Back(Activity activity) {
        // Only the key-down event is sent, and onKeyDown handles back on it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The last script the app ran in the page (RunJsFunction), without its "javascript:". */
    public static String PageScript(BaseView page) {
        return shadowOf((GalnodexWebView) page.findViewById(R.id.webview_main)).getLastEvaluatedJavascript().substring("javascript:".length());
    }

    /** Saves the stand-in as a device found before, so that the start lists it at once. */
    public static void KnownDevice() {
        // fport "0" and wport "80" match the test device's web port.
        SharedPreferencesUtil.SetShareString(RuntimeEnvironment.getApplication(), SharedPreferencesUtil.PREVDEVICEINFO,
                "[{\"ip\":\"" + DEVICE_ADDR + "\",\"fport\":\"0\",\"wport\":\"80\"}]");
    }

    /** The device list with the stand-in listed. */
    public static RecyclerView DeviceList(MainActivity main) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.rcv_main);
        // Waits up to 20 s, until the row is bound and not just counted.
        WaitFor("the device in the list", 20000, () -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    /** Advert time left from an advert watched before. */
    public static void AdvertTimeLeft() {
        // Ends 30 minutes ahead, as one watched advert gives.
        SharedPreferencesUtil.SetShareLong(RuntimeEnvironment.getApplication(), SharedPreferencesUtil.ADVERTLEFTTIME,
                System.currentTimeMillis() + 30 * 60 * 1000);
    }

    /** The user allows what the activity last asked for. */
    public static void AllowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED.
        AnswerRequestedPermissions(activity, new int[request.requestedPermissions.length]);
    }

    /** The system hands the user's answers to what the activity last asked for; it may ask again. */
    public static void AnswerRequestedPermissions(Activity activity, int[] results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Cleared so that another request from the activity is not dropped as still pending.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the listed device, the location permissions it asks for being granted. */
    public static void TapDevice(MainActivity main) throws InterruptedException {
        // Granted before the tap, so no permission request shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Click(DeviceList(main).findViewHolderForAdapterPosition(0).itemView);
    }
}
