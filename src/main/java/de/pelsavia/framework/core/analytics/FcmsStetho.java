package de.pelsavia.framework.core.analytics;

import android.content.Context;

import com.facebook.stetho.Stetho;

/**
 * Stetho (Debug-Builds): App-Daten und Netzwerk in den Chrome DevTools.
 */
public class FcmsStetho {

    public void init(Context context) {
        Stetho.initializeWithDefaults(context);
        Logger.getLogger(FcmsStetho.class).debug("Stetho gestartet");
    }
}
