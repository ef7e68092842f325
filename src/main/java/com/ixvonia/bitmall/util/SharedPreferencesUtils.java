/*
 * Reads and writes strings in the app's default shared preferences; putString uses commit, so the
 * value is written before it returns.
 */
package com.ixvonia.bitmall.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferencesUtils {

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
