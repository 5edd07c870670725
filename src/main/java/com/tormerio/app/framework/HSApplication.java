/*
 * Sets up the app process at startup: logging, a launch history kept in preferences, framework
 * upgrades, a debug or release config, then the session, push and alert managers. Launch history
 * is held as three HSLaunchInfo objects (first, last and current), stored as JSON strings under
 * fixed preference keys and exposed through static getters. Those getters, along with getContext
 * and getInstallationUUID, return null until onCreate has run. onCreate fills the launch info and
 * installation UUID before it initializes HSConfig and the managers.
 */
package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tormerio.app.alerts.impl.AlertMgr;
import com.tormerio.app.framework.inner.SessionMgr;
import com.tormerio.app.framework.inner.upgrade.AppFrameworkUpgradeMgr;
import com.tormerio.app.push.impl.PushMgr;
import com.tormerio.app.utils.HSVersionControlUtils;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.commons.utils.HSPreferenceHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HSApplication extends Application {
    
    /**
     * Identity of one launch, round-tripped as JSON through toString and parseFromString under the
     * same four keys.
     */
    public static class HSLaunchInfo {
        public int launchId;
        public int appVersionCode;
        public String appVersionName;
        public String osVersion;
        
        private static String KEY_LAUNCH_ID         = "launchId";
        private static String KEY_APP_VERSION_CODE  = "appVersionCode";
        private static String KEY_APP_VERSION_NAME  = "appVersion";
        private static String KEY_OS_VERSION        = "osVersion";
        
        /**
         * Returns null for null or empty input, or when launchId, appVersion or osVersion is
         * missing or has the wrong type. Only appVersionCode is optional and defaults to -1.
         */
        static HSLaunchInfo parseFromString(String jsonString) {
            HSLaunchInfo result = null;
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    result = new HSLaunchInfo();
                    result.launchId         = json.getInt(KEY_LAUNCH_ID);
                    result.appVersionCode   = json.optInt(KEY_APP_VERSION_CODE, -1);
                    result.appVersionName   = json.getString(KEY_APP_VERSION_NAME);
                    result.osVersion        = json.getString(KEY_OS_VERSION);
                }
                catch (JSONException je) {
                    result = null;
                }
            }
            return result;
        }
        
        @Override
        public String toString() {
            // If JSON building fails the result is the empty string, which parseFromString reads
            // back as null.
            String str = "";
            try {
                JSONObject json = new JSONObject();
                json.put(KEY_LAUNCH_ID, launchId);
                json.put(KEY_APP_VERSION_CODE, appVersionCode);
                json.put(KEY_APP_VERSION_NAME, appVersionName);
                json.put(KEY_OS_VERSION, osVersion);
                str = json.toString();
            }
            catch (JSONException je) {
                str = "";
            }
            return str;
        }
    }

    /**
     * Protected static, so a subclass can swap either name. getConfigFileName chooses between them
     * by HSLog.isDebugging.
     */
    protected static String configFileNameDebug = "config-d.ya";
    protected static String configFileNameRelease = "config-r.ya";

    /**
     * Assigned in onCreate from getApplicationContext, so it is null before then.
     */
    private static Context context;
    private static String installationUUID = null;
    private static HSLaunchInfo currentLaunchInfo;
    private static HSLaunchInfo lastLaunchInfo;
    private static HSLaunchInfo firstLaunchInfo;
    
    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
        HSLog.init(context);
        HSLog.d("Application onCreate start");
        
        initLaunchInfo();
        
        AppFrameworkUpgradeMgr.upgrade();
        
        // The base getConfigFileName never returns null, but an override may. In that case
        // HSConfig is skipped and only an error is logged.
        if (null == getConfigFileName()) {
            HSLog.e("!!!!!!!!!!!!No Local Config!!!!!!!!!!!!");
        } 
        else {
            HSConfig.init(context, getConfigFileName(), HSVersionControlUtils.isFirstLaunchSinceUpgrade());
        }
        
        // Init sdk here
        SessionMgr.init(this);
        PushMgr.init();
        AlertMgr.init();
        HSLog.d("Application onCreate end");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static Context getContext() {
        return context;
    }
    
    public static String getInstallationUUID() {
        return installationUUID;
    }
    
    protected String getConfigFileName() {
        return HSLog.isDebugging() ? configFileNameDebug : configFileNameRelease;
    }
    
    public static HSLaunchInfo getCurrentLaunchInfo() {
        return currentLaunchInfo;
    }
    
    public static HSLaunchInfo getLastLaunchInfo() {
        return lastLaunchInfo;
    }
    
    public static HSLaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }
    
    private void initInstallationUUID() {
        // Reads the stored UUID, falling back to an empty string when none is saved.
        installationUUID = HSPreferenceHelper.getDefault(context).getString("hs.app.application.installation_uuid", "");
        // A missing or empty value gets a new random UUID, which is written back. Later launches
        // then read the same value until preferences are cleared.
        if (TextUtils.isEmpty(installationUUID)) {
            installationUUID = UUID.randomUUID().toString();
            HSPreferenceHelper.getDefault(context).putString("hs.app.application.installation_uuid", installationUUID);
        }
    }
    
    private void initLaunchInfo() {
        // Runs before the stored launch info is read.
        AppFrameworkUpgradeMgr.upgradeLaunchInfo();
        
        initInstallationUUID();
        
        HSPreferenceHelper preferenceHelper = HSPreferenceHelper.getDefault(context);
        
        // A stored string that fails to parse counts as absent, just like a missing key.
        firstLaunchInfo = HSLaunchInfo.parseFromString(preferenceHelper.getString("hs.app.application.first_launch_info", null));
        lastLaunchInfo  = HSLaunchInfo.parseFromString(preferenceHelper.getString("hs.app.application.last_launch_info", null));
        // If only one of first or last survived, the other is copied from it and saved. Afterwards
        // both are either null or both non-null, which the two branches below rely on.
        if (firstLaunchInfo == null && lastLaunchInfo != null) {
            firstLaunchInfo = lastLaunchInfo;
            preferenceHelper.putString("hs.app.application.first_launch_info", firstLaunchInfo.toString());
        }
        else if (firstLaunchInfo != null && lastLaunchInfo == null) {
            lastLaunchInfo = firstLaunchInfo;
            preferenceHelper.putString("hs.app.application.last_launch_info", lastLaunchInfo.toString());
        }
        
        // The version fields come from the running build. launchId is set only in the branches
        // below.
        currentLaunchInfo = new HSLaunchInfo();
        currentLaunchInfo.appVersionCode    = HSVersionControlUtils.getAppVersionCode();
        currentLaunchInfo.appVersionName    = HSVersionControlUtils.getAppVersionName();
        currentLaunchInfo.osVersion         = HSVersionControlUtils.getOSVersionCode();
        
        // No history at all: this launch gets id 1 and is stored as both first and last, and the
        // in-memory first and last point to the same object.
        if (firstLaunchInfo == null && lastLaunchInfo == null) {     // first launch
            currentLaunchInfo.launchId = 1;
            preferenceHelper.putString("hs.app.application.last_launch_info", currentLaunchInfo.toString());
            firstLaunchInfo = currentLaunchInfo;
            preferenceHelper.putString("hs.app.application.first_launch_info", firstLaunchInfo.toString());
            lastLaunchInfo  = currentLaunchInfo;
        }
        else if (firstLaunchInfo != null && lastLaunchInfo != null) {
            // current.launchId = 1 + last.launchId
            // current app version
            // current os version
            // stored first = first
            // stored last = current
            currentLaunchInfo.launchId = lastLaunchInfo.launchId + 1;
            // For example, a stored last launchId of 4 gives this launch id 5, which overwrites
            // the stored last. The in-memory lastLaunchInfo still describes launch 4 for the rest
            // of this process, while first is left unchanged.
            preferenceHelper.putString("hs.app.application.last_launch_info", currentLaunchInfo.toString());
        }
    }
}
