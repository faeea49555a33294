package de.pelsavia.framework.module.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.core.app.ApplicationWrapper;
import de.pelsavia.framework.core.config.AppConfigHandler;
import fcms.stub.SubscriptionEndpoints;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The push tests' start: the app with its config from the server, and the server's subscriptions. */
public abstract class PushPhone extends Phone {

    /** Starts the app (with settings stored in earlier use) and loads its config the way the start screen does. */
    protected static ApplicationWrapper start(String... storedSettings) throws IOException {
        ApplicationWrapper app = startApp(storedSettings);
        new AppConfigHandler().load();
        return app;
    }

    /** The app got its FCM token in an earlier use. */
    protected static ApplicationWrapper startWithToken(String token) throws IOException {
        return start("PUSH_TOKEN", token, "PUSH_VERSION", "1", "AUTO_DOWNLOAD_TOKEN", token, "AUTO_DOWNLOAD_VERSION", "1");
    }

    /** The object ids the server keeps subscribed for the token and type, oldest first. */
    protected static List<String> subscribed(String token, String type) {
        List<String> ids = new ArrayList<>();
        for (JSONObject subscription : SubscriptionEndpoints.of(token, type)) {
            ids.add(subscription.optString("objectId"));
        }
        return ids;
    }

    /** The notifications the app posted. */
    protected static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Lets time pass until the condition holds (the app's web calls run in the background). */
    protected static void await(BooleanSupplier condition) {
        assertTrue("condition not met in time", waitFor(condition, 10_000));
    }
}
