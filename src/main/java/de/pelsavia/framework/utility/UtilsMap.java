/*
 * Static helpers that walk nested maps along a key path, with the map as the last vararg, and then
 * convert the found value leniently. getObject does the walk; the typed getters differ only in how
 * they turn that value into their type, returning null when that is not possible.
 */
package de.pelsavia.framework.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Zugriff auf verschachtelte Maps: die führenden Argumente sind der Schlüsselpfad, das letzte die
 * Map, z. B. getInt("data", "id", map) liefert map.data.id. Fehlt ein Schritt, gibt es null.
 */
public class UtilsMap {

    public static Object getObject(Object... keysThenMap) {
        // With fewer than two arguments there is no key path, so the result is null.
        if (keysThenMap == null || keysThenMap.length < 2) {
            return null;
        }
        Object current = keysThenMap[keysThenMap.length - 1];
        for (int i = 0; i < keysThenMap.length - 1; i++) {
            // Any non-map on the path, including null, ends the walk with null. For example,
            // getObject("a", "b", {a=5}) stops at 5.
            if (!(current instanceof Map)) {
                return null;
            }
            // Keys are used as passed, without conversion, so an Integer 0 does not find the key
            // "0" of an ArrayMap produced by Json.decode.
            current = ((Map) current).get(keysThenMap[i]);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object... keysThenMap) {
        Object value = getObject(keysThenMap);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static String getString(Object... keysThenMap) {
        Object value = getObject(keysThenMap);
        // Non-string values are rendered with String.valueOf: Integer 7 becomes "7", and a nested
        // map becomes its toString text.
        return value == null ? null : String.valueOf(value);
    }

    public static Integer getInt(Object... keysThenMap) {
        Object value = getObject(keysThenMap);
        if (value instanceof Number) {
            // intValue truncates a decimal number, so 3.9 becomes 3.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding whitespace is allowed, so " 42 " becomes 42, while "4.2" gives null.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Boolean getBoolean(Object... keysThenMap) {
        Object value = getObject(keysThenMap);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Text is compared case-insensitively, so "TRUE" gives true. A missing value becomes
        // "null", which matches neither word.
        if ("true".equalsIgnoreCase(String.valueOf(value))) {
            return true;
        }
        if ("false".equalsIgnoreCase(String.valueOf(value))) {
            return false;
        }
        return null;
    }

    public static <K, V> List<V> getMapValuesAsList(Map<K, V> map) {
        if (map == null) {
            return new ArrayList<>();
        }
        // Always returns a fresh list, so callers can change it without touching the map.
        return new ArrayList<>(map.values());
    }

    public static void setParam(String key, String value, Map<String, Object> map) {
        // A null value is ignored; it does not remove an existing entry.
        if (map != null && value != null) {
            map.put(key, value);
        }
    }
}
