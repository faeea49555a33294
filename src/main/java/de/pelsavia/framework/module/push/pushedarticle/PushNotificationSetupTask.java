package de.pelsavia.framework.module.push.pushedarticle;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.utility.ICallback;

/**
 * Holt das FCM-Token (blockierend), speichert es und reicht es an den Callback.
 */
public class PushNotificationSetupTask implements Runnable {

    private final Context context;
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
        try {
            String token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
            FirebaseHelper.storeToken(context, token);
            if (callback != null) {
                callback.notify(token);
            }
        } catch (Exception e) {
            Logger.getLogger(PushNotificationSetupTask.class).error("Kein FCM-Token: " + e);
        }
    }
}
