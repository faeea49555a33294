/*
 * Keeps the start count in shared prefs as a decimal string. count reads the current value and
 * writes it plus one, get treats a missing key as zero, and reset writes "0".
 */
package de.pelsavia.framework.module.reminder;

import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Zählt die Starts der App für die Bewertungs-Erinnerung.
 */
public class AppStartCounter {

    private static final String KEY = "reminder_app_starts";

    public static void count() {
        SharedPrefsController.getInstance().writeValue(KEY, String.valueOf(get() + 1));
    }

    public static int get() {
        String starts = SharedPrefsController.getInstance().readValue(KEY);
        return starts == null ? 0 : Integer.parseInt(starts);
    }

    public static void reset() {
        SharedPrefsController.getInstance().writeValue(KEY, "0");
    }
}
