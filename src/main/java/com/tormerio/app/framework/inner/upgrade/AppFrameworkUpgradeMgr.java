/*
 * Migrates this framework's stored data across its internal data versions and keeps the version
 * reached under one key in the default preferences. On a fresh install, upgrade stamps the current
 * version. On the first launch after an app upgrade, it runs each needed upgrader and then stamps.
 * upgradeLaunchInfo runs only the launch-info step and writes no version.
 */
package com.tormerio.app.framework.inner.upgrade;

import android.content.Context;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.utils.HSVersionControlUtils;
import com.tormerio.commons.utils.HSPreferenceHelper;

/**
 * appframework的版本控制工具
 *
 */
public class AppFrameworkUpgradeMgr {
    private static final int VERSION_0 = 0;
    private static final int VERSION_1 = 1;

    private static final int CURRENT_VERSION = VERSION_1;

    private static final String SP_KEY_LIB_APPFRAMEWORK_VERSION = "key_lib_appframework_version";

    /**
     * Launch info的升级
     */
    public static void upgradeLaunchInfo() {
        Context context = HSApplication.getContext();
        int oldVersion = HSPreferenceHelper.getDefault(context).getInt(SP_KEY_LIB_APPFRAMEWORK_VERSION, VERSION_0);
        if(oldVersion >= CURRENT_VERSION) {
            return;
        }
        if(oldVersion < VERSION_1) {
            Version1Upgrader.upgradeLaunchInfo();
        }
    }

    public static void upgrade() {
        Context context = HSApplication.getContext();
        HSPreferenceHelper pref = HSPreferenceHelper.getDefault(context);
        if(HSVersionControlUtils.isFirstLaunchSinceInstallation()) {
            // A fresh install has no old data to migrate, so it is marked current straight away.
            pref.putInt(SP_KEY_LIB_APPFRAMEWORK_VERSION, CURRENT_VERSION);
            return;
        }

        if(!HSVersionControlUtils.isFirstLaunchSinceUpgrade()) {
            return;
        }
        // A missing key reads as version 0. For example, a stored 0 runs Version1Upgrader.upgrade,
        // and then 1 is saved so later launches skip it.
        int oldVersion = HSPreferenceHelper.getDefault(context).getInt(SP_KEY_LIB_APPFRAMEWORK_VERSION, VERSION_0);
        if(oldVersion >= CURRENT_VERSION) {
            return;
        }

        if(oldVersion < VERSION_1) {
            Version1Upgrader.upgrade();
        }
        pref.putInt(SP_KEY_LIB_APPFRAMEWORK_VERSION, CURRENT_VERSION);
    }
}
