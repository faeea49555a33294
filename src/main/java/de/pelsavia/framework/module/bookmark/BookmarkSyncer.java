package de.pelsavia.framework.module.bookmark;

import android.content.Context;

import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Synchronisation der Lesezeichen. Erlaubnis und Zeitpunkt der letzten Synchronisation liegen in
 * den Prefs, da jeder Aufruf eine neue Instanz nutzt.
 */
public class BookmarkSyncer extends BasicClass {

    private static final String KEY_ALLOWED = "bookmark_sync_allowed";
    private static final String KEY_TIME = "bookmark_sync_time";

    public boolean isLoggedIn() {
        return GlobalState.getInstance().isLogged();
    }

    public boolean isAllowedByUser() {
        return Boolean.parseBoolean(SharedPrefsController.getInstance().readValue(KEY_ALLOWED));
    }

    public void setUserAllowance(boolean allowed) {
        SharedPrefsController.getInstance().writeValue(KEY_ALLOWED, String.valueOf(allowed));
    }

    public void setSyncTime(Long time) {
        SharedPrefsController.getInstance().writeValue(KEY_TIME, String.valueOf(time));
    }

    /**
     * @return Zeitpunkt der letzten Synchronisation oder "-", falls noch keine stattfand
     */
    public String getUserReadableTime() {
        String time = SharedPrefsController.getInstance().readValue(KEY_TIME);
        if (time == null) {
            return "-";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.GERMANY)
                .format(new Date(Long.parseLong(time)));
    }

    /**
     * Einmalige Synchronisation; der Sync-Endpunkt folgt mit dem Lesezeichen-Modul.
     */
    public void startUniqueSync(Context context) {
        getLogger().debug("startUniqueSync: erlaubt -> " + isAllowedByUser());
    }

    /**
     * Fortlaufende Synchronisation; der Sync-Endpunkt folgt mit dem Lesezeichen-Modul.
     */
    public void startContinuallySync(Context context) {
        getLogger().debug("startContinuallySync: erlaubt -> " + isAllowedByUser());
    }
}
