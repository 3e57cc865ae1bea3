/*
 * A RelativeLayout that stacks page views and lets the user drag the current top page to the right
 * to dismiss it, drawing a shadow strip along that page's left edge. onInterceptTouchEvent records
 * where a gesture starts and claims it once it becomes a rightward horizontal drag. onTouchEvent
 * then moves the top page with the finger, and on release calls ScrollRight or ScrollOrigin. Both
 * go through SlideView, whose worker thread posts 5-pixel steps to the UI thread and counts down
 * the shared miDuration field; SlideDelayTime sets it back to -1 200 ms after the slide ends.
 * Width, touch slop, the shadow drawable and nested ViewPagers are captured on the first layout
 * pass, and the top page always comes from the ViewInstance singleton.
 */
package com.galnodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedList;
import java.util.List;

public class ViewContainer extends RelativeLayout {

    /**
     * Kept from the constructor because SlideView casts it to Activity to post work to the UI
     * thread, so a non-Activity context makes a slide throw ClassCastException.
     */
    Context mContext;

    public ViewContainer(Context context) {
        super(context);
        mContext = context;
    }

    public ViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first by super, so the shadow paints over the pages.
        super.dispatchDraw(canvas);
        if(mShadowDrawable != null && mbShowShadow) {
            BaseView bv = ViewInstance.GetInstance().GetTopView();
            if(bv == null) {
                System.out.println("null view");
                return;
            }
            // The strip's width is the drawable's intrinsic width; with a width of 20 and the
            // page's left at 300, the bounds run from 280 to 300.
            int ishadow = mShadowDrawable.getIntrinsicWidth();

            // The shadow occupies the ishadow pixels just left of the page being dragged.
            int ileft = bv.getLeft() - ishadow;
            int iright = bv.getLeft();
            int itop = ViewContainer.this.getTop();
            int ibottom = ViewContainer.this.getBottom();

            mShadowDrawable.setBounds(
                    ileft,
                    itop,
                    iright,
                    ibottom);
            mShadowDrawable.draw(canvas);
        }
    }

    /**
     * Compares each pager's hit rect, which is in its parent's coordinates, with the event's x and
     * y. Returns the first pager containing the point, or null for a null or empty list or when
     * none matches.
     */
    private ViewPager getTouchViewPager(List<ViewPager> viewPagers, MotionEvent ev) {
        if(viewPagers == null || viewPagers.size() == 0) {
            return null;
        }
        Rect touchFrame = new Rect();
        for (ViewPager viewPager : viewPagers) {
            viewPager.getHitRect(touchFrame);
            if(touchFrame.contains((int)ev.getX(), (int)ev.getY())) {
                return viewPager;
            }
        }
        return null;
    }

    /**
     * Runs on a new thread, so the reset of miDuration to -1 happens off the UI thread after the
     * given milliseconds; until then onTouchEvent swallows every event.
     */
    void SlideDelayTime(final int time) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(time);
                    miDuration= -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void SlideView(final float from, final float to) {
        // The page is fetched once before the thread starts, so every step moves this same view
        // even if the stack changes meanwhile.
        final BaseView topView = ViewInstance.GetInstance().GetTopView();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The cast binds before the division, so it is integer division: moving 399 px
                // gives a step budget of 79. If to equals from, the budget is 0 and the loop never
                // runs.
                miDuration = (long)Math.abs(to - from)/5;
                while (miDuration > 0) {
                    try {
                        Thread.sleep(1);
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                miDuration--;
                                // A positive target moves right 5 px per step and ends the loop at
                                // miViewWidth; a negative target moves left and ends at 0. The
                                // budget is decremented on the UI thread, not in this worker loop.
                                if (to > 0) {
                                    int ileft = topView.getLeft() + 5;
                                    if (ileft > miViewWidth) {
                                        ileft = miViewWidth;
                                        miDuration = 0;
                                    }
                                    // The right edge stays at miViewWidth, so the page narrows as
                                    // it moves rather than shifting whole.
                                    topView.layout(ileft, 0, miViewWidth, getHeight());
                                    ViewContainer.this.postInvalidate();
                                } else if (to < 0) {
                                    int ileft = topView.getLeft() - 5;
                                    if (ileft < 0) {
                                        miDuration = 0;
                                        ileft = 0;
                                    }
                                    topView.layout(ileft, 0, miViewWidth, getHeight());
                                    ViewContainer.this.postInvalidate();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (to > 0) {
                            RemoveView(topView);
                            ViewInstance.GetInstance().GetTopView().ViewDidAppear();
                            ViewContainer.this.postInvalidate();
                            SlideDelayTime(200);
                        } else if (to < 0) {
                            topView.layout(0, 0, miViewWidth, getHeight());
                            ViewContainer.this.postInvalidate();
                            SlideDelayTime(200);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    public void RemoveView(View view) {
        // Clearing this stops dispatchDraw from painting the shadow until the next drag sets it
        // again.
        mbShowShadow= false;
        ((BaseView)view).OnDestroy();
        removeView(view);
        System.gc();
    }

    public void ScrollRight() {
        System.out.println("ScrollRight");
        // The target is the remaining distance to the right edge: width 1080 with the page at 500
        // gives 580, a budget of 116 steps.
        SlideView(0, miViewWidth - ViewInstance.GetInstance().GetTopView().getLeft());
    }

    public void ScrollOrigin() {
        System.out.println("ScrollOrigin");
        // The target is the current left negated: a page at 300 gives -300 and slides back 60
        // steps.
        SlideView(0, -1*ViewInstance.GetInstance().GetTopView().getLeft());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Pages that disable swipe leave all touches to their children.
        if(ViewInstance.GetInstance().GetTopView().IsEnableSwipe() == false)
            return false;
        ViewPager viewPager = getTouchViewPager(mViewPagers, event);
        // Over a nested ViewPager that is not on its first item, the default handling lets the
        // pager scroll; on item 0 a rightward drag can still dismiss the page.
        if(viewPager != null && viewPager.getCurrentItem() != 0)
            return super.onInterceptTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int)event.getRawX();
                mDownY = (int)event.getRawY();
                // A non-zero miMaxRangeX limits where a drag may start, in raw screen x. Downs
                // past it set both marks to -1, which fail the positive check in onTouchEvent.
                if(miMaxRangeX != 0
                    && mDownX > miMaxRangeX) {
                    mDownX = -1;
                    mDownY = -1;
                    return false;
                }
                // One tracker is reused per gesture, cleared on each down and recycled on cancel.
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int ix = (int)event.getRawX();
                // The gesture is claimed only when the rightward distance exceeds the slop while
                // vertical drift stays under it; leftward and vertical moves stay with the
                // children.
                if (ix - mDownX > mTouchSlop
                    && Math.abs((int)event.getRawY() - mDownY) < mTouchSlop) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Starts true, is set true when a drag begins and false in RemoveView; it gates the shadow in
     * dispatchDraw.
     */
    private boolean mbShowShadow= true;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(ViewInstance.GetInstance().GetTopView().IsEnableSwipe() == false)
            return false;
        if(mbCustomTouch)
            return false;
        // a slide animation is still running
        if(miDuration >= 0)
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                int ix = (int)event.getRawX();
                // The positive checks reject the -1 marks set for downs outside miMaxRangeX.
                if(mDownX > 0
                    && mDownY > 0
                    && ix - mDownX > mTouchSlop
                    && Math.abs((int)event.getRawY() - mDownY) < mTouchSlop) {
                    mIsSliding = true;
                    mbShowShadow = true;
                }
                // Only rightward offsets move the page, and its full width is kept: with a down at
                // 100 and the finger at 350, the page spans 250 to miViewWidth + 250.
                if (ix - mDownX >= 0 && mIsSliding) {
                    mVelocityTracker.addMovement(event);
                    BaseView topView = ViewInstance.GetInstance().GetTopView();
                    topView.layout(ix - mDownX, 0, miViewWidth + ix - mDownX, getHeight());
                    ViewContainer.this.postInvalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                int ix = (int)event.getRawX();
                // The dismiss threshold is half the width; 1080 needs a drag of 540 px.
                int iSlide = miViewWidth / 2;
                if (mIsSliding) {
                    // Velocity is in pixels per second, so a flick faster than 1000 px/s to the
                    // right dismisses the page regardless of distance.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    if(mVelocityTracker.getXVelocity() > 1000){
                        ScrollRight();
                    }else{
                        if (ix - mDownX >= iSlide) {
                            ScrollRight();
                        } else {
                            ScrollOrigin();
                        }
                    }
                }
                mIsSliding = false;
                break;
        }

        return true;
    }

    private boolean mbCustomTouch= false;
    /**
     * Stays 0 until the first layout, and onLayout uses that 0 as its "not yet initialised" test.
     */
    private int miViewWidth;
    private boolean mIsSliding;
    private int mTouchSlop;
    private int mDownX;
    private int mDownY;
    private int miMaxRangeX= 0;
    VelocityTracker mVelocityTracker = null;
    /**
     * -1 means idle; 0 or more means a slide or its 200 ms settling period is in progress. It is
     * written by the worker, UI and delay threads.
     */
    long miDuration = -1;
    private List<ViewPager> mViewPagers = new LinkedList<ViewPager>();
    private Drawable mShadowDrawable = null;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only once, so later width changes and ViewPagers added after this pass are not
        // picked up.
        if(miViewWidth == 0) {
            miViewWidth = getWidth();
            getAllViewPager(mViewPagers, this);
            mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            mShadowDrawable = getResources().getDrawable(R.drawable.shadow_left);
        }
    }

    /**
     * Depth-first walk that does not descend into ViewPagers it has already collected.
     */
    private void getAllViewPager(List<ViewPager> viewPagers, ViewGroup viewGroup) {
        int iChild = viewGroup.getChildCount();
        for(int i = 0; i < iChild; i++) {
            View view = viewGroup.getChildAt(i);
            if(view instanceof ViewPager) {
                viewPagers.add((ViewPager) view);
            } else if(view instanceof ViewGroup){
                getAllViewPager(viewPagers, (ViewGroup)view);
            }
        }
    }

    public void SetCustomTouch(boolean bCustom) {
        mbCustomTouch = bCustom;
    }

    public void SetMaxRangeX(int iMaxRangeX) {
        miMaxRangeX = iMaxRangeX;
    }
}
