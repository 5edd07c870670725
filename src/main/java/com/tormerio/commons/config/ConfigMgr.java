/*
 * Holds the app's config as a nested map of YAML values. init reads the local file from assets and
 * the cached remote copy; fetchRemote downloads a new remote copy, whose keys are merged over the
 * local ones. Readers walk a path of keys through the merged map. configMap is shared between the
 * caller's thread and the download callback, so it is read and replaced under the object's lock.
 * It is only ever replaced, never changed in place, so a map that has been handed out stays as it
 * was. init must run first, since the token lookup and the cache file both need its context.
 */
package com.tormerio.commons.config;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.commons.utils.HSMapUtils;
import com.tormerio.commons.utils.HSPreferenceHelper;

import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The config read from a YAML file in assets, with the remote config merged over it. The remote
 * copy is cached in the app's files and used at the next start.
 */
class ConfigMgr {
    private static final String CACHED_REMOTE_FILE = "hs_remote_config.ya";
    private static final String PREF_KEY_SEGMENT_TOKEN = "hs.commons.config.segment_token";

    private Context context;
    private Map<String, ?> localMap = new HashMap<>();
    /**
     * Null when no remote config was cached or received; merge then returns a copy of the local
     * map alone.
     */
    private Map<String, ?> remoteMap;
    private Map<String, ?> configMap = new HashMap<>();

    synchronized void init(Context context, String yamlConfigFile, boolean deleteCachedFile) {
        this.context = context;
        // Cleared first so that a cache file which is missing, unreadable or deleted leaves no
        // remote values behind from an earlier init.
        remoteMap = null;
        InputStream input = null;
        try {
            input = context.getAssets().open(yamlConfigFile);
            localMap = toMap(new Yaml().load(input));
        } catch (Exception e) {
            HSLog.e("cannot read config " + yamlConfigFile + ": " + e);
            // A missing or broken asset file leaves an empty local map instead of failing init.
            localMap = new HashMap<>();
        } finally {
            close(input);
        }

        File cachedFile = getCachedFile();
        if (deleteCachedFile) {
            // With deleteCachedFile the cached remote copy is dropped, and only the local config
            // applies until the next fetch.
            cachedFile.delete();
        } else if (cachedFile.exists()) {
            try {
                input = new FileInputStream(cachedFile);
                remoteMap = toMap(new Yaml().load(input));
            } catch (Exception e) {
                // A broken cached copy is logged and ignored, leaving remoteMap null.
                HSLog.e("cannot read cached remote config: " + e);
            } finally {
                close(input);
            }
        }
        configMap = merge(localMap, remoteMap);
    }

