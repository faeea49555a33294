package de.pelsavia.framework.module.brochure.presenter;

import de.pelsavia.framework.module.brochure.BrochureWebService;
import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity;
import de.pelsavia.framework.utility.DateConverter;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an e-paper's AndroidConfig for the info dialog (data.editionId, data.date, data.size, the
 * brochures it links in data.brochures, a list of ids). Without a view only the reading is used.
 */
public class BrochureDialogPresenter {

    private final BrouchureDialogActivity view;
    private Map<String, Object> androidConfigMap = new HashMap<>();

    public BrochureDialogPresenter(BrouchureDialogActivity view) {
        this.view = view;
    }

    /**
     * Loads the AndroidConfig and shows it, then runs loaded. Without an edition (refused, offline,
     * a brochure) there is nothing to ask, and the dialog goes on to the e-paper.
     */
    public void loadAndroidConfig(String epaperId, Runnable loaded) {
        new BrochureWebService(response -> {
            if (response != null && response.getData() != null) {
                androidConfigMap = new Json().decode(response.getData().toString());
            }
            if (UtilsMap.getInt("data", "editionId", androidConfigMap) == null) {
                view.openEpaper(new ArrayList<>());
                return;
            }
            Integer size = UtilsMap.getInt("data", "size", androidConfigMap);
            view.setVersionName(UtilsMap.getString("edition", androidConfigMap));
            view.setDateAndSize(new DateConverter().convert(UtilsMap.getString("data", "date", androidConfigMap))
                    + " | " + new FileSystemHelper().humanize(size == null ? 0 : size, true));
            view.showPreview(UtilsMap.getString("pages", "0", "thumbUrl", androidConfigMap));
            if (hasBrochure(androidConfigMap)) {
                view.labelSubmitButtonWithDownloadText();
            } else {
                view.labelSubmitButtonWithGoOnText();
            }
            loaded.run();
        }).getAndroidConfig(epaperId);
    }

    public Map<String, Object> getAndroidConfigMap() {
        return androidConfigMap;
    }

    /** "Herunterladen" opens the e-paper with its brochures, which the reader loads with it. */
    public void submitButtonClicked(String buttonText, String downloadLabel) {
        ArrayList<String> brochures = new ArrayList<>();
        if (buttonText.equals(downloadLabel)) {
            for (Integer id : getBrochureIdsAsList(androidConfigMap)) {
                brochures.add(String.valueOf(id));
            }
        }
        view.openEpaper(brochures);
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
