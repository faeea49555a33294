/*
 * Wraps one private SharedPreferences file in a process-wide singleton. init must run before
 * getInstance returns anything other than null. Every value is stored as a String: the enum
 * overloads use the constant's name as the key, the int and boolean overloads convert with
 * String.valueOf, and the ePaper helpers build keys from a prefix plus an id.
 */
package de.pelsavia.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Zugriff auf die SharedPreferences der App. Schlüssel der Enums ist ihr Name.
 */
public class SharedPrefsController extends BasicClass {

    /**
     * Name of the preferences file; changing it would leave all previously stored values
     * unreachable.
     */
    private static final String PREFS_NAME = "fcms_prefs";
    /**
     * Prefix of the per-ePaper path keys. For example, id 17 becomes key "epaper_path_17", and
     * getSavedEpaperPaths finds entries by this prefix.
     */
    private static final String EPAPER_PATH = "epaper_path_";
    private static final String FULL_PDF = "full_pdf_";

    /**
     * Stays null until init is called; calling init again replaces it.
     */
    private static SharedPrefsController instance = null;

    private SharedPreferences prefs;

    public enum GlobalePrefs {
        TIME_ONPAUSE,
        BASE_URL,
        EPAPER_INTERACTIVE_LAYER,
        SETTINGS_AUTO_DOWNLAD_WLAN,
        SETTINGS_AUTO_DOWNLAD_SHOWDIALOG,
        SETTINGS_EPAPER_UPDATE_USER_STATE
    }

    public enum Fcm {
        AUTO_DOWNLOAD_TOKEN,
        AUTO_DOWNLOAD_VERSION,
        PUSH_TOKEN,
        PUSH_VERSION,
        HAS_PUSH_DIALOG__BEEN_SHOWN
    }

    private SharedPrefsController(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is used so that the singleton does not hold on to an activity.
        instance = new SharedPrefsController(context.getApplicationContext());
    }

    public static SharedPrefsController getInstance() {
        return instance;
    }

    /**
     * @return der gespeicherte Wert oder null, falls nie geschrieben
     */
    public String readValue(String key) {
        // The null default distinguishes a key that was never written from one that holds an empty
        // string.
        return prefs.getString(key, null);
    }

    public String readValue(GlobalePrefs key) {
        return readValue(key.name());
    }

    public String readValue(Fcm key) {
        return readValue(key.name());
    }

    /**
     * Schreibt den Wert; null entfernt den Schlüssel.
     */
    public void writeValue(String key, String value) {
        if (value == null) {
            // apply() writes to disk asynchronously, but the new value is visible to readValue
            // immediately.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void writeValue(GlobalePrefs key, String value) {
        writeValue(key.name(), value);
    }

    public void writeValue(Fcm key, String value) {
        writeValue(key.name(), value);
    }

    public void writeValue(Fcm key, int value) {
        // Stored as text, so the int 3 is saved as "3".
        writeValue(key.name(), String.valueOf(value));
    }

    public void writeValue(Fcm key, boolean value) {
        writeValue(key.name(), String.valueOf(value));
    }

    /**
     * @return false, falls nie geschrieben
     */
    public boolean readBoolean(Fcm key) {
        // parseBoolean is true only for "true" in any case, so a missing key (null) or any other
        // text reads as false.
        return Boolean.parseBoolean(readValue(key));
    }

    public String readEpaperPath(int id) {
        return readValue(EPAPER_PATH + id);
    }

    public void writeEpaperPath(int id, String path) {
        writeValue(EPAPER_PATH + id, path);
    }

    /**
     * @return ePaper-Id -> Pfad aller gespeicherten ePaper
     */
    public HashMap<String, String> getSavedEpaperPaths() {
        HashMap<String, String> paths = new HashMap<>();
        // For example, the entry "epaper_path_12" → "/data/x" becomes "12" → "/data/x". Empty
        // values are skipped, which is how a path cleared with "" stops counting as saved.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith(EPAPER_PATH) && e.getValue() instanceof String
                    && !TextUtils.isEmpty((String) e.getValue())) {
                paths.put(e.getKey().substring(EPAPER_PATH.length()), (String) e.getValue());
            }
        }
        return paths;
    }

    /**
     * Merkt sich den echten Dateinamen (aus dem Header) des kompletten PDFs einer Seite.
     */
    public void setFullPdfFileName(String pageName, String realFileName) {
        // The key is "full_pdf_" followed by the page name.
        writeValue(FULL_PDF + pageName, realFileName);
    }
}
