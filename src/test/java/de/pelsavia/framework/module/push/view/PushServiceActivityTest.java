/*
 * Tests the push settings screens. show builds a PreferenceActivity and waits until the entry with
 * the given title appears, because the entries load asynchronously. Checkboxes mirror the server's
 * subscriptions and taps change them, and a tree entry opens a sub screen. A logged-in session
 * enables the customer topic, and a server that gives no answer must not leave the progress dialog
 * open.
 */
package de.pelsavia.framework.module.push.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.pelsavia.framework.module.settings.SettingsScreens.entry;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.pelsavia.framework.module.push.PushPhone;
import de.pelsavia.framework.module.push.pushedarticle.FcmsNotificationTask;
import de.pelsavia.framework.module.settings.MainSettingsActivity;
import de.pelsavia.framework.module.settings.SettingsScreens;
import de.pelsavia.framework.utility.BaseClass;
import fcms.stub.FcmsServer;
import fcms.stub.SubscriptionEndpoints;

public class PushServiceActivityTest extends PushPhone {

    /**
     * The wait is on the last entry's title, because entry is asserted non-null only after the
     * list has loaded.
     */
    private static <T extends PreferenceActivity> T show(Class<T> screen, Intent intent, String lastTitle) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        await(() -> entry(activity, lastTitle) != null);
        return activity;
    }

    @Test
    public void switchesShowAndChangeTheSubscriptionsAndATreeOpensItsScreen() throws Exception {
        startWithToken("token-screen");
        // Sport, object 2, is subscribed before the screen opens, so its checkbox starts out
        // checked.
        FcmsNotificationTask sport = new FcmsNotificationTask("token-screen", FcmsNotificationTask.CallingType.SUBSCRIBE);
        sport.setPushType("pushService");
        sport.setObjectId("2");
        sport.run();
        await(() -> subscribed("token-screen", "pushService").contains("2"));

        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        SettingsScreens.tap(settings, entry(settings, "Push-Benachrichtigungen"));
        // The tap on the settings entry starts the push screen, and its intent is used to build
        // that screen.
        PushServiceActivity screen = show(PushServiceActivity.class, shadowOf(settings).getNextStartedActivity(), "Lokales");

        CheckBoxPreference breaking = (CheckBoxPreference) entry(screen, "Eilmeldungen");
        assertFalse(breaking.isChecked());
        assertTrue(((CheckBoxPreference) entry(screen, "Sport")).isChecked());
        // Without a session the topics entry is disabled.
        assertFalse(entry(screen, "Benachrichtigungen zu meinen Themen").isEnabled());
        SettingsScreens.tap(screen, breaking);
        SettingsScreens.tap(screen, entry(screen, "Sport"));
        // Tapping Eilmeldungen subscribes 1 and tapping Sport unsubscribes 2, so the list becomes
        // exactly [1].
        await(() -> subscribed("token-screen", "pushService").equals(Collections.singletonList("1")));

        SettingsScreens.tap(screen, entry(screen, "Lokales"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PushServiceSubActivity.class.getName(), next.getComponent().getClassName());
        PushServiceSubActivity sub = show(PushServiceSubActivity.class, next, "Landkreis");
        // The sub screen takes the title of the tree entry that was tapped.
        assertEquals("Lokales", sub.getTitle().toString());
        SettingsScreens.tap(sub, entry(sub, "Stadt"));
        // Stadt adds 11 behind 1, because subscribed lists the oldest first.
        await(() -> subscribed("token-screen", "pushService").equals(Arrays.asList("1", "11")));
    }

    @Test
    public void loggedInUserSubscribesTheCustomerTopic() throws Exception {
        startWithToken("token-topics");
        String session = server().openSession("leser");
        // The session is set as a cookie on the base domain, so the screen's requests count as
        // logged in for "leser".
        CookieManager.getInstance().setCookie(BaseClass.getInstance().getBaseDomainWithScheme(), FcmsServer.SESSION_COOKIE + "=" + session);

        PushServiceActivity screen = show(PushServiceActivity.class, null, "Lokales");
        CheckBoxPreference topics = (CheckBoxPreference) entry(screen, "Benachrichtigungen zu meinen Themen");
        assertTrue(topics.isEnabled());
        SettingsScreens.tap(screen, topics);

        await(() -> !SubscriptionEndpoints.of("token-topics", "customerTopic").isEmpty());
        // The topic subscription records the logged-in user.
        assertEquals("leser", SubscriptionEndpoints.of("token-topics", "customerTopic").get(0).optString("user"));
    }

    @Test
    public void withoutAnAnswerTheScreenIsNotLeftBlockedByItsProgressDialog() throws Exception {
        startWithToken("token-down");
        server().setDown(true);
        try {
            Robolectric.buildActivity(PushServiceActivity.class).setup();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Even without an answer from the server, the progress dialog must close.
            await(() -> !progress.isShowing());
        } finally {
            // finally brings the server back up even when an assertion fails.
            server().setDown(false);
        }
    }
}
