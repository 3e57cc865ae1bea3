package com.galnodex.MediaSync;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.Adapter.DeviceListAdapter;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.UI.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start for a person (README): the device stand-in, then SplashActivity under
 * Robolectric, the privacy dialog agreed to, and the screen it reaches printed. Not part of the
 * test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppRun.FreshProcess();
        AppRun.Device();
        MainActivity main = AppRun.StartApp();
        RecyclerView list = main.findViewById(R.id.rcv_main);
        AppRun.WaitFor("a device in the list", 30000, () -> list.getAdapter().getItemCount() > 0);
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        System.out.println("== " + ((HeadView) main.GetTopView().GetHeadView()).GetTitle());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println(adapter.GetItem(i).strDeviceName + " (" + adapter.GetItem(i).strIpAddr + ")");
        }
    }
}
