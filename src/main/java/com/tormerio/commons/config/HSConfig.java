/*
 * Static facade over a single ConfigMgr. init creates the manager on its first call and passes it
 * the context, the YAML config file name and the cached-file flag on every call. Every other
 * method only forwards to that instance, so init must run first; before that, instance is null and
 * any forwarding call throws NullPointerException. Query paths are varargs of nested keys, for
 * example getString("libCommons", "Analytics", "FacebookID") as used by FacebookLogger. The opt
 * variants take their default value first because a varargs path must be the last parameter.
 */
package com.tormerio.commons.config;

import android.content.Context;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class HSConfig {
    public final static String HS_NOTIFICATION_CONFIG_CHANGED = "hs.commons.config.CONFIG_CHANGED";
    /**
     * Shared manager behind every static method; only init assigns it.
     */
    private static ConfigMgr instance;

    // The following associates with ConfigMgr
    public static synchronized void init(Context context, String yamlConfigFile, boolean deleteCachedFile) {
        // Created only once; a later init reuses the same manager and calls its init again. The
        // method is synchronized so that concurrent first calls create only one manager, while the
        // forwarding methods take no lock.
        if (null == instance) {
            instance = new ConfigMgr();
        }
        instance.init(context, yamlConfigFile, deleteCachedFile);
    }

    /**
     * Forwards to the shared manager; its results and failures come from ConfigMgr.
     */
    public static void fetchRemote() {
        instance.fetchRemote();
    }

    public static boolean isRestrictedUser() {
        return instance.isRestrictedUser();
    }

    public static String getRestrictedUserDescription() {
        return instance.getRestrictedUserDescription();
    }

    public static Map<String, ?> getConfigMap() {
        return instance.getConfigMap();
    }

    public static void setSegmentToken(int token) {
        instance.setSegmentToken(token);
    }

    /* Supports config query methods as below */
    public static boolean exists(String... path) {
        return instance.exists(path);
    }

    public static int getInteger(String... path) {
        return instance.getInteger(path);
    }

    public static float getFloat(String... path) {
        return instance.getFloat(path);
    }

    public static boolean getBoolean(String... path) {
        return instance.getBoolean(path);
    }

    public static String getString(String... path) {
        return instance.getString(path);
    }

    public static Date getDate(String... path) {
        return instance.getDate(path);
    }

    public static List<?> getList(String... path) {
        return instance.getList(path);
    }

    public static Map<String, ?> getMap(String... path) {
        return instance.getMap(path);
    }

    /**
     * Returns whatever the manager's optInteger gives for this default and path; the other opt
     * methods follow the same pattern.
     */
    public static int optInteger(int defaultValue, String... path) {
        return instance.optInteger(defaultValue, path);
    }

    public static float optFloat(float defaultValue, String... path) {
        return instance.optFloat(defaultValue, path);
    }

    public static boolean optBoolean(boolean defaultValue, String... path) {
        return instance.optBoolean(defaultValue, path);
    }

    public static String optString(String defaultValue, String... path) {
        return instance.optString(defaultValue, path);
    }

    public static Date optDate(Date defaultValue, String... path) {
        return instance.optDate(defaultValue, path);
    }
}
