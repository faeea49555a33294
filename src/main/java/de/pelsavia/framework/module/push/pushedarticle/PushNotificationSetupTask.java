/*
 * Gets the Firebase token by blocking on the Firebase task, stores it with FirebaseHelper, and
 * passes it to the callback if one is set. On failure it only logs, so nothing is stored and the
 * callback is never called.
 */
package de.pelsavia.framework.module.push.pushedarticle;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ICallback;

/**
 * Holt den Firebase-Token (blockierend, nicht auf dem UI-Thread), speichert ihn und gibt ihn an
 * den Callback (args[0]). Ohne Token wird der Callback nicht gerufen.
 */
public class PushNotificationSetupTask extends BasicClass implements Runnable {

    private final Context context;
    /**
     * Not final, so setCallback can replace or clear the callback before run; with null the token
     * is only stored.
     */
    private ICallback callback;

    public PushNotificationSetupTask(Context context, ICallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String token;
        try {
            // Blocks until Firebase answers and fails on the main thread, so run this on a worker
            // thread.
            token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
        } catch (Exception e) {
            getLogger().error("Fehler beim Laden des Firebase Tokens: " + e);
            // Returns early, so a failed fetch leaves the stored token unchanged.
            return;
        }
        // The token is stored before the callback runs, so the callback can rely on it being
        // saved.
        FirebaseHelper.storeToken(context, token);
        if (callback != null) {
            callback.notify(token);
        }
    }
}
