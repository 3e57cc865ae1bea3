package com.galnodex.sdk.SdkUtils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class Tools {

	/**
	 * Lets the content run under a transparent status bar; head views pad themselves by the status
	 * bar height.
	 */
	public static void TransparentTitleBar(Activity activity) {
		Window window = activity.getWindow();
		// LAYOUT_FULLSCREEN puts the content under the status bar. LAYOUT_STABLE keeps the insets
		// the same as the bars show and hide.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		// setStatusBarColor takes effect only with this flag set.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}
}
