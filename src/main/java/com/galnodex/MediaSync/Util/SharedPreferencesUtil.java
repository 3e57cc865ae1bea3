/*
 * Reads and writes single boolean, string, int and long values in one private preferences file
 * named by SHAREPREFERENCE_NAME, with the other constants serving as keys. Each call fetches the
 * preferences anew, and each setter saves with commit(), which writes synchronously and blocks the
 * caller until the write finishes.
 */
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

    public static boolean GetShareBoolean( Context context,String key)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // A key never written, such as PRIVACYOK on first launch, reads as false.
        return share.getBoolean(key, false);
    }

    public static void SetShareBoolean(Context context,String key, boolean value)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean(key, value);
        // commit() returns whether the write succeeded; here the result is dropped, unlike in
        // SetShareString.
        editor.commit();
    }

    public static String GetShareString( Context context,String key)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty string, so callers cannot tell an unset key from one
        // stored as empty.
        return share.getString(key, "");
    }

    public static void SetShareString(Context context,String key, String value)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(key, value);
        boolean result =editor.commit();
        // Only a failed commit prints "error", and nothing is returned, so the caller is not told
        // of the failure.
        if (result == false)
        {
            System.out.println("error");
        }
    }

    public static void SetShareInt(Context context,String key, int value)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int GetShareInt( Context context,String key)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0.
        return share.getInt(key, 0);
    }

    public static long GetShareLong( Context context,String key)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0; reading a key that was stored with a different type, such as
        // an int, throws ClassCastException.
        return share.getLong(key, 0);
    }

    public static void SetShareLong(Context context,String key, long value)
    {
        SharedPreferences share = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putLong(key, value);
        editor.commit();
    }

}
