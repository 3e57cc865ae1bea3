/*
 * Shows a short toast of the given text; the app's CommonUtil.Toast forwards here.
 */
package com.galnodex.sdk.SdkUtils;

import android.content.Context;
import android.widget.Toast;

public class CommonUtil {

	public static void Toast(Context context, String strMessage) {
		Toast.makeText(context, strMessage, Toast.LENGTH_SHORT).show();
	}
}
