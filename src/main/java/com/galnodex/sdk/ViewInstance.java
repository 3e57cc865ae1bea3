/*
 * Process-wide singleton holding the main activity and the ViewContainer that stacks pages. It
 * adds pages beneath any overlay "top views", removes pages by instance or class name, finds the
 * current top page and tells pages when they appear or disappear. It installs a LayoutTransition
 * that slides children in from and out to the right. It also routes runtime permission requests:
 * RequestPermission stores a callback and the already-granted permissions under the request code,
 * and OnRequestPermissionsResult merges these with the system result and calls back once. Every
 * stack method dereferences mMainContainerView, so SetMainContainer must run first; the delayed
 * removal and permission calls also need SetMainActivity.
 */
package com.galnodex.sdk;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ViewInstance {

    BaseActivity mMainActivity;
    ViewContainer mMainContainerView;

    /**
     * Only stored and returned here, through the getters at the end of the class.
     */
    Class mHeadViewClass = null;
    Class mBottomViewClass = null;

    /**
     * Built on the first SetMainContainer call and reused afterwards; RemoveViewWithNoAnimation
     * detaches it briefly and then restores it.
     */
    LayoutTransition mLayoutTransition = null;

    /**
     * Keyed by request code; a second request with the same code replaces the earlier callback and
     * granted list.
     */
    Map<Integer, BaseView.RequestPermissionsCallBack> mRequestPermissionsCallBackMap = new HashMap<>();
    Map<Integer, List<String>> mGrantPermissionsMap = new HashMap<>();

    public static ViewInstance mViewInstance = null;
    /**
     * The instance is created lazily on the first call.
     */
    public static ViewInstance GetInstance() {
        if(mViewInstance == null)
            mViewInstance = new ViewInstance();
        return mViewInstance;
    }

    /**
     * Every child must be a BaseView. A new page goes just below the trailing block of overlay top
     * views, so overlays stay above it. With children [A, B, T1, T2], where T1 and T2 are
     * overlays, ichild drops from 3 to 1, the page is inserted at 2, and B is told it disappeared.
     */
    protected void AddView(BaseView view) {
        if (mMainContainerView.getChildCount() == 0) {
            mMainContainerView.addView(view);
            view.ViewDidAppear();
        } else {
            int ichild = mMainContainerView.getChildCount()-1;
            while (ichild >= 0 && ((BaseView) mMainContainerView.getChildAt(ichild)).IsTopView())
                ichild --;
            mMainContainerView.addView(view, ichild + 1);
            view.ViewDidAppear();
            BaseView baseView = (BaseView) mMainContainerView.getChildAt(ichild);
            // When every child is an overlay, ichild is -1 and getChildAt returns null for that
            // index, hence the check.
            if(baseView != null)
                baseView.ViewDidDisAppear();
        }
    }

    /**
     * The flag is set before adding, so GetTopView and AddView skip this view. It is appended last
     * and drawn above all pages, and no appear callback is sent.
     */
    protected void AddTopView(BaseView view) {
        view.SetAsTopView(true);
        mMainContainerView.addView(view, mMainContainerView.getChildCount());
    }

    /**
     * Waits 200 ms on a background thread, then removes the view on the UI thread with the
     * transition detached, so no disappear animation plays; the transition is then reattached.
     */
    protected void RemoveViewWithNoAnimation(BaseView view) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMainContainerView.setLayoutTransition(null);
                            RemoveView(view);
                            mMainContainerView.setLayoutTransition(mLayoutTransition);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    protected void RemoveView(String sViewName) {
        for(int i = 0; i < mMainContainerView.getChildCount(); i++) {
            BaseView view = (BaseView) mMainContainerView.getChildAt(i);
            // Each match goes through ViewContainer.RemoveView, so OnDestroy runs. Resetting i
            // restarts the scan at index 0 after the indices shift, so every child with that class
            // name is removed.
            if (mMainContainerView.getChildAt(i).getClass().getName().equals(sViewName)) {
                mMainContainerView.RemoveView(view);
                i = -1;
            }
        }
    }

    /**
     * Returns true only when the removed view was the current top page. In that case the child
     * below it, if there is one, is told it appeared first. Returns false when the view is absent.
     */
    protected boolean RemoveView(BaseView view) {
        // Captured before removal so that the top page can be recognised.
        BaseView topView = GetTopView();
        int iTopIndex = mMainContainerView.getChildCount() - 1;
        boolean bSlideResult = true;
        for(int i = iTopIndex; i >= 0; i--) {
            BaseView child = (BaseView)mMainContainerView.getChildAt(i);
            if (child == view) {
                if(topView == view) {
                    if(i > 0)
                        ((BaseView) mMainContainerView.getChildAt(i - 1)).ViewDidAppear();
                } else {
                    bSlideResult = false;
                }

                mMainContainerView.RemoveView(view);
                return bSlideResult;
            }
        }
        return false;
    }

    protected BaseView GetView(String sEntryName) {
        // Scanning from the end means that, with duplicates, the match highest in the stack is
        // returned; null when none matches.
        for(int i = mMainContainerView.getChildCount() - 1; i >= 0; i--) {
            if (mMainContainerView.getChildAt(i).getClass().getName()
                    .equals(sEntryName)) {
                return (BaseView) mMainContainerView.getChildAt(i);
            }
        }
        return null;
    }

    public boolean RemoveTopView(){
        return RemoveView(GetTopView());
    }

    public BaseView GetTopView() {
        if(mMainContainerView == null)
            return null;

        // skip views flagged as top overlays, starting from the last child
        int i;
        // Stops at the first BaseView not flagged as an overlay; other children and overlays are
        // skipped. If nothing qualifies, i ends at -1 and getChildAt(-1) gives null.
        for(i = mMainContainerView.getChildCount() - 1; i >= 0; i--) {
            View view = mMainContainerView.getChildAt(i);
            if (view instanceof BaseView) {
                if(((BaseView) view).IsTopView() == false)
                    break;
            }
        }
        return (BaseView) mMainContainerView.getChildAt(i);
    }

    public void RemoveOtherView(BaseView baseView) {
        // Restarts from index 0 after each removal, so the loop ends only when the given view is
        // the sole remaining child, or no children remain.
        for(int i = 0; i < mMainContainerView.getChildCount(); i++) {
            BaseView view = (BaseView)mMainContainerView.getChildAt(i);
            if (mMainContainerView.getChildAt(i) != baseView) {
                mMainContainerView.RemoveView(view);
                i = -1;
            }
        }
    }

    public void SetMainContainer(ViewContainer viewContainer) {
        mMainContainerView = viewContainer;

        // The transition uses 200 ms for every type; the unqualified setDuration calls apply to
        // all transition types. The listener callbacks are empty.
        if (mLayoutTransition == null) {
            mLayoutTransition = new LayoutTransition();
            mLayoutTransition.setAnimator(LayoutTransition.APPEARING, getAppearingAnimation());
            mLayoutTransition.setDuration(LayoutTransition.APPEARING, 200);
            mLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);

            mLayoutTransition.setAnimator(LayoutTransition.DISAPPEARING, getDisappearingAnimation());
            mLayoutTransition.setDuration(LayoutTransition.DISAPPEARING, 200);

            mLayoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, getAppearingChangeAnimation());
            mLayoutTransition.setDuration(200);
            mLayoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, getDisappearingChangeAnimation());
            mLayoutTransition.setDuration(200);

            mLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            mLayoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

            mLayoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                }
                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                }
            });
        }
        mMainContainerView.setLayoutTransition(mLayoutTransition);
    }

    private Animator getAppearingAnimation() {
        DisplayMetrics dm = mMainContainerView.getResources().getDisplayMetrics();
        AnimatorSet set = new AnimatorSet();
        // A null target is allowed because LayoutTransition clones the animator and targets each
        // added child. The child moves from a full display width to the right into place.
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(null, "translationX", dm.widthPixels, 0);
        set.playTogether(xAnimator);
        return set;
    }

    private Animator getDisappearingAnimation() {
        DisplayMetrics dm = mMainContainerView.getResources().getDisplayMetrics();
        AnimatorSet set = new AnimatorSet();
        // Mirror of the appearing animation: the removed child slides from its place off to the
        // right by the display width.
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(null, "translationX", 0, dm.widthPixels);
        set.playTogether(xAnimator);
        return set;
    }

    private Animator getDisappearingChangeAnimation() {
        // LayoutTransition sets each child as the target and reads start and end values for these
        // left, top, right and bottom holders from the child's bounds before and after the layout
        // change.
        PropertyValuesHolder pvhLeft = PropertyValuesHolder.ofInt("left", 0, 0);
        PropertyValuesHolder pvhTop = PropertyValuesHolder.ofInt("top", 0, 0);
        PropertyValuesHolder pvhRight =
                PropertyValuesHolder.ofInt("right", 0, 0);
        PropertyValuesHolder pvhBottom =
                PropertyValuesHolder.ofInt("bottom", 0, 0);
        return ObjectAnimator.ofPropertyValuesHolder((Object) null,
                pvhLeft, pvhTop, pvhRight, pvhBottom);
    }

    private Animator getAppearingChangeAnimation() {
        PropertyValuesHolder pvhLeft = PropertyValuesHolder.ofInt("left", 0, 0);
        PropertyValuesHolder pvhTop = PropertyValuesHolder.ofInt("top", 0, 0);
        PropertyValuesHolder pvhRight =
                PropertyValuesHolder.ofInt("right", 0, 0);
        PropertyValuesHolder pvhBottom =
                PropertyValuesHolder.ofInt("bottom", 0, 0);

        return ObjectAnimator.ofPropertyValuesHolder((Object) null,
                pvhLeft, pvhTop, pvhRight, pvhBottom);
    }

    public void SetMainActivity(BaseActivity activity) {
        mMainActivity = activity;
    }

    public BaseActivity GetMainActivity() {
        return mMainActivity;
    }

    public void RequestPermission(int iRequestCode, String[] arPermissions, BaseView.RequestPermissionsCallBack callBack) {
        // Below API 23 permissions are granted at install time, so the else branch reports every
        // permission as granted at once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int uiPermissionCount = arPermissions.length;
            List<String> listGrantPermissions = new LinkedList<String>();
            List<String> listRequestPermissions = new LinkedList<String>();
            for (int i = 0; i < uiPermissionCount; i++) {
                if (ContextCompat.checkSelfPermission(mMainActivity
                        , arPermissions[i]) == PackageManager.PERMISSION_GRANTED) {
                    // media location is always requested again, even when granted
                    if(Manifest.permission.ACCESS_MEDIA_LOCATION.equals(arPermissions[i])) {
                        listRequestPermissions.add(arPermissions[i]);
                    } else
                        listGrantPermissions.add(arPermissions[i]);
                } else {
                    listRequestPermissions.add(arPermissions[i]);
                }
            }

            // When nothing needs requesting, the callback gets the original array, all marked
            // granted, and nothing is stored.
            if(listRequestPermissions.size() == 0) {
                if(callBack != null) {
                    int[] iGrantResults = new int[arPermissions.length];
                    for(int i = 0; i < iGrantResults.length; i++)
                        iGrantResults[i] = PackageManager.PERMISSION_GRANTED;
                    callBack.OnResultPermissions(arPermissions, iGrantResults);
                }
                return;
            } else {
                // Example: a request for CAMERA and RECORD_AUDIO, with CAMERA already granted,
                // stores [CAMERA] and asks only for RECORD_AUDIO.
                mRequestPermissionsCallBackMap.put(iRequestCode, callBack);
                mGrantPermissionsMap.put(iRequestCode, listGrantPermissions);
            }

            String[] requestPermissions = new String[listRequestPermissions.size()];
            for(int i = 0; i < listRequestPermissions.size(); i++) {
                requestPermissions[i] = listRequestPermissions.get(i);
            }

            ActivityCompat.requestPermissions(ViewInstance.GetInstance().GetMainActivity(), requestPermissions, iRequestCode);
        } else {
            if(callBack != null) {
                int[] iGrantResults = new int[arPermissions.length];
                for(int i = 0; i < iGrantResults.length; i++)
                    iGrantResults[i] = PackageManager.PERMISSION_GRANTED;
                callBack.OnResultPermissions(arPermissions, iGrantResults);
            }
        }
    }

    /**
     * Looks up state by request code; codes not stored, or stored with a null callback, are
     * ignored. Both entries are removed, so a repeated result for the same code does nothing.
     */
    public void OnRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        BaseView.RequestPermissionsCallBack callBack = mRequestPermissionsCallBackMap.get(requestCode);
        if(callBack != null) {
            mRequestPermissionsCallBackMap.remove(requestCode);

            List<String> listGrantPermissions = mGrantPermissionsMap.get(requestCode);
            mGrantPermissionsMap.remove(requestCode);

            // already granted permissions first, then the results of the request
            String[] arPermissions = new String[permissions.length + listGrantPermissions.size()];
            int[] arGrantResults = new int[arPermissions.length];

            int iIndex = 0;
            for(int i = 0; i < listGrantPermissions.size(); i++) {
                arPermissions[iIndex] = listGrantPermissions.get(i);
                arGrantResults[iIndex] = PackageManager.PERMISSION_GRANTED;
                iIndex ++;
            }
            for(int i = 0; i < permissions.length; i++) {
                arPermissions[iIndex] = permissions[i];
                arGrantResults[iIndex] = grantResults[i];
                iIndex ++;
            }

            callBack.OnResultPermissions(arPermissions, arGrantResults);
        }
    }

    public void SetCustomTouch(boolean bCustom) {
        // Both delegates require SetMainContainer to have been called first.
        mMainContainerView.SetCustomTouch(bCustom);
    }

    public void SetMaxRangeX(int iMaxRangeX) {
        mMainContainerView.SetMaxRangeX(iMaxRangeX);
    }

    protected Class GetHeadViewClass() {
        return mHeadViewClass;
    }

    public void SetHeadViewClass(Class headViewClass) {
        mHeadViewClass = headViewClass;
    }

    protected Class GetBottomViewClass() {
        return mBottomViewClass;
    }

    public void SetBottomViewClass(Class bottomViewClass) {
        mBottomViewClass = bottomViewClass;
    }

}
