package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;

import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Die interaktiven Flächen der ePaper-Seiten (hier nur die Einstellung des Nutzers).
 */
public class InteractiveLayerManager {

    public static boolean isLayerOn(Context context) {
        return "true".equals(SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER));
    }
}
