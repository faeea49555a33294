/*
 * Read access to configuration values by key, as integer, boolean or string.
 */
package de.pelsavia.framework.core.config;

/**
 * Lesezugriff auf die Konfigurationswerte.
 */
public interface PropertiesRepo {

    Integer getInt(String key);

    Boolean getBool(String key);

    String getString(String key);
}
