package de.pelsavia.framework.module.brochure.presenter;

import de.pelsavia.framework.utility.UtilsMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the brochures an e-paper's AndroidConfig links (data.brochures, a list of ids).
 */
public class BrochureDialogPresenter {

    public BrochureDialogPresenter(Object view) {
    }

    public boolean hasBrochure(Map<String, Object> androidConfig) {
        return !getBrochureIdsAsList(androidConfig).isEmpty();
    }

    public List<Integer> getBrochureIdsAsList(Map<String, Object> androidConfig) {
        List<Integer> ids = new ArrayList<>();
        Map<String, Object> brochures = UtilsMap.getMap("data", "brochures", androidConfig);
        if (brochures != null) {
            for (Object id : brochures.values()) {
                ids.add(Integer.valueOf(String.valueOf(id)));
            }
        }
        return ids;
    }
}
