package de.pelsavia.framework.module.tracking.core;

import android.app.Application;

import de.pelsavia.framework.core.analytics.Logger;

/**
 * Startet die Tracker und reicht native Ereignisse an sie weiter. Die Tracking-SDKs sind nicht
 * eingebunden, daher gehen die Ereignisse ins Log.
 */
public class TrackerManager {

    public static void initTrackers(Application application) {
        getLogger().debug("initTrackers: keine Tracking-SDKs eingebunden");
    }

    public static void logNativeEvent(BaseTracker.NativeEvent event, String pixel, Object extra) {
        getLogger().info("Tracking: " + event + ", pixel -> " + pixel + ", extra -> " + extra);
    }

    private static Logger getLogger() {
        return Logger.getLogger(TrackerManager.class);
    }
}
