package de.pelsavia.framework.module.navigation.menu;

/**
 * Die drei nativen Menüs; die Reihenfolge ist die der Schlüssel in buildMenus.
 */
public enum MenuType {
    menuSideways,
    menuBottom,
    overflow
}
