package de.pelsavia.framework.module.navigation.view.listentry;

/**
 * ACTIVE: der Eintrag der angezeigten Seite; DISABLE: offline.
 */
public enum ListEntryState {
    ACTIVE,
    INACTIVE,
    DISABLE
}
