/*
 * Robolectric tests that drive the app through its stack of pages against mDevice, the device the
 * app reads media from. Each test opens pages by calling their routes with AppRun.PageCall or by
 * clicking header buttons, then goes back with AppRun.Back. After each step it checks the top
 * view's class, its URL, the last script sent to a page, and the item records that mDevice holds.
 * setUp puts one image on the device before every test. Steps that finish on other threads are
 * awaited with AppRun.WaitFor, which allows up to 5000 ms, or with AppRun.Idle.
 */
package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.View.ChangeAddrView;
import com.galnodex.MediaSync.UI.View.ChangeTimeView;
import com.galnodex.MediaSync.UI.View.MediaDayListView;
import com.galnodex.MediaSync.UI.View.MediaFlowView;
import com.galnodex.MediaSync.UI.View.MediaGroupListView;
import com.galnodex.MediaSync.UI.View.MediaGroupManageView;
import com.galnodex.MediaSync.UI.View.MediaGroupSelectView;
import com.galnodex.MediaSync.UI.View.MediaListView;
import com.galnodex.MediaSync.UI.View.MediaMonthListView;
import com.galnodex.MediaSync.UI.View.MediaPlayerWebView;
import com.galnodex.MediaSync.UI.View.ZuJiView;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.sdk.BaseView;
import com.galnodex.stubs.DeviceStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/**
 * Runs under Robolectric, so views, toasts and external storage come from the framework's shadows
 * rather than a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest {
    /**
     * Shooting time in seconds for the first item; other times in the tests add whole days of
     * 86400 seconds to it.
     */
    static final long MAY_2024 = 1715000000L;
    /**
     * Reads and edits of the items' JSON records here show what the app changed on the device.
     */
    DeviceStandIn mDevice;
    /**
     * Item id that PutOnDevice returns for the first image; the pages and RemoveItem scripts use
     * it.
     */
    long mId;
    /**
     * Local source of the first image; its length is compared with the downloaded copy's length.
     */
    File mFile;

    @Before
    public void setUp() throws Exception {
        // The device must be ready before media can be put on it.
        mDevice = AppRun.ReadyDevice();
        mFile = AppRun.MediaFile("IMG_0001.jpg");
        // Places mFile on the device at DEVICE_ADDR, port 80, with MAY_2024 as its shooting time.
        mId = AppRun.PutOnDevice(AppRun.DEVICE_ADDR, 80, mFile, MAY_2024, 1);
    }

    /** From the start: the device, its menu, the media list, the year of the item. */
    MainActivity OpenYear(String year) throws Exception {
        // Each PageCall acts as if the top page itself had requested that route; the asserts after
        // it fail at once if a route opened another kind of page.
        MainActivity main = AppRun.StartApp();
        AppRun.TapDevice(main);
        AppRun.PageCall(main.GetTopView(), "/medialist", "");
        assertTrue(main.GetTopView() instanceof MediaListView);
        AppRun.PageCall(main.GetTopView(), "/yearinfo", year);
        assertTrue(main.GetTopView() instanceof MediaFlowView);
        return main;
    }

    /**
     * Opens an item from whichever page is on top and returns that item's page once it is ready
     * for scripts.
     */
    BaseView OpenItem(MainActivity main, long id) throws Exception {
        AppRun.PageCall(main.GetTopView(), "/itemdetail", "" + id);
        // The item page appears only after the app finishes its request to the device, hence the
        // wait.
        AppRun.WaitFor("the item's page", 5000, () -> main.GetTopView() instanceof MediaPlayerWebView);
        // Marks the page as loaded so that scripts sent to it from now on are recorded.
        AppRun.PageLoaded(main.GetTopView());
        return main.GetTopView();
    }

    @Test
    public void browsingOpensTheFlowsAndAnItemWithTheDevicesData() throws Exception {
        // The apostrophes in both names test how the values are quoted in the SetInfo script.
        mDevice.Items().get(0).put("location", "Xi'an").put("device", "Ann's phone");
        MainActivity main = OpenYear("2024");
        BaseView flow = main.GetTopView();
        // The time parameter changes on each load, so only the prefix is compared.
        assertTrue(AppRun.Url(flow).startsWith("http://127.0.0.2:80/mediaflow.html?year=2024&time="));

        BaseView item = OpenItem(main, mId);
        String maddr = mDevice.Items().get(0).getString("maddr");
        String media = "http://127.0.0.2:80/media/" + maddr;
        // The message argument is the script itself, so a failure prints what the page actually
        // received; the media and thumbnail URLs are both built from the device's maddr.
        assertTrue(AppRun.PageScript(item), AppRun.PageScript(item).startsWith(
                "SetInfo(" + mId + ", 1,'" + media + "','http://127.0.0.2:80/thumb/" + maddr + "', 64,48,"));
        // names with quotes reach the page as string literals
        assertTrue(AppRun.PageScript(item).contains(",\"Xi'an\", '"));
        // The device name is the last argument of SetInfo.
        assertTrue(AppRun.PageScript(item).endsWith(", \"Ann's phone\")"));
        AppRun.Back(main);
        // There is no item 999 on the device, so the app shows the data error toast instead of an
        // item page.
        AppRun.PageCall(flow, "/itemdetail", "999");
        AppRun.WaitFor("the error toast", 5000, () -> Language.Text("加载数据异常!").equals(ShadowToast.getTextOfLatestToast()));

        // On a year's flow, rl_headright2 opens the list of months.
        AppRun.HeadClick(main, R.id.rl_headright2);
        assertTrue(main.GetTopView() instanceof MediaMonthListView);
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/mediamonthlist.html?year=2024&time="));
        AppRun.PageCall(main.GetTopView(), "/monthsel", "5");
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/mediaflow.html?year=2024&month=5&time="));
        // a month's flow replaces the year's below it: devices, menu, media list, months, this flow
        assertEquals(5, ((ViewGroup) main.GetTopView().getParent()).getChildCount());
        // Back from the month's flow leaves the month list on top; /daysinfo then opens the day
        // list for month 5.
        AppRun.Back(main);
        AppRun.PageCall(main.GetTopView(), "/daysinfo", "");
        assertTrue(main.GetTopView() instanceof MediaDayListView);
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/mediadaylist.html?year=2024&month=5&time="));
        AppRun.PageCall(main.GetTopView(), "/daysel", "6");
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/mediaflow.html?year=2024&month=5&day=6&time="));
        // Three backs leave the media list on top, where the next call is made.
        AppRun.Back(main);
        AppRun.Back(main);
        AppRun.Back(main);

        // the media list again: the year's flow
        AppRun.PageCall(main.GetTopView(), "/yearinfo", "2024");
        // On the year's flow, rl_headright opens the list of places, and choosing a place opens a
        // flow filtered by addr.
        AppRun.HeadClick(main, R.id.rl_headright);
        assertTrue(main.GetTopView() instanceof ZuJiView);
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/yearlocationgroup.html?year=2024&time="));
        AppRun.PageCall(main.GetTopView(), "/locationgroup", "Shanghai");
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/mediaflow.html?year=2024&addr=Shanghai&time="));
    }

    @Test
    public void theItemsActionsChangeItOnTheDevice() throws Exception {
        MainActivity main = OpenYear("2024");
        BaseView flow = main.GetTopView();
        BaseView item = OpenItem(main, mId);

        // The request is handled asynchronously, so the test waits for the device record's
        // favorite to become 1.
        AppRun.PageCall(item, "/favorite", "0");
        AppRun.WaitFor("the favourite", 5000, () -> mDevice.Items().get(0).optInt("favorite") == 1);
        // Setting the cover updates the page with SetCover and stores the item's maddr as the
        // device's pic.
        AppRun.PageCall(item, "/cover", "0");
        AppRun.WaitFor("the cover", 5000, () -> AppRun.PageScript(item).startsWith("SetCover('1'"));
        assertEquals(mDevice.Items().get(0).getString("maddr"), com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory
                .GetDeviceInfo(AppRun.DEVICE_ADDR, 80).getString("pic"));

        // /updatetime opens ChangeTimeView; /timeupdate chooses a time one day later; rl_headright
        // confirms and closes it.
        AppRun.PageCall(item, "/updatetime", "");
        BaseView time = main.GetTopView();
        assertTrue(time instanceof ChangeTimeView);
        AppRun.PageCall(time, "/timeupdate", "" + (MAY_2024 + 86400));
        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.WaitFor("the time page to close", 5000, () -> main.GetTopView() == item);
        // The device stores the chosen time in paitime, and the item page then receives
        // UpdatePaiSheShiJian.
        assertEquals(MAY_2024 + 86400, mDevice.Items().get(0).getLong("paitime"));
        AppRun.WaitFor("the new time in the page", 5000, () -> AppRun.PageScript(item).startsWith("UpdatePaiSheShiJian("));

        AppRun.PageCall(item, "/gpsaddress", "");
        BaseView place = main.GetTopView();
        assertTrue(place instanceof ChangeAddrView);
        Locale locale = Locale.getDefault();
        // German number formatting uses a decimal comma, so this shows whether the coordinates
        // sent to the device depend on the default locale; the locale is restored right after the
        // call so later steps run normally.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        // The address contains an apostrophe and escaped double quotes in order to test quoting on
        // both the device and the page.
        AppRun.PageCall(place, "/gpsupdate", "{\"long\":\"116.4\",\"lat\":\"39.9\",\"addr\":\"Xi'an \\\"Old Town\\\"\"}");
        Locale.setDefault(locale);
        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.WaitFor("the place page to close", 5000, () -> main.GetTopView() == item);
        // The stored weizhi keeps a decimal point, even though the locale used a comma.
        assertTrue(mDevice.Items().get(0).getString("weizhi").startsWith("B-116.4"));
        // The device receives the unescaped text, and the page receives it again as an escaped
        // string literal.
        assertEquals("Xi'an \"Old Town\"", mDevice.Items().get(0).getString("location"));
        AppRun.WaitFor("the new place in the page", 5000, () -> AppRun.PageScript(item).equals("UpdatePaiSheDiDian(\"Xi'an \\\"Old Town\\\"\")"));

        // The directory is created first so that listFiles returns an array and not null.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // On the item page, rl_headright starts a download; it waits for permission to be granted
        // before the file is written.
        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.AllowRequestedPermissions(main);
        AppRun.WaitFor("the download", 5000, () -> Language.Text("下载成功!").equals(ShadowToast.getTextOfLatestToast()));
        File[] downloaded = camera.listFiles();
        // Exactly one file arrives, with the same length as the source file.
        assertEquals(1, downloaded.length);
        assertEquals(mFile.length(), downloaded[0].length());

        // /confirm deletes the item on the device, closes the item page and tells the flow to drop
        // the item.
        AppRun.PageCall(item, "/confirm", "");
        AppRun.WaitFor("the item page to close", 5000, () -> main.GetTopView() == flow);
        assertEquals(0, mDevice.Items().size());
        AppRun.WaitFor("the item out of the flow", 5000, () -> AppRun.PageScript(flow).equals("RemoveItem(" + mId + ")"));
        // Three backs reach the device list, where the first device's count should drop to 0.
        AppRun.Back(main);
        AppRun.Back(main);
        AppRun.Back(main);
        RecyclerView devices = AppRun.DeviceList(main);
        AppRun.WaitFor("the device's new media count", 5000, () -> ((TextView) devices.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.tv_mediacount)).getText().toString().equals("0"));
    }

    @Test
    public void aShootingTimeInAnotherMonthReloadsTheMonthList() throws Exception {
        MainActivity main = OpenYear("2024");
        // Goes through the month list so that it is still in the stack when the item's month
        // changes.
        AppRun.HeadClick(main, R.id.rl_headright2);
        BaseView months = main.GetTopView();
        AppRun.PageCall(months, "/monthsel", "5");
        BaseView flow = main.GetTopView();
        BaseView item = OpenItem(main, mId);
        AppRun.PageCall(item, "/updatetime", "");
        // Forty days later lies outside May, so the item no longer belongs to the month's flow.
        AppRun.PageCall(main.GetTopView(), "/timeupdate", "" + (MAY_2024 + 40 * 86400));
        AppRun.HeadClick(main, R.id.rl_headright);
        AppRun.WaitFor("the time page to close", 5000, () -> main.GetTopView() == item);
        // Gives the app's posted work time to run before going back.
        AppRun.Idle(300);

        AppRun.Back(main);
        AppRun.WaitFor("the item out of the flow", 5000, () -> AppRun.PageScript(flow).equals("RemoveItem(" + mId + ")"));
        AppRun.Back(main);
        // Coming back to the month list makes it reload, because its counts changed.
        assertEquals("ReSet()", AppRun.PageScript(months));
    }

    @Test
    public void anItemThatLeavesTheGroupLeavesItsFlowAndTheNextItemStays() throws Exception {
        // A second item, one minute after the first, that should stay in the group's flow.
        long second = AppRun.PutOnDevice(AppRun.DEVICE_ADDR, 80, AppRun.MediaFile("IMG_0003.jpg"), MAY_2024 + 60, 1);
        MainActivity main = AppRun.StartApp();
        AppRun.TapDevice(main);
        AppRun.PageCall(main.GetTopView(), "/medialist", "");
        AppRun.PageCall(main.GetTopView(), "/groupinfo", "");
        // Choosing group 5, named Trip, opens that group's flow.
        AppRun.PageCall(main.GetTopView(), "/groupitemselect", "{\"gid\":5,\"name\":\"Trip\"}");
        BaseView flow = main.GetTopView();
        BaseView item = OpenItem(main, mId);
        // Moves the first item out of group 5; two backs then return to the group's flow.
        AppRun.PageCall(item, "/updatefenzu", "5");
        AppRun.PageCall(main.GetTopView(), "/mediaitemgroupchange", "");
        AppRun.Idle(300);
        AppRun.Back(main);
        AppRun.Back(main);
        AppRun.WaitFor("the item out of the group's flow", 5000, () -> AppRun.PageScript(flow).equals("RemoveItem(" + mId + ")"));

        // Opening and closing the second item without changing it must not remove it from the
        // flow.
        OpenItem(main, second);
        AppRun.Back(main);
        AppRun.Idle(300);
        assertTrue(main.GetTopView() == flow);
        // The last script sent to the flow is not a removal of the second item.
        assertNotEquals("RemoveItem(" + second + ")", AppRun.PageScript(flow));
    }

    @Test
    public void groupChangesReachThePagesThatListen() throws Exception {
        MainActivity main = OpenYear("2024");
        BaseView item = OpenItem(main, mId);
        // With no argument, /updatefenzu opens MediaGroupSelectView.
        AppRun.PageCall(item, "/updatefenzu", "");
        BaseView select = main.GetTopView();
        assertTrue(select instanceof MediaGroupSelectView);
        AppRun.PageCall(select, "/mediaitemgroupchange", "3");
        AppRun.Idle(300);
        AppRun.Back(main);
        // Once its groups change, the item page asks for its group names again.
        AppRun.WaitFor("the item's groups asked again", 5000, () -> AppRun.PageScript(item).equals("RequestGroupNamesFromItemID('" + mId + "')"));
        // Two backs go from the item to the year's flow, and then to the media list.
        AppRun.Back(main);
        AppRun.Back(main);

        BaseView list = main.GetTopView();
        assertTrue(list instanceof MediaListView);
        AppRun.PageCall(list, "/groupinfo", "");
        BaseView groups = main.GetTopView();
        assertTrue(groups instanceof MediaGroupListView);
        // In the group list, rl_headright opens MediaGroupManageView.
        AppRun.HeadClick(main, R.id.rl_headright);
        BaseView manage = main.GetTopView();
        assertTrue(manage instanceof MediaGroupManageView);
        // Adds group 5, named Trip; the group list reloads with ReSet() when the test goes back to
        // it.
        AppRun.PageCall(manage, "/groupchange", new JSONObject().put("optype", "add").put("id", 5).put("name", "Trip").toString());
        AppRun.Idle(500);
        AppRun.Back(main);
        assertEquals("ReSet()", AppRun.PageScript(groups));
        AppRun.PageCall(groups, "/groupitemselect", "{\"gid\":5,\"name\":\"Trip\"}");
        // A group's flow uses year=groupitem together with the group id.
        assertTrue(AppRun.Url(main.GetTopView()).startsWith("http://127.0.0.2:80/mediaflow.html?year=groupitem&gid=5&time="));
    }
}
