/*
 * A ScrollView that passes each scroll-position change to one optional listener after the base
 * class has handled it. Setting a listener replaces the previous one, and null stops the
 * callbacks.
 */
package com.galnodex.MediaSync.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    CustomScrollChangeListener mCustomScrollChangeListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt the previous
     * ones, as the framework passes them.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mCustomScrollChangeListener != null) {
            mCustomScrollChangeListener.OnScrollChanged(l,t,oldl,oldt);
        }
    }

    public void SetOnScrollChangeListener (CustomScrollChangeListener listener) {
        mCustomScrollChangeListener = listener;
    }


    public interface CustomScrollChangeListener {
        void OnScrollChanged(int l, int t, int oldl, int oldt);
    }
}
