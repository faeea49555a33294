/*
 * Holds one config menu as an immutable record of its id, its MenuType, the screen it belongs to
 * and its ordered entries. The presenters build it and the menu view stores and iterates it.
 */
package de.pelsavia.framework.module.navigation.menu;

import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;

import java.util.List;

/**
 * Ein Menü aus der Config: seine Id, sein Typ, sein Screen und seine Einträge.
 */
public class FcmsMenu {

    private final String id;
    private final MenuType type;
    private final MenuLocation location;
    private final List<BaseListEntry> listEntries;

    public FcmsMenu(String id, MenuType type, MenuLocation location, List<BaseListEntry> listEntries) {
        this.id = id;
        this.type = type;
        this.location = location;
        this.listEntries = listEntries;
    }

    public MenuType getType() {
        return type;
    }

    public MenuLocation getLocation() {
        return location;
    }

    /**
     * Returns the list given to the constructor itself, so the adapter and the presenters all see
     * and change state on the same entry objects.
     */
    public List<? extends BaseListEntry> getListEntries() {
        return listEntries;
    }

    @Override
    public String toString() {
        // Used only for logging; the entries print through their own toString.
        return "Menu " + id + " (" + type + ", " + location + "): " + listEntries;
    }
}
