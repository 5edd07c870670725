/*
 * Opens the private preferences file PREF_FILE_NAME on each getDefault call and commits each put
 * before returning, so another instance can read the value at once.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The framework's own preferences file, kept apart from the app's default SharedPreferences.
 */
public class HSPreferenceHelper {
    /**
     * The tests open this file by the same literal name, so changing it moves data they look up by
     * that literal.
     */
    private static final String PREF_FILE_NAME = "hs.app.framework";

    private SharedPreferences preferences;

    private HSPreferenceHelper(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static HSPreferenceHelper getDefault(Context context) {
        return new HSPreferenceHelper(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
