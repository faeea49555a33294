package de.pelsavia.framework.module.navigation.presenter.general;

import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;

/**
 * Führt die Aktion eines angetippten Menüeintrags aus.
 */
public interface IPresenter {

    void triggerAction(BaseListEntry baseListEntry, String value);
}
