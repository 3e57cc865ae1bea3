/*
 * Tests the device's settings pages reached through MediaSettingView. OpenSettings starts the app,
 * taps the device and opens the settings page each time. The pages are web pages loaded from the
 * device; the test sends them the routes and JSON payloads their own scripts would send with
 * PageCall and Input. It then checks the results on mDevice, on the device list and in shared
 * preferences. The covered cases are a rename, password set, clear and failure, a confirmed versus
 * undone language change, and the other settings pages with the device filter.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.View.AboutDeviceView;
import com.galnodex.MediaSync.UI.View.DeviceFilterView;
import com.galnodex.MediaSync.UI.View.DeviceListView;
import com.galnodex.MediaSync.UI.View.HowToUseView;
import com.galnodex.MediaSync.UI.View.LanguageSetView;
import com.galnodex.MediaSync.UI.View.MediaSettingView;
import com.galnodex.MediaSync.UI.View.NetSettingView;
import com.galnodex.MediaSync.UI.View.ResetUserView;
import com.galnodex.MediaSync.UI.View.YinSiView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.stubs.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Returned by ReadyDevice, this is the device the app talks to; tests read its stored name,
     * password and tip from it.
     */
    DeviceStandIn mDevice;

    @Before
    public void setUp() throws Exception {
        mDevice = AppRun.ReadyDevice();
    }

    static String Title(BaseView page) {
        return ((HeadView) page.GetHeadView()).GetTitle();
    }

    /** From the start: the device, its menu, its settings. */
    static MainActivity OpenSettings() throws Exception {
        MainActivity main = AppRun.StartApp();
        AppRun.TapDevice(main);
        AppRun.PageCall(main.GetTopView(), "/mediasetting", "");
        assertTrue(main.GetTopView() instanceof MediaSettingView);
        return main;
    }

    static void Input(BaseView page, int otype, String value) {
        // The otype picks the field on the reset page. In the tests, 0 is the new password, 1 its
        // repeat and 2 the password tip.
        AppRun.PageCall(page, "/inputchange", "{\"otype\":" + otype + ",\"value\":\"" + value + "\"}");
    }

    @Test
    public void aRenameReachesTheDeviceAndTheList() throws Exception {
        MainActivity main = OpenSettings();
        BaseView settings = main.GetTopView();
        // The page is loaded from the device's own web server, with a time query on the URL.
        assertTrue(AppRun.Url(settings).startsWith("http://127.0.0.2:80/setting.html?time="));
        // otype 1 carries the name and otype 0 a number, which reaches the device as BlueNum
        // (128).
        AppRun.PageCall(settings, "/settingupdate", "{\"otype\":1,\"value\":\"Living room\"}");
        AppRun.PageCall(settings, "/settingupdate", "{\"otype\":0,\"value\":\"128\"}");
        // After an edit the header's right text becomes the save label; tapping it sends the
        // changes.
        assertEquals(Language.Text("\u4fdd\u5b58"), ((HeadView) settings.GetHeadView()).GetRightText());
        AppRun.HeadClick(main, R.id.rl_headright);
        // The save is asynchronous, so the test polls the device until the new name arrives.
        AppRun.WaitFor("the new name on the device", 5000, () -> mDevice.DeviceName().equals("Living room"));
        assertEquals(128, mDevice.BlueNum());

        // After a short idle, two backs reach the device list, which must show the new name once
        // it refreshes.
        AppRun.Idle(300);
        AppRun.Back(main);
        AppRun.Back(main);
        RecyclerView devices = AppRun.DeviceList(main);
        AppRun.WaitFor("the new name in the list", 5000, () -> ((TextView) devices.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.tv_devicename)).getText().toString().equals("Living room"));
    }

    @Test
    public void aPasswordGoesAsItsMd5AndAMismatchIsRefused() throws Exception {
        MainActivity main = OpenSettings();
        AppRun.PageCall(main.GetTopView(), "/resetuser", "");
        BaseView reset = main.GetTopView();
        assertTrue(reset instanceof ResetUserView);
        Input(reset, 0, "secret");
        // The repeat differs only in case ("secreT"), so the comparison must be exact.
        Input(reset, 1, "secreT");
        Input(reset, 2, "the cat");
        AppRun.HeadClick(main, R.id.rl_headright);
        assertEquals(Language.Text("\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4!"), ShadowToast.getTextOfLatestToast());
        Input(reset, 1, "secret");
        Input(reset, 2, "");
        AppRun.HeadClick(main, R.id.rl_headright);
        assertEquals(Language.Text("\u8bf7\u8f93\u5165\u5bc6\u7801\u63d0\u793a\u4fe1\u606f,\u4ee5\u5e2e\u52a9\u60a8\u8bb0\u8d77\u767b\u5f55\u5bc6\u7801!"), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt touched the device; its password is still empty.
        assertEquals("", mDevice.Password());

        Input(reset, 2, "the cat");
        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.WaitFor("the page to close", 5000, () -> main.GetTopView() instanceof MediaSettingView);
        // The device receives the MD5 of the plain password, and from then on reports login as 1.
        assertEquals(MediaSyncNetworkFactory.GetStringMd5("secret"), mDevice.Password());
        assertEquals("the cat", mDevice.PasswordTip());
        assertEquals(1, MediaSyncNetworkFactory.GetDeviceInfo(AppRun.DEVICE_ADDR, 80).getInt("login"));

        AppRun.PageCall(main.GetTopView(), "/resetuser", "");
        // Submitting with nothing typed asks for confirmation in a dialog; confirming clears the
        // device's password.
        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.Click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        AppRun.WaitFor("the page to close", 5000, () -> main.GetTopView() instanceof MediaSettingView);
        assertEquals("", mDevice.Password());

        // a device that does not answer: the page shows it is submitting, then tells of the failure
        AppRun.PageCall(main.GetTopView(), "/resetuser", "");
        reset = main.GetTopView();
        Input(reset, 0, "secret");
        Input(reset, 1, "secret");
        Input(reset, 2, "the cat");
        // The device is stopped, then a socket is bound on its address and port 80. The app's
        // request then connects but never gets an answer.
        mDevice.Stop();
        try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getByName(AppRun.DEVICE_ADDR))) {
            // The timeout keeps accept from blocking the test forever if the app never connects.
            silent.setSoTimeout(5000);
            AppRun.HeadClick(main, R.id.rl_headright);
            Dialog hud = ShadowDialog.getLatestDialog();
            assertTrue(hud.isShowing());
            // While the request is pending, the progress dialog shows its submitting text.
            assertNotNull(AppRun.FindText(hud.getWindow().getDecorView(), Language.Text("\u63d0\u4ea4\u4e2d...")));
            // Closing the accepted connection without a reply makes the update fail. The failure
            // toast then appears, and the reset page stays on top.
            silent.accept().close();
            AppRun.WaitFor("the failure", 5000, () -> Language.Text("\u66f4\u65b0\u5931\u8d25!").equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(main.GetTopView() == reset);
        }
    }

    @Test
    public void aConfirmedLanguageStaysAfterARestartAndAnUnconfirmedOneIsUndone() throws Exception {
        MainActivity main = OpenSettings();
        AppRun.PageCall(main.GetTopView(), "/languageset", "");
        BaseView language = main.GetTopView();
        assertTrue(language instanceof LanguageSetView);
        AppRun.PageLoaded(language);
        // Once loaded, the page is handed its language table through the InitLanguageBase64 script
        // call.
        assertTrue(AppRun.PageScript(language).startsWith("InitLanguageBase64('"));
        AppRun.PageCall(language, "/languageset", "en");
        // Choosing a language retitles the page at once, before any confirmation.
        assertEquals("Language", Title(language));
        AppRun.Back(main);
        // Leaving without confirming undoes the choice: Language.Text returns the key text
        // unchanged again.
        assertEquals("设备列表", Language.Text("设备列表"));

        AppRun.PageCall(main.GetTopView(), "/languageset", "");
        language = main.GetTopView();
        AppRun.PageCall(language, "/languageset", "en");
        AppRun.PageCall(language, "/languagesetsure", "");
        // Confirming stores "en" under LANGUAGE in shared preferences.
        assertEquals("en", SharedPreferencesUtil.GetShareString(main, SharedPreferencesUtil.LANGUAGE));
        AppRun.Idle(300);
        AppRun.Back(main);
        AppRun.Back(main);
        AppRun.Back(main);
        assertTrue(main.GetTopView() instanceof DeviceListView);
        assertEquals("Devices", Title(main.GetTopView()));

        // After a restart the stored language is applied at start, so the list title is still in
        // English.
        AppRun.Restart();
        main = AppRun.StartApp();
        assertEquals("Devices", Title(main.GetTopView()));
    }

    @Test
    public void theSettingsPagesAndTheDeviceFilterOpen() throws Exception {
        AppRun.FreshDevice(false); // out of the scan's reach: only the clear cache asks it again
        MainActivity main = OpenSettings();
        BaseView settings = main.GetTopView();
        AppRun.PageCall(settings, "/netsetting", "");
        assertTrue(main.GetTopView() instanceof NetSettingView);
        BaseView net = main.GetTopView();
        assertTrue(AppRun.Url(net).startsWith("http://127.0.0.2:80/netsetting.html?time="));
        AppRun.Back(main);
        // Back on the net page does not close it. The app runs OnKeyBack() in the page, and the
        // page answers with /canback to let itself close.
        assertEquals("OnKeyBack()", AppRun.PageScript(net));
        AppRun.PageCall(net, "/canback", "");
        AppRun.PageCall(settings, "/aboutdevice", "");
        assertTrue(main.GetTopView() instanceof AboutDeviceView);
        AppRun.Back(main);
        AppRun.PageCall(settings, "/howtouse", "");
        assertTrue(main.GetTopView() instanceof HowToUseView);
        // On the how-to page, the header's right button opens the privacy page from the app's
        // bundled assets.
        AppRun.HeadClick(main, R.id.rl_headright);
        assertTrue(main.GetTopView() instanceof YinSiView);
        assertEquals("file:///android_asset/www/yinsi/index.html", AppRun.Url(main.GetTopView()));
        AppRun.Back(main);
        AppRun.Back(main);

        // One item is put on the device first. /clearcachesuccess makes the app ask the device
        // again, and the stored media count rises to 1.
        AppRun.PutOnDevice(AppRun.DEVICE_ADDR, 80, AppRun.MediaFile("IMG_0001.jpg"), 100, 1);
        AppRun.PageCall(settings, "/clearcachesuccess", "");
        AppRun.WaitFor("the device asked again", 5000, () -> ((GlobalApplication) main.getApplication()).GetDeviceItem().iMediaCount == 1);
        AppRun.Back(main);
        // The device filter opens from the menu and is also served by the device.
        AppRun.PageCall(main.GetTopView(), "/devicefilter", "");
        assertTrue(main.GetTopView() instanceof DeviceFilterView);
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/devicefilter.html?time="));
    }
}
