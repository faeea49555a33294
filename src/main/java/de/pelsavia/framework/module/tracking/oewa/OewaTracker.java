/*
 * Lazily created singleton that only logs its measurement calls. initSurvey keeps the screen
 * through a weak reference, so the tracker does not keep a finished activity alive. checkSurvey
 * logs that screen's class, or null if it was never set or has been collected.
 */
package de.pelsavia.framework.module.tracking.oewa;

import android.app.Activity;

import de.pelsavia.framework.utility.BasicClass;

import java.lang.ref.WeakReference;

/**
 * Die ÖWA-Messung (Seitenaufrufe und Umfrage). Das Mess-SDK ist nicht eingebunden, daher gehen die
 * Ereignisse ins Log.
 */
public class OewaTracker extends BasicClass {

    private static OewaTracker instance;
    private WeakReference<Activity> surveyActivity = new WeakReference<>(null);

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized OewaTracker getInstance() {
        if (instance == null) {
            instance = new OewaTracker();
        }
        return instance;
    }

    /**
     * Die Umfrage erscheint über diesem Screen.
     */
    public void initSurvey(Activity activity) {
        surveyActivity = new WeakReference<>(activity);
        getLogger().info("ÖWA: Umfrage für " + activity.getClass().getSimpleName());
    }

    public void checkSurvey() {
        Activity activity = surveyActivity.get();
        getLogger().info("ÖWA: Umfrage prüfen, Screen -> " + (activity == null ? null : activity.getClass().getSimpleName()));
    }

    public void logEvent(String contentPath) {
        getLogger().info("ÖWA: " + contentPath);
    }
}
