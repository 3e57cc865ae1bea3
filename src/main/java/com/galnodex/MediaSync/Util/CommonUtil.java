/*
 * Static helpers for the app: the current time in milliseconds and seconds, and conversions
 * between epoch seconds, date text and durations. It also covers file size, the URL paths of media
 * on the device, and a device name cleaned for embedding in messages.
 */
package com.galnodex.MediaSync.Util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CommonUtil {

    public static void Toast(Context context, String strMessage) {
        com.galnodex.sdk.SdkUtils.CommonUtil.Toast(context, strMessage);
    }

    //网页地址的时间参数
    public static long GetUrlTime() {
        return System.currentTimeMillis();
    }

    public static long CurTimeSec() {
        return System.currentTimeMillis() / 1000;
    }

    // "yyyy-MM-dd HH:mm:ss"
    public static String SecToTime(long lSecond) {
        return Tools.SecToTime(lSecond);
    }

    public static int SecToYear(long lSecond) {
        Calendar calendar = Calendar.getInstance();
        // Seconds become milliseconds for Calendar, which reads the year in the device's default
        // time zone.
        calendar.setTimeInMillis(lSecond * 1000);
        return calendar.get(Calendar.YEAR);
    }

    // 时长: 125 -> "02:05", 3725 -> "01:02:05"
    public static String SecondToTime(long lSecond) {
        long lHour = lSecond / 3600;
        // Minutes are what is left after whole hours, so they stay between 0 and 59; 3600 gives
        // "01:00:00".
        long lMinute = lSecond % 3600 / 60;
        long lSec = lSecond % 60;
        if (lHour > 0) {
            return String.format("%02d:%02d:%02d", lHour, lMinute, lSec);
        }
        return String.format("%02d:%02d", lMinute, lSec);
    }

    public static int TimeToSec(String strTime) {
        return (int) TimeToSecWithFormat(strTime, "yyyy-MM-dd HH:mm:ss");
    }

    // 0 when the text does not fit the format
    public static long TimeToSecWithFormat(String strTime, String strFormat) {
        try {
            // A new SimpleDateFormat is made on each call and parses in the default time zone; the
            // milliseconds are cut to whole seconds.
            return new SimpleDateFormat(strFormat).parse(strTime).getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String SizeToString(long lSize) {
        return Tools.SizeToString(lSize);
    }

    public static long GetFileSize(String strPath) {
        // File.length gives 0 for a file that does not exist.
        return new File(strPath).length();
    }

    // 设备上媒体文件和缩略图的网址路径
    public static String GetUrl(String strMaddr) {
        return "media/" + strMaddr;
    }

    public static String GetThumbPic(String strMaddr) {
        return "thumb/" + strMaddr;
    }

    // 本机名称
    public static String GetDevName() {
        return DevNameFilter(Build.MODEL);
    }

    // drops the characters that the JSON messages built with String.format cannot carry
    public static String DevNameFilter(String strName) {
        // Removes double quotes, backslashes, ampersands, equals signs and control characters,
        // then trims, e.g. "Pixel \"7\" " becomes "Pixel 7".
        return strName.replaceAll("[\"\\\\&=\\p{Cntrl}]", "").trim();
    }

    public static void HintInputMethodManager(Activity activity) {
        Tools.HideKeyboard(activity.getWindow().getDecorView());
    }
}
