package de.pelsavia.framework.module.reminder;

import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Der Zeitpunkt, ab dem die Tage bis zur Bewertungs-Erinnerung zählen.
 */
public class Timer {

    private static final String KEY = "reminder_timer";

    public static void setTime() {
        SharedPrefsController.getInstance().writeValue(KEY, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * @return ms seit Epoch, 0 falls nie gesetzt
     */
    public static long getTime() {
        String time = SharedPrefsController.getInstance().readValue(KEY);
        return time == null ? 0 : Long.parseLong(time);
    }
}
