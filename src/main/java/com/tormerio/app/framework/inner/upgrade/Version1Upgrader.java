package com.tormerio.app.framework.inner.upgrade;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.inner.LaunchConstant;
import com.tormerio.app.framework.inner.SessionConstants;
import com.tormerio.commons.utils.HSPreferenceHelper;

import java.util.Map;

/**
 * Version 0 kept its records in the app's default SharedPreferences; version 1 keeps them in the
 * framework's own file.
 */
class Version1Upgrader {

    static void upgradeLaunchInfo() {
        move(LaunchConstant.KEY_PREF_INSTALLATION_UUID,
                LaunchConstant.KEY_PREF_FIRST_LAUNCH_INFO,
                LaunchConstant.KEY_PREF_LAST_LAUNCH_INFO);
    }

    static void upgrade() {
        move(SessionConstants.KEY_PREF_TOTAL_SESSION_COUNT,
                SessionConstants.KEY_PREF_TOTAL_USAGE_SECONDS,
                SessionConstants.KEY_PREF_FIRST_SESSION_START_TIME,
                SessionConstants.KEY_PREF_LAST_SESSION_END_TIME);
    }

    private static void move(String... keys) {
        SharedPreferences oldPref = PreferenceManager.getDefaultSharedPreferences(HSApplication.getContext());
        HSPreferenceHelper newPref = HSPreferenceHelper.getDefault(HSApplication.getContext());
        Map<String, ?> oldValues = oldPref.getAll();
        SharedPreferences.Editor moved = oldPref.edit();
        for (String key : keys) {
            Object value = oldValues.get(key);
            if (value instanceof String) {
                newPref.putString(key, (String) value);
            } else if (value instanceof Integer) {
                newPref.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                newPref.putLong(key, (Long) value);
            }
            moved.remove(key);
        }
        // A record leaves the old file once it stands in the new one, so a repeated run changes nothing.
        moved.commit();
    }
}
