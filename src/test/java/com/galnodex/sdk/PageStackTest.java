package com.galnodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    static class Page extends BaseView {
        int appeared;

        Page(Context context) {
            super(context);
        }

        @Override
        public void ViewDidAppear() {
            super.ViewDidAppear();
            appeared++;
        }
    }

    @Test
    public void pagesStackAndBackRemovesTheTopPage() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).create();
        BaseActivity activity = controller.get();
        ViewContainer container = activity.findViewById(R.id.view_main);
        assertNotNull(container);

        Page root = new Page(activity);
        root.SetAsRoot(true);
        activity.AddView(root);
        controller.start().resume();
        Page second = new Page(activity);
        activity.AddView(second);
        assertEquals(2, container.getChildCount());
        assertSame(second, activity.GetTopView());
        int rootAppeared = root.appeared;

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(1, container.getChildCount());
        assertSame(root, activity.GetTopView());
        assertEquals(rootAppeared + 1, root.appeared);
    }

    @Test
    public void grantedPermissionCallsBackAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        Page page = new Page(activity);
        activity.AddView(page);
        AtomicReference<int[]> results = new AtomicReference<>();

        page.RequestPermission(7, new String[]{Manifest.permission.INTERNET}, (permissions, grantResults) -> results.set(grantResults));

        assertNotNull(results.get());
        assertEquals(PackageManager.PERMISSION_GRANTED, results.get()[0]);
        assertTrue(shadowOf(activity).getLastRequestedPermission() == null);
    }
}
