package de.pelsavia.framework.core.config;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Beinhaltet die Properties des fCMS.
 *
 */
public class FcmsProperties extends Properties implements PropertiesRepo {
    /** Singleton-Instanz */
    private static FcmsProperties instance = null;

    /**
     * Empty Constructor
     */
    private FcmsProperties(){
        super();
    }

    /**
     * This is a lazy singleton without synchronization. All callers share the one Properties
     * object that load() fills.
     */
    public static FcmsProperties getInstance(){
        if(instance == null){
            instance = new FcmsProperties();
        }
        return instance;
    }

    /**
     * Gibt den Konfigurationswert für das übergebene Schlüsselwort
     *
     * @param key Schlüsselwort
     * @return Integer-Wert
     */
    public Integer getInt(String key) {
        // A missing key reaches parseInt as the text "null" and so ends as -1, the same as any
        // non-numeric value.
        Integer out = -1; // -1 als Fehlerwert
        try {
            out = Integer.parseInt(String.valueOf(getValue(key)));
        } catch (NumberFormatException nfe) {
            Logger.getLogger(FcmsProperties.class).error(nfe);
        }
        return out;
    }

    /**
     * Gibt den Konfigurationswert für das übergebene Schlüsselwort
     *
     * Ist der übergebenen Key nicht in den Properties vorhanden,
     * so wird der übergebene default-Wert zurückgegeben.
     *
     * @param key Schlüsselwort
     * @param defaultVal Standard-Wert
     * @return boolean-Wert
     */
    public boolean getBool(String key, boolean defaultVal) {
        // Only an absent key falls back to defaultVal. A key that is present but not "true" gives
        // false.
        if (containsKey(key)) {
            return getBool(key);
        } else {
            return defaultVal;
        }
    }

    /**
     * Gibt den Konfigurationswert für das übergebene Schlüsselwort
     *
     * @param key
     * @return Boolean-Wert
     */
    public Boolean getBool(String key) {
        // Only "true", in any letter case, gives true. A missing key gives false.
        return Boolean.parseBoolean(String.valueOf(getValue(key)));
    }

    /**
     * Gibt den Konfigurationswert für das übergebene Schlüsselwort
     *
     * @param key
     * @return String-Wert
     */
    public String getString(String key) {
        // A missing key returns the text "null", not null.
        return String.valueOf(getValue(key));
    }

    /**
     * Gibt den Konfigurationswert für das übergebene Schlüsselwort
     *
     * @param key
     * @return String-Wert oder null
     */
    private Object getValue(String key) {
        if (key == null || key.isEmpty()) {
            Logger.getLogger(FcmsProperties.class).error("Der Key " + key + " ist null oder leer");
            return null;
        }

        return getProperty(key);
    }

    /**
     * Fügt der Properties-Klasse die fCMS-Features hinzu.
     *
     * @param features
     */
    public void setFeatures(Map<String, Object> features) {
        if (features != null && !features.isEmpty()) {
            for (Map.Entry<String, Object> e : features.entrySet()) {
                // Values are stored through String.valueOf, so a null value becomes the text
                // "null".
                setProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    /**
     * Setzt die Werte der Config.
     * Wenn es noch weiteren werte gibt werden diese rekursiv ausgelesen und in die Properties geschrieben.
     * @param childenOrder Liste welche die Kinder eine bestimmtken values enthält die angepasst werden sollen
     * @param values Werte die gesetzt werden sollen
     */
    public void setValues(List<String> childenOrder, Map<String, Object> values) {
        if (childenOrder == null || values == null || childenOrder.isEmpty() || values.isEmpty()) {
            return;
        }

        // The last dot segment of child is used to look up a sub map. If there is none, child is
        // stored as a plain value when present.
        for (String child : childenOrder) {
            String preKey = getLast(child);
            Map subMap = UtilsMap.getMap(preKey, values);
            if (subMap == null) {
                if (UtilsMap.getObject(child, values) != null) {
                    setProperty(child, String.valueOf(UtilsMap.getObject(child, values)));
                }
                continue;
            }
            for (Map.Entry e : (Set<Map.Entry>) subMap.entrySet()) {
                // Nested maps recurse with a one-entry map, so the keys grow by dot segments.
                // Example: child "a" with {"a":{"b":{"c":1}}} ends as property "a.b.c" = "1".
                if (e.getValue() instanceof Map) {
                    List<String> currentChild = new ArrayList<>();
                    Map currentMap = new HashMap<>();
                    currentMap.put(e.getKey(), e.getValue());
                    // Keys of nested maps must be Strings, or this cast throws a
                    // ClassCastException.
                    currentChild.add(child + "." + (String) e.getKey());
                    setValues(currentChild, currentMap);
                } else {
                    setProperty(child + "." + (String) e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
    }

    /**
     * @param point Punktsyntax
     * @return letztes Element einer Punktsyntax
     */
    public String getLast(String point) {
        if (point == null) {
            return "";
        }

        if (!point.contains(".")) {
            return point;
        }

        // Example: "a.b.c" gives "c", and "a.b." gives "".
        return point.substring(point.lastIndexOf(".") + 1);
    }

    /**
     * Setzt alle nicht geforderten Config-Werte in die Properties
     *
     * @param pref
     * @param values
     */
    public void setCommonValues(List<String> pref, Map<String, Object> values) {
        if (pref == null || values == null) {
            return;
        }

        List<String> sub = new ArrayList<>();

        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Keys listed in pref and the "features" key, in any case, are left out. All other
            // top-level keys go through setValues.
            if (!pref.contains(e.getKey()) && !"features".equalsIgnoreCase(e.getKey())) {
                sub.add(e.getKey());
            }
        }
        setValues(sub, values);
    }
}
