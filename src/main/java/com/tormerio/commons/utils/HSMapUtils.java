package com.tormerio.commons.utils;

import java.util.List;
import java.util.Map;

/**
 * Look-ups by key path in nested maps, as read from YAML.
 */
public class HSMapUtils {

    /**
     * Returns the value at the path, or null when a step is missing or is not a map.
     */
    public static Object getObject(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> getMap(Map<String, ?> map, String... path) {
        Object value = getObject(map, path);
        return value instanceof Map ? (Map<String, ?>) value : null;
    }

    public static List<?> getList(Map<String, ?> map, String... path) {
        Object value = getObject(map, path);
        return value instanceof List ? (List<?>) value : null;
    }
}
