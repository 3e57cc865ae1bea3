/*
 * Abstract header bar that BaseView shows in its head area. Subclasses implement SetTitle, and a
 * registered head class is built by reflection through a constructor that takes only a Context.
 */
package com.galnodex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class BaseHeadView extends LinearLayout {
	public abstract void SetTitle(String title);
	public BaseHeadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	public BaseHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BaseHeadView(Context context) {
    	super(context);
    }
}
