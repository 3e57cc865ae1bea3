/*
 * Plain LinearLayout subclass with only the constructor used when inflating from XML.
 */
package com.galnodex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomView extends LinearLayout {
	public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
