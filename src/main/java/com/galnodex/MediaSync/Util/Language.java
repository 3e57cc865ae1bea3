/*
 * Holds one process-wide instance. InitLanguage loads the table's languages array and texts
 * object, and SetLanguageName picks an index into that array. Text then finds the texts entry
 * named by the chosen language and looks the key up there. Until a table is loaded both are empty,
 * so every key comes back unchanged.
 */
package com.galnodex.MediaSync.Util;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * UI text in the current language. The Chinese text is the key; the language table
 * (assets www/language.json) lists the languages and, per language other than Chinese, the text of
 * each key. A key with no entry shows as it is.
 */
public class Language {
    public static final String LANGUAGE_TABLE = "www/language.json";

    static Language mLanguage = null;
    /**
     * Empty defaults let Text and the language list work before InitLanguage runs.
     */
    JSONArray mLanguages = new JSONArray();
    JSONObject mTexts = new JSONObject();
    String mstrLanguageName = "";
    int miLanguageID = 0;

    public static Language GetInstance() {
        if (mLanguage == null) {
            mLanguage = new Language();
        }
        return mLanguage;
    }

    public static String GetLanguageContent(Context context) {
        return Tools.GetFromAssets(context, LANGUAGE_TABLE);
    }

    public static String GetLanguageContentBase64(Context context) {
        return ToBase64(GetLanguageContent(context));
    }

    public static String ToBase64(String strText) {
        // NO_WRAP keeps the encoded text on one line.
        return Base64.encodeToString(strText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public void InitLanguage(Context context, String strContent) {
        try {
            JSONObject root = new JSONObject(strContent);
            // The fields change one at a time, so a table with languages but no texts object
            // updates the language list and keeps the old texts.
            mLanguages = root.getJSONArray("languages");
            mTexts = root.getJSONObject("texts");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or unknown name keeps the first language of the table (Chinese).
     */
    public void SetLanguageName(String strName) {
        mstrLanguageName = strName;
        miLanguageID = 0;
        // Every entry is checked, so with duplicate names the last match wins; the name is stored
        // even when no entry matches.
        for (int i = 0; i < mLanguages.length(); i++) {
            if (mLanguages.optJSONObject(i).optString("name").equals(strName)) {
                miLanguageID = i;
            }
        }
    }

    public String GetLanguageName() {
        return mstrLanguageName;
    }

    public static String GetLanguageName(int iLanguageID) {
        JSONObject language = GetInstance().mLanguages.optJSONObject(iLanguageID);
        return language == null ? "" : language.optString("name");
    }

    public int GetLanguageID() {
        return miLanguageID;
    }

    /**
     * The languages for a page: [{"id":0,"name":"zh","title":"中文"},...].
     */
    public static String GetLanguageNameJson() {
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < GetInstance().mLanguages.length(); i++) {
                JSONObject language = GetInstance().mLanguages.getJSONObject(i);
                list.put(new JSONObject().put("id", i).put("name", language.optString("name"))
                        .put("title", language.optString("title")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list.toString();
    }

    public static String Text(String strKey) {
        // E.g. with languages zh then en and index 1, the key is looked up in texts.en; a language
        // with no entry in texts gives the key back.
        JSONObject texts = GetInstance().mTexts.optJSONObject(GetLanguageName(GetInstance().miLanguageID));
        if (texts == null) {
            return strKey;
        }
        return texts.optString(strKey, strKey);
    }
}
