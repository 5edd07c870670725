/*
 * Holds all values in one map, so a key names one value whatever its type, and a later put
 * replaces it.
 */
package com.tormerio.commons.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The payload of a notification: named values of any type.
 */
public class HSBundle {
    private Map<String, Object> values = new HashMap<>();

    public void putObject(String key, Object value) {
        values.put(key, value);
    }

    public Object getObject(String key) {
        return values.get(key);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        // Returns null both for a missing key and for a non-String value, for example after
        // putObject(key, 5).
        return value instanceof String ? (String) value : null;
    }
}
