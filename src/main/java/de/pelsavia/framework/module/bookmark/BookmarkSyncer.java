package de.pelsavia.framework.module.bookmark;

import android.content.Context;

import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import org.json.JSONArray;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Synchronisation der Lesezeichen. Erlaubnis und Zeitpunkt der letzten Synchronisation liegen in
 * den Prefs, da jeder Aufruf eine neue Instanz nutzt.
 */
public class BookmarkSyncer extends BasicClass {

    private static final String KEY_ALLOWED = "bookmark_sync_allowed";
    private static final String KEY_TIME = "bookmark_sync_time";
    /* Abstand der fortlaufenden Synchronisation */
    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(15);

    /* true, solange eine Synchronisation läuft (nie zwei zugleich) */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    /* während einer Synchronisation angefragt: danach noch einmal */
    private static final AtomicBoolean again = new AtomicBoolean(false);
    private static Thread continual = null;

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
     * Einmalige Synchronisation im Hintergrund, nur mit Erlaubnis des Nutzers und eingeloggt: die
     * Lesezeichen des Geräts gehen zum Server, der sie mit denen des Kontos zusammenführt; die des
     * Kontos kommen zum Gerät.
     */
    public void startUniqueSync(Context context) {
        if (!isAllowedByUser() || !isLoggedIn()) {
            getLogger().debug("startUniqueSync: erlaubt -> " + isAllowedByUser() + ", eingeloggt -> " + isLoggedIn());
            return;
        }
        if (!running.compareAndSet(false, true)) {
            getLogger().debug("startUniqueSync: Synchronisation läuft bereits, danach noch einmal");
            again.set(true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("bookmarks", Bookmarks.all());
        new FcmsWebservice().call(this::synced, "bookmark", "sync", String.valueOf(0), params);
    }

    private void synced(WebserviceResponse response) {
        try {
            JSONArray bookmarks = response.getData() == null ? null : response.getData().optJSONArray("data");
            if (bookmarks == null || response.getData().optInt("status") != 1) {
                getLogger().error("Lesezeichen nicht abgeglichen: " + response);
                return;
            }
            Bookmarks.merge(bookmarks);
            setSyncTime(System.currentTimeMillis());
        } finally {
            running.set(false);
            if (again.getAndSet(false)) {
                startUniqueSync(null);
            }
        }
    }

    /**
     * Fortlaufende Synchronisation: sofort und dann alle 15 Minuten (ein Thread je Prozess), jeweils
     * nur mit Erlaubnis und eingeloggt.
     */
    public void startContinuallySync(Context context) {
        startUniqueSync(context);
        synchronized (BookmarkSyncer.class) {
            if (continual != null) {
                return;
            }
            continual = new ThreadFactory().trigger(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(INTERVAL);
                        new BookmarkSyncer().startUniqueSync(context);
                    }
                } catch (InterruptedException e) {
                    getLogger().debug("Fortlaufende Synchronisation beendet");
                }
            });
        }
    }
}
