/*
 * Stateless helpers for formatting times and sizes, converting units and drawables, reading assets
 * and screen metrics, and querying app and permission state on Android. Each static helper takes
 * what it needs as arguments and keeps nothing between calls.
 */
package com.galnodex.MediaSync.Util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Tools {

    public Tools(Context context) {

    }

    public int Add(int x,int y)
    {
        return x+y;
    }


    /**
     * Takes seconds since the epoch and scales them by 1000 for Calendar's milliseconds, then
     * formats in the device's default time zone; a malformed pattern makes SimpleDateFormat throw
     * IllegalArgumentException.
     */
    public static String SecondToDate(long sec, String strFormat)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(sec * 1000);
        Date date = c.getTime();
        SimpleDateFormat format=new SimpleDateFormat(strFormat);
        return format.format(date);
    }

    public static String SizeToString(long aSize)
    {
        String strSize;
        // Picks the largest unit the size reaches: 1536 gives 1KB because KB uses integer
        // division, 1572864 gives 1.5MB, and 1023 gives 1023 Bytes. Decimals follow the default
        // locale, so some locales print a comma.
        if (aSize >= 1024*1024*1024)
        {
            strSize =String.format("%.2fGB", (double)aSize/(1024*1024*1024));
        }
        else if (aSize >= 1024*1024)
        {
            strSize=String.format("%.1fMB", (double)aSize/(1024*1024));
        }
        else if (aSize >= 1024)
        {
            strSize = String.format("%dKB", aSize/1024);
        }
        else
        {
            strSize=aSize+" Bytes";
        }

        return strSize;
    }

    public static String SecToTime(long lSecond)
    {
        String strTime="";
        // Zero is treated as no time and yields an empty string rather than the epoch date.
        if(lSecond==0)
            return strTime;
        Date date = new Date();
        date.setTime(lSecond*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strTime=sdf.format(date);
        return strTime;
    }


    public static int Dp2Px(Context context, float fDp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to nearest: 10dp at density 2.75 is
        // 27.5, plus 0.5 is 28.
        return (int) (fDp * scale + 0.5f);
    }

    public static int GetRandomColor() {
        Random rand = new Random();
        // The index is uniform over Constant.RandomColors.
        int iIndex = rand.nextInt(Constant.RandomColors.length);
        return Constant.RandomColors[iIndex];
    }

    public static Bitmap DrawableToBitmap(Drawable drawable) {
        int iWidth = drawable.getIntrinsicWidth();
        int iHeight = drawable.getIntrinsicHeight();
        // Drawables that are not fully opaque need an alpha channel; opaque ones use 16-bit
        // RGB_565, half the memory of ARGB_8888.
        Bitmap.Config config =
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565;
        // createBitmap throws for zero or negative sizes, so the drawable must report a positive
        // intrinsic width and height.
        Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, iWidth, iHeight);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static Point GetScreenInfo(View view) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        float density = dm.density;// 得到屏幕密度
        int screenWidth = dm.widthPixels;// 得到屏幕的宽
        int screenHeight = dm.heightPixels;// 得到屏幕的高

        Point p = new Point();
        p.x = screenWidth;
        p.y = screenHeight;
        return p;
    }

    public static String GetFromAssets(Context context, String fileName) {
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            String Result = "";
            // readLine strips line endings and none are added back, so a multi-line asset comes
            // back as one joined line; a missing asset or read error gives an empty string.
            while ((line = bufReader.readLine()) != null)
                Result += line;
            return Result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*
     * 设置应用字体不随手机字体大小变化而变化
     * */
    public static void SetDefaultFontScale(Activity activity) {
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        // 1 is the unscaled factor, so sp sizes render like dp whatever the system text size
        // setting is.
        config.fontScale = 1;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static boolean IsDebugVersion(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean CheckPermissionGrant(Context context, String[] permissions) {
        boolean isGrant = true;
        // Checks every entry without stopping early; an empty array counts as all granted.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context,
                    permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                isGrant = false;
            }
        }
        return isGrant;
    }
}