    /**
     * Downloads the remote config in the background; when it arrives it is cached, merged and
     * HS_NOTIFICATION_CONFIG_CHANGED is sent.
     */
    void fetchRemote() {
        // The URL is read from the merged config, so a remote copy can change where the next fetch
        // goes.
        String url = getString("libCommons", "Config", "RemoteConfigURL");
        if (TextUtils.isEmpty(url)) {
            HSLog.w("no remote config URL");
            return;
        }
        HSHttpConnection connection = new HSHttpConnection(url);
        // -1 means no token was stored, so a token of -1 set through setSegmentToken is never
        // sent.
        int segmentToken = HSPreferenceHelper.getDefault(context).getInt(PREF_KEY_SEGMENT_TOKEN, -1);
        if (segmentToken != -1) {
            connection.putRequestParam("SegmentToken", String.valueOf(segmentToken));
        }
        connection.setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(HSHttpConnection connection) {
                if (connection.isSucceeded()) {
                    onRemoteConfigReceived(connection.getBody());
                } else {
                    // A finished request that did not succeed is only logged, and the current
                    // config stays.
                    HSLog.w("remote config failed: " + connection.getResponseCode());
                }
            }

            @Override
            public void onConnectionFailed(HSHttpConnection connection, HSError hsError) {
                HSLog.w("remote config failed: " + hsError);
            }
        });
        connection.startAsync();
    }

    private void onRemoteConfigReceived(byte[] body) {
        Map<String, ?> newRemoteMap;
        try {
            // A null body or invalid YAML is logged and nothing changes. A body that parses to
            // something other than a map, such as a plain scalar, becomes an empty map and is
            // still cached and merged.
            newRemoteMap = toMap(new Yaml().load(new String(body, "UTF-8")));
        } catch (Exception e) {
            HSLog.e("bad remote config: " + e);
            return;
        }
        FileOutputStream output = null;
        try {
            // The raw bytes are cached, not the parsed map, so the next init parses them again. A
            // failed write is only logged; the new config still applies for this run.
            output = new FileOutputStream(getCachedFile());
            output.write(body);
        } catch (IOException e) {
            HSLog.e("cannot cache remote config: " + e);
        } finally {
            close(output);
        }
        // Both fields change together under the lock, so a reader holding the lock never sees a
        // configMap built from an older remoteMap.
        synchronized (this) {
            remoteMap = newRemoteMap;
            configMap = merge(localMap, remoteMap);
        }
        // Sent outside the lock and after configMap is replaced, so observers that read the config
        // get the new values.
        HSGlobalNotificationCenter.sendNotification(HSConfig.HS_NOTIFICATION_CONFIG_CHANGED);
    }

    /**
     * Needs the context set by init.
     */
    void setSegmentToken(int token) {
        // Sent with each later remote config request.
        HSPreferenceHelper.getDefault(context).putInt(PREF_KEY_SEGMENT_TOKEN, token);
    }

    boolean isRestrictedUser() {
        return optBoolean(false, "libCommons", "Config", "RestrictedUser");
    }

    String getRestrictedUserDescription() {
        return getString("libCommons", "Config", "RestrictedUserDescription");
    }

    synchronized Map<String, ?> getConfigMap() {
        return configMap;
    }

    boolean exists(String... path) {
        return get(path) != null;
    }

    int getInteger(String... path) {
        // Missing or non-numeric values give 0; getFloat, getBoolean, getString and getDate
        // likewise fall back to 0, false and null.
        return optInteger(0, path);
    }

    float getFloat(String... path) {
        return optFloat(0, path);
    }

    boolean getBoolean(String... path) {
        return optBoolean(false, path);
    }

    String getString(String... path) {
        return optString(null, path);
    }

    Date getDate(String... path) {
        return optDate(null, path);
    }

    synchronized List<?> getList(String... path) {
        return HSMapUtils.getList(configMap, path);
    }

    synchronized Map<String, ?> getMap(String... path) {
        return HSMapUtils.getMap(configMap, path);
    }

    int optInteger(int defaultValue, String... path) {
        Object value = get(path);
        // Any Number is narrowed with intValue, so 3.7 gives 3; a string "3" gives the default.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    float optFloat(float defaultValue, String... path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    boolean optBoolean(boolean defaultValue, String... path) {
        Object value = get(path);
        // Only a YAML boolean counts; the string "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    String optString(String defaultValue, String... path) {
        Object value = get(path);
        // Scalars become text through toString, so 42 gives "42" and true gives "true"; maps and
        // lists give the default.
        if (value == null || value instanceof Map || value instanceof List) {
            return defaultValue;
        }
        return value.toString();
    }

    Date optDate(Date defaultValue, String... path) {
        Object value = get(path);
        // Only values SnakeYAML has already loaded as a Date, such as an unquoted timestamp,
        // count.
        return value instanceof Date ? (Date) value : defaultValue;
    }

    private synchronized Object get(String... path) {
        // One lookup under the lock per read, so each typed getter works on a single configMap.
        return HSMapUtils.getObject(configMap, path);
    }

    private File getCachedFile() {
        return new File(context.getFilesDir(), CACHED_REMOTE_FILE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> toMap(Object yaml) {
        // A file whose top level is not a map, or that is empty and loads as null, gives an empty
        // map.
        return yaml instanceof Map ? (Map<String, ?>) yaml : new HashMap<String, Object>();
    }

    /**
     * A copy of base with the values of override put over it, map by map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, ?> merge(Map<String, ?> base, Map<String, ?> override) {
        // The base map is copied, so neither input is changed; nested maps that override does not
        // touch are shared with base.
        Map<String, Object> result = new HashMap<String, Object>(base);
        if (override == null) {
            return result;
        }
        for (Map.Entry<String, ?> entry : override.entrySet()) {
            Object baseValue = result.get(entry.getKey());
            // Maps on both sides merge key by key; otherwise the override wins. For base {Config:
            // {A: 1, B: 2}} and override {Config: {B: 3}} the result is {Config: {A: 1, B: 3}}. An
            // override Config that is a string replaces the whole map.
            if (baseValue instanceof Map && entry.getValue() instanceof Map) {
                result.put(entry.getKey(), merge((Map<String, ?>) baseValue, (Map<String, ?>) entry.getValue()));
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static void close(java.io.Closeable closeable) {
        // Null is skipped and a failing close is only logged, so cleanup does not hide the outcome
        // of the read or write.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                HSLog.w("close failed: " + e);
            }
        }
    }
}
