package de.pelsavia.framework.module.push.epaperupdate;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Merkt sich die Id des im eReader geöffneten ePapers.
 */
public class CurrentEpaper extends BasicClass {

    private static final String KEY = "current_epaper";

    public void set(String id) {
        SharedPrefsController.getInstance().writeValue(KEY, id);
    }

    /**
     * @return die Id oder "", wenn kein ePaper geöffnet ist
     */
    public String get() {
        String id = SharedPrefsController.getInstance().readValue(KEY);
        return id == null ? "" : id;
    }

    public void clear() {
        SharedPrefsController.getInstance().writeValue(KEY, null);
    }
}
