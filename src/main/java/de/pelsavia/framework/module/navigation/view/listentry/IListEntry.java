package de.pelsavia.framework.module.navigation.view.listentry;

/**
 * Ein Eintrag eines nativen Menüs.
 */
public interface IListEntry {
}
