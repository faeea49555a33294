/*
 * Reads and writes the user's choice on updating downloaded ePapers as text in the shared
 * preferences.
 */
package de.pelsavia.framework.module.push.epaperupdate;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Will der Nutzer, dass heruntergeladene ePaper aktualisiert werden? Ohne gespeicherten Wert: ja.
 */
public class EpaperUpdateState extends BasicClass {

    public boolean getUserState() {
        String value = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.SETTINGS_EPAPER_UPDATE_USER_STATE);
        // No stored value means yes. "true" in any case means yes. Any other text, such as "false"
        // or "1", means no.
        return value == null || Boolean.parseBoolean(value);
    }

    public void setUserState(boolean state) {
        // Saved as "true" or "false", which the reader above parses back.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.SETTINGS_EPAPER_UPDATE_USER_STATE, String.valueOf(state));
    }
}
