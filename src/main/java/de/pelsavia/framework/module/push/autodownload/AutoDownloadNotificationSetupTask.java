/*
 * Gets the device's FCM token, stores it together with the app's version code, and reports the
 * result to the callback for the auto-download signup. The callback always receives three values.
 * On success they are the edition id, the passed pref and whether a token came back. On failure
 * they are the exception, the same pref and false.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Holt das FCM-Token (blockierend) und meldet es für den automatischen Download an (Token und
 * Versionscode in den Prefs). Meldet immer drei Werte: Edition oder Fehler, Checkbox, Erfolg.
 */
public class AutoDownloadNotificationSetupTask implements Runnable {

    private final Context context;
    private final ICallback callback;
    private final Integer editionId;
    private final Object pref;

    public AutoDownloadNotificationSetupTask(Context context, ICallback callback, Integer editionId, Object pref) {
        this.context = context;
        this.callback = callback;
        this.editionId = editionId;
        this.pref = pref;
    }

    @Override
    public void run() {
        try {
            // Tasks.await blocks and may not be called on the main thread, so this task has to run
            // on a worker.
            String token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
            SharedPrefsController.getInstance().writeValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_TOKEN, token);
            // The version code is saved along with the token, next to it in the prefs.
            new AutoDownloadHelper().saveVersionCodeInPref(new BuildInfo().getVersionCode(context));
            // Success means a non-null, non-empty token, so an empty token is still stored but
            // reported as false.
            callback.notify(editionId, pref, token != null && !token.isEmpty());
        } catch (Exception e) {
            Logger.getLogger(AutoDownloadNotificationSetupTask.class).error("Kein FCM-Token: " + e);
            // The first value is the exception instead of the edition id, so the callback must
            // check its type.
            callback.notify(e, pref, false);
        }
    }
}
