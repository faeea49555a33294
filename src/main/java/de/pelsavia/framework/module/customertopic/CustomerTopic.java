package de.pelsavia.framework.module.customertopic;

import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.TaggedCounterListEntry;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.List;
import java.util.Map;

/**
 * "Meine Themen": die Anzahl neuer Inhalte je Typ (z. B. "Article") aus dem Webservice.
 */
public class CustomerTopic {

    private final Map<String, Object> counts;

    public CustomerTopic() {
        this(null);
    }

    public CustomerTopic(Map<String, Object> counts) {
        this.counts = counts;
    }

    /**
     * Das Feature ist an, wenn ein Menü einen Zähler-Eintrag hat.
     */
    public boolean isCustomerTopicFeature(List<FcmsMenu> menus) {
        if (menus == null) {
            return false;
        }
        for (FcmsMenu menu : menus) {
            for (BaseListEntry entry : menu.getListEntries()) {
                if (entry instanceof TaggedCounterListEntry) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return die Anzahl, 0 wenn keine geliefert wurde
     */
    public int getTopicCount(String type) {
        Integer count = UtilsMap.getInt(type, counts);
        return count == null ? 0 : count;
    }
}
