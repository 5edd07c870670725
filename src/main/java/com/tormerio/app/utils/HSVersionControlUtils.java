package com.tormerio.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.inner.SessionMgr;
import com.tormerio.commons.utils.HSLog;

public class HSVersionControlUtils {
    /**
     * Whether the current session is the first session since the application was installed.
     *
     * @return <code>true</code> if the current session is the first session since the application was installed.
     */
    public static boolean isFirstSessionSinceInstallation() {
        return SessionMgr.getInstance().getCurrentSessionId() == 1 && SessionMgr.getInstance()
                .isFirstSessionInCurrentLaunch();
    }

    /**
     * Whether the current launch is the first launch since the application was installed.
     *
     * @return <code>true</code> if the current launch is the first launch since the application was installed.
     */
    public static boolean isFirstLaunchSinceInstallation() {
        return HSApplication.getCurrentLaunchInfo().launchId == 1;
    }

    /**
     * Whether the current session is the first session since the application was upgraded.
     *
     * @return <code>true</code> if the current session is the first session since the application was upgraded.
     */
    public static boolean isFirstSessionSinceUpgrade() {
        return isFirstLaunchSinceUpgrade() && SessionMgr.getInstance().isFirstSessionInCurrentLaunch();
    }

    /**
     * Whether the current launch is the first launch since the application was upgraded.
     *
     * @return <code>true</code> if the current launch is the first launch since the application was upgraded.
     */
    public static boolean isFirstLaunchSinceUpgrade() {
        int currentVersionCode = HSApplication.getCurrentLaunchInfo().appVersionCode;
        int lastVersionCode = HSApplication.getLastLaunchInfo().appVersionCode;
        if (currentVersionCode == -1 || lastVersionCode == -1) {
            currentVersionCode = valueOf(HSApplication.getCurrentLaunchInfo().appVersionName);
            lastVersionCode = valueOf(HSApplication.getLastLaunchInfo().appVersionName);
        }
        return currentVersionCode > lastVersionCode;
    }

    /**
     * Whether the current session is the first session since the OS was upgraded.
     *
     * @return <code>true</code> if the current session is the first session since the OS was upgraded.
     */
    public static boolean isFirstSessionSinceOSUpgrade() {
        return isFirstLaunchSinceOSUpgrade() && SessionMgr.getInstance().isFirstSessionInCurrentLaunch();
    }

    /**
     * Whether the current launch is the first launch since the OS was upgraded.
     *
     * @return <code>true</code> if the current launch is the first launch since the OS was upgraded.
     */
    public static boolean isFirstLaunchSinceOSUpgrade() {
        return valueOf(HSApplication.getCurrentLaunchInfo().osVersion) > valueOf(HSApplication.getLastLaunchInfo().osVersion);
    }

    /**
     * Get the application's version code from the <code>PackageManager</code>.
     */
    public static int getAppVersionCode() {
        int version = -1;
        if (null == HSApplication.getContext()) {
            return version;
        }

        PackageManager pm = HSApplication.getContext().getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(HSApplication.getContext().getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Get the application's version name from the <code>PackageManager</code>.
     */
    public static String getAppVersionName() {
        if (null == HSApplication.getContext()) {
            return null;
        }

        String version = null;
        PackageManager pm = HSApplication.getContext().getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(HSApplication.getContext().getPackageName(), 0);
            version = pInfo.versionName;
            if (null == version || version.length() <= 0) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Get the current OS version.
     */
    public static String getOSVersionCode() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int valueOf(String currentVersion) {
        if (TextUtils.isEmpty(currentVersion)) {
            return 0;
        }

        String[] array = currentVersion.split("[.]");
        if (array.length < 3) {
            // A missing number counts as 0, so an OS release "15" reads as 15.0.0.
            String[] parts = {"0", "0", "0"};
            System.arraycopy(array, 0, parts, 0, array.length);
            array = parts;
        }

        for (int i = 0; i < 3; ++i) {
            if (array[i].length() > 3) {
                HSLog.e("Each number of version must < 1000 : current:" + currentVersion);
                array[i] = array[i].substring(0, 3);
            }
        }

        // Three numbers below 1000 each fit an int only at this scale.
        int value = 0;
        value += Integer.valueOf(array[0]) * 1000 * 1000;
        value += Integer.valueOf(array[1]) * 1000;
        value += Integer.valueOf(array[2]);
        return value;
    }
}
