package com.galnodex.MediaSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.UI.MainActivity;
import com.galnodex.MediaSync.UI.View.DeviceListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppRun.FreshProcess();
        AppRun.Device();
    }

    @Test
    public void scanListsTheDevice() throws Exception {
        MainActivity main = AppRun.StartApp();
        assertTrue(main.GetTopView() instanceof DeviceListView);
        RecyclerView list = main.findViewById(R.id.rcv_main);
        AppRun.WaitFor("the device in the list", 20000, () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
