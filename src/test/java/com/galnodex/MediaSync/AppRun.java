package com.galnodex.MediaSync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.SplashActivity;
import com.galnodex.stubs.DeviceStandIn;
import com.galnodex.sdk.ViewInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the device stand-in (one per test JVM, on 127.0.0.2, web port 80, file port 9090,
 * answering discovery), a fresh start of the app's singletons for each test, and the app's start as
 * a user goes through it.
 */
public class AppRun {
    public static final String DEVICE_ADDR = "127.0.0.2";
    static DeviceStandIn sDevice;

    public static DeviceStandIn Device() throws Exception {
        if (sDevice == null) {
            sDevice = new DeviceStandIn(DEVICE_ADDR, 80, 9090, Files.createTempDirectory("device").toFile());
            sDevice.Start(true);
        }
        return sDevice;
    }

    /** The app's singletons start empty in each test, as in a new process. */
    public static void FreshProcess() throws Exception {
        Reset("com.galnodex.sdk.ViewInstance", "mViewInstance");
        Reset("com.galnodex.MediaSync.Util.PhotoManager", "mPhotoManager");
        Reset("com.galnodex.MediaSync.Util.AdvertPangolin", "mAdvertPangolin");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    static void Reset(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper and waits (real time) until the condition holds. */
    public static void WaitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Starts SplashActivity; returns it after its one-second delay has run. */
    public static SplashActivity StartSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return splash;
    }

    /** From the start to MainActivity, agreeing to the privacy dialog if it shows. */
    public static MainActivity StartApp() {
        SplashActivity splash = StartSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.btn_agree).performClick();
        }
        return Launch(splash, MainActivity.class);
    }

    /** Builds the activity that the given one started. */
    public static <T extends Activity> T Launch(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static void Click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
