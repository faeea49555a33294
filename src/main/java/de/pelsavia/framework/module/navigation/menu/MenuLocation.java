package de.pelsavia.framework.module.navigation.menu;

/**
 * Der Screen, in dem ein Menü liegt.
 */
public enum MenuLocation {
    MAINBRROWSER,
    EREADER
}
