/*
 * Wraps JSONObject's opt getters so callers read keys without catching JSONException.
 */
package com.galnodex.MediaSync.Util;

import org.json.JSONObject;

// a missing key reads as 0 or ""
public class JsonUtil {

    public static int GetInt(JSONObject json, String strKey) {
        return json.optInt(strKey);
    }

    public static long GetLong(JSONObject json, String strKey) {
        return json.optLong(strKey);
    }

    public static String GetString(JSONObject json, String strKey) {
        return json.optString(strKey);
    }
}
