/*
 * Tests the page stack of BaseActivity: pages are views added to its ViewContainer, and the last
 * one added is on top. Back, a page's iv_reback view, or a right swipe removes the top page. Page
 * counts ViewDidAppear calls so a test can see the page below appear again once the top page goes.
 * Pages are added at set points in the controller's lifecycle, some before start and some after
 * resume. The swipe test also makes the activity visible and idles the main looper 500 ms before
 * clicking and touching. The last test checks that a permission already granted is answered at
 * once, with no request to the system.
 */
package com.galnodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    static class Page extends BaseView {
        /**
         * Read as a difference around a back press, never as an absolute count.
         */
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
        // Marked as root; the second test shows that a page not so marked is removed by back even
        // when it is alone.
        root.SetAsRoot(true);
        activity.AddView(root);
        // Resumed after the root is added and before the second page, so the second page joins a
        // running activity.
        controller.start().resume();
        Page second = new Page(activity);
        activity.AddView(second);
        assertEquals(2, container.getChildCount());
        assertSame(second, activity.GetTopView());
        // Read while the second page is on top, so the check after back counts only the appearance
        // that back causes.
        int rootAppeared = root.appeared;

        // Back is sent straight to onKeyDown as a single down event; no up event follows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(1, container.getChildCount());
        assertSame(root, activity.GetTopView());
        // Exactly one more ViewDidAppear on the root: for example, 2 before back must become 3
        // after.
        assertEquals(rootAppeared + 1, root.appeared);
    }

    @Test
    public void backOnALonePageThatIsNotTheRootRemovesIt() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        ViewContainer container = activity.findViewById(R.id.view_main);
        activity.AddView(new Page(activity));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(0, container.getChildCount());
    }

    /**
     * Only x varies between calls, since y stays 100, downTime 0 and metaState 0, so each gesture
     * is a purely horizontal move.
     */
    static void Touch(ViewContainer container, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theHeadsBackButtonAndARightSwipeCloseTheTopPage() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).create();
        BaseActivity activity = controller.get();
        ViewContainer container = activity.findViewById(R.id.view_main);
        Page root = new Page(activity);
        root.SetAsRoot(true);
        activity.AddView(root);
        Page second = new Page(activity);
        activity.AddView(second);
        Page third = new Page(activity);
        activity.AddView(third);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Clicks the top page's own iv_reback view; the page under it must then be on top.
        third.findViewById(R.id.iv_reback).performClick();
        assertSame(second, activity.GetTopView());

        // A rightward swipe from x 10 to 300: moves of 50, then 190, then 50 px, ending with UP.
        Touch(container, MotionEvent.ACTION_DOWN, 10);
        Touch(container, MotionEvent.ACTION_MOVE, 60);
        Touch(container, MotionEvent.ACTION_MOVE, 250);
        Touch(container, MotionEvent.ACTION_UP, 300);
        // Removal may wait on work posted to the main looper, so the loop idles it in 20 ms steps
        // with a short real sleep. It stops when one page remains or after 5 s of wall time.
        long end = System.currentTimeMillis() + 5000;
        while (container.getChildCount() > 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(1, container.getChildCount());
        assertSame(root, activity.GetTopView());
    }

    @Test
    public void grantedPermissionCallsBackAtOnce() {
        // Granted on the shadow application before the activity exists, so the check inside
        // RequestPermission already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        Page page = new Page(activity);
        activity.AddView(page);
        AtomicReference<int[]> results = new AtomicReference<>();

        // 7 is only the request code; the callback keeps whatever grant results it is handed.
        page.RequestPermission(7, new String[]{Manifest.permission.INTERNET}, (permissions, grantResults) -> results.set(grantResults));

        assertNotNull(results.get());
        assertEquals(PackageManager.PERMISSION_GRANTED, results.get()[0]);
        // The shadow recorded no requested permission, so no system request was made.
        assertTrue(shadowOf(activity).getLastRequestedPermission() == null);
    }
}
