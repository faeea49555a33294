package de.pelsavia.framework.module.navigation.menu;

/**
 * Url: der Wert wird im Browser geladen; NativeView: der Wert nennt einen nativen Screen.
 */
public enum MenuActionType {
    Url,
    NativeView
}
