package com.galnodex.MediaSync.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil
{
    public static final String SHAREPREFERENCE_NAME="SHAREPREFERENCE_NAME";
    public static final String IGNOREIDS="IGNOREIDS";
    public static final String PRIVACYOK = "PRIVACYOK";
    public static final String PREVDEVICEINFO="PREVDEVICEINFO";
    public static final String PREVADDDEVICEINFO="PREVADDDEVICEINFO";
    public static final String PREVADDDEVICEHISTORY="PREVADDDEVICEHISTORY";
    public static final String ADVERTLEFTTIME="ADVERTLEFTTIME";
    public static final String LANGUAGE="LANGUAGE";

    public static boolean GetShareBoolean( Context context,String mKey)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        return share.getBoolean(mKey, false);
    }

    public static void SetShareBoolean(Context context,String mKey, boolean mValue)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean(mKey, mValue);
        editor.commit();
    }

    public static String GetShareString( Context context,String mKey)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        return share.getString(mKey, "");
    }

    public static void SetShareString(Context context,String mKey, String mValue)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(mKey, mValue);
        boolean result =editor.commit();
        if (result == false)
        {
            System.out.println("error");
        }
    }

    public static void SetShareInt(Context context,String mKey, int mValue)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(mKey, mValue);
        editor.commit();
    }

    public static int GetShareInt( Context context,String mKey)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        return share.getInt(mKey, 0);
    }

    public static long GetShareLong( Context context,String mKey)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        return share.getLong(mKey, 0);
    }

    public static void SetShareLong(Context context,String mKey, long mValue)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putLong(mKey, mValue);
        editor.commit();
    }

}
