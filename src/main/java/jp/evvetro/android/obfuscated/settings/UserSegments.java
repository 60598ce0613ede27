/*
 * Reads every entry of the private SharedPreferences file pp_user_segments into a new map of
 * segment names to values, and returns an empty map for a null context.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * ユーザの所属セグメントを管理する.
 *
 */
public final class UserSegments {

    /**
     * セグメント情報を保存するSharedPreferencesの名前.
     */
    private static final String SETTING_DATA_NAME = "pp_user_segments";

    public static HashMap<String, String> getUserSegments(Context context) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (context == null || TextUtils.isEmpty(SETTING_DATA_NAME)) {
            return result;
        }
        
        SharedPreferences prefs = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Each stored value is cast to String, so a non-String entry in this file throws
            // ClassCastException.
            result.put(entry.getKey(), (String) entry.getValue());
        }
        return result;
    }
}
