/*
 * Watches every global layout of the activity's window and compares the visible height with the
 * last height it kept. A change of more than 200 pixels is reported as the keyboard showing or
 * hiding. setListener creates the instance and sets the callback; the registered layout listener
 * keeps the instance alive.
 */
package com.galnodex.MediaSync.Util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

// tells when the soft keyboard shows or hides, from the height of the window's visible part
public class SoftKeyBoardListener {
    static final int MIN_KEYBOARD_HEIGHT = 200;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    View mRootView;
    int miVisibleHeight;
    OnSoftKeyBoardChangeListener mListener;

    SoftKeyBoardListener(Activity activity) {
        mRootView = activity.getWindow().getDecorView();
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                mRootView.getWindowVisibleDisplayFrame(rect);
                int iHeight = rect.height();
                // The first layout only records the baseline.
                if (miVisibleHeight == 0) {
                    miVisibleHeight = iHeight;
                } else if (miVisibleHeight - iHeight > MIN_KEYBOARD_HEIGHT) {
                    if (mListener != null) {
                        mListener.keyBoardShow(miVisibleHeight - iHeight);
                    }
                    miVisibleHeight = iHeight;
                } else if (iHeight - miVisibleHeight > MIN_KEYBOARD_HEIGHT) {
                    if (mListener != null) {
                        mListener.keyBoardHide(iHeight - miVisibleHeight);
                    }
                    miVisibleHeight = iHeight;
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        // Each call registers one more layout listener on the window.
        new SoftKeyBoardListener(activity).mListener = listener;
    }
}
