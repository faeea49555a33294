package de.pelsavia.framework.utility;

import android.app.Activity;
import android.content.ComponentCallbacks2;

import de.pelsavia.framework.core.analytics.Logger;

/**
 * Rät, ob der Heap knapp wird, und gibt dann Bild-Caches frei.
 */
public class MemoryCounselor {

    /** Anteil des maximalen Heaps, ab dem der Speicher als knapp gilt. */
    private static final double CRITICAL_RATIO = 0.8;

    public static boolean shouldClearMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return used > runtime.maxMemory() * CRITICAL_RATIO;
    }

    /**
     * Ist der Speicher knapp, erhalten die an der Application angemeldeten Caches (z. B. der
     * Bild-Cache) ein onTrimMemory(RUNNING_CRITICAL).
     *
     * @return true, wenn freigegeben wurde
     */
    public static boolean clearGlideMemoryIfCritical(Activity activity) {
        if (activity == null || !shouldClearMemory()) {
            return false;
        }
        Logger.getLogger(MemoryCounselor.class).debug("Speicher knapp, gebe Bild-Caches frei");
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        return true;
    }
}
