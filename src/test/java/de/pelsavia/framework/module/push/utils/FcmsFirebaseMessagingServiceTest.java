/*
 * Tests the handling of FCM input. A new token is stored as both the push token and the
 * auto-download token, and a changed token moves the subscriptions on the server. Typed pushes
 * become notifications on the channel of their type, and deleting all notifications removes them.
 * Pushes without a type or with a registration_id are dropped, and an e-paper push schedules a
 * job. start() loads the config before each test.
 */
package de.pelsavia.framework.module.push.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.pelsavia.framework.module.push.PushPhone;
import de.pelsavia.framework.module.push.pushedarticle.FcmsNotificationTask;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import fcms.stub.PushEndpoints;

public class FcmsFirebaseMessagingServiceTest extends PushPhone {

    @Before
    public void startTheApp() throws Exception {
        start();
    }

    @Test
    public void newTokenIsStoredAndAChangedOneMovesTheSubscriptionsOnTheServer() throws Exception {
        newToken("token-first");
        SharedPrefsController prefs = SharedPrefsController.getInstance();
        assertEquals("token-first", prefs.readValue(SharedPrefsController.Fcm.PUSH_TOKEN));
        assertEquals("token-first", prefs.readValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_TOKEN));
        // Running the task subscribes object 2 under pushService for the first token, so the token
        // change has something to move.
        FcmsNotificationTask task = new FcmsNotificationTask("token-first", FcmsNotificationTask.CallingType.SUBSCRIBE);
        task.setPushType("pushService");
        task.setObjectId("2");
        task.run();
        await(() -> subscribed("token-first", "pushService").contains("2"));

        newToken("token-second");

        await(() -> subscribed("token-second", "pushService").contains("2"));
        // After the move, the old token holds no subscriptions.
        assertTrue(subscribed("token-first", "pushService").isEmpty());
        assertEquals("token-second", prefs.readValue(SharedPrefsController.Fcm.PUSH_TOKEN));
        assertEquals("token-second", FirebaseHelper.getToken());
    }

    @Test
    public void pushBecomesANotificationOnItsChannelAndItsTapOpensTheArticleAndIsCounted() throws Exception {
        List<String> types = Arrays.asList("breakingNews", "liveTicker", "customertopic");
        for (String type : types) {
            push("type", type, "pushId", "id-" + type, "shortUrl", "/artikel/" + type + ".html", "notice", "Neu: " + type);
        }

        List<Notification> shown = notifications();
        assertEquals(3, shown.size());
        for (Notification notification : shown) {
            // substring(5) strips the five characters of "Neu: ", so "Neu: liveTicker" gives
            // liveTicker, which must equal the channel id.
            String type = notification.extras.getString(Notification.EXTRA_TEXT).substring(5);
            assertEquals(type, notification.getChannelId());
            assertEquals("Eilmeldung", notification.extras.getString(Notification.EXTRA_TITLE));
        }
        // The tap intent goes to the start-up activity. Launching with its extras opens the
        // article and reports the push id as opened.
        Intent tap = shadowOf(shown.get(1).contentIntent).getSavedIntent();
        assertEquals("de.pelsavia.framework.module.startup.StartUpActivity", tap.getComponent().getClassName());

        Activity main = launch(tap.getExtras());

        String type = shown.get(1).getChannelId();
        assertEquals(base() + "artikel/" + type + ".html", webView(main).getUrl());
        await(() -> PushEndpoints.opened().contains("id-" + type));
    }

    @Test
    public void deletingAllNotificationsRemovesThePostedOnes() {
        push("type", "breakingNews", "pushId", "1", "shortUrl", "/artikel/a.html", "notice", "Neu: a");
        push("type", "liveTicker", "pushId", "2", "shortUrl", "/artikel/b.html", "notice", "Neu: b");
        assertEquals(2, notifications().size());

        SystemInterface.deleteAllNotifications(RuntimeEnvironment.getApplication());

        assertEquals(Collections.emptyList(), notifications());
    }

    @Test
    public void pushWithoutTypeOrWithRegistrationIdIsDroppedAndAnEpaperPushStartsTheDownload() throws Exception {
        push("pushId", "1", "notice", "ohne Typ");
        push("registration_id", "abc", "type", "breakingNews", "notice", "nur Registrierung");
        // Neither of the two pushes may post a notification.
        assertEquals(Collections.emptyList(), notifications());

        push("type", "epaperUpdate", "epaperId", "4711", "pushId", "9");

        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // The e-paper push posts nothing itself and instead leaves a pending job for
        // DownloadService, which get(0) takes as the first one.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals("de.pelsavia.framework.module.push.autodownload.DownloadService", job.getService().getClassName());
        assertEquals(Collections.emptyList(), notifications());
    }
}
