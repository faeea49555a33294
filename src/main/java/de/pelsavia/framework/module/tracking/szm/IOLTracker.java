package de.pelsavia.framework.module.tracking.szm;

import android.content.Context;
import android.webkit.WebView;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Die SZM-Messung (INFOnline): Session, Ereignisse und die Kennung für die Seiten. Das SDK ist nicht
 * eingebunden, daher gehen die Ereignisse ins Log. Der Nutzer kann sie abschalten
 * (SzmDataPrivacyDialog).
 */
public class IOLTracker extends BasicClass {

    private static final String KEY_OPT_OUT = "szm_opt_out";
    private static IOLTracker instance;

    public static synchronized IOLTracker getInstance() {
        if (instance == null) {
            instance = new IOLTracker();
        }
        return instance;
    }

    public boolean isEnabled() {
        return !Boolean.parseBoolean(SharedPrefsController.getInstance().readValue(KEY_OPT_OUT));
    }

    public void setEnabled(boolean enabled) {
        SharedPrefsController.getInstance().writeValue(KEY_OPT_OUT, String.valueOf(!enabled));
    }

    public void startSession(Context context) {
        log("Session gestartet in " + context.getClass().getSimpleName());
    }

    public void logEvent(String contentPath) {
        log("Ereignis " + contentPath);
    }

    /**
     * Nach jeder geladenen Seite: die Kennung für die Messung der Seite.
     */
    public void requestMultiIdentifier(WebView webView) {
        log("Kennung für " + webView.getUrl());
    }

    private void log(String message) {
        if (isEnabled()) {
            getLogger().info("SZM: " + message);
        }
    }
}
