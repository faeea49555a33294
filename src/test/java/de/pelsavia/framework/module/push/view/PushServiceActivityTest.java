package de.pelsavia.framework.module.push.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.CookieManager;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.pelsavia.framework.module.push.PushPhone;
import de.pelsavia.framework.module.push.pushedarticle.FcmsNotificationTask;
import de.pelsavia.framework.module.settings.MainSettingsActivity;
import de.pelsavia.framework.utility.BaseClass;
import fcms.stub.FcmsServer;
import fcms.stub.SubscriptionEndpoints;

public class PushServiceActivityTest extends PushPhone {

    private static Preference find(PreferenceActivity screen, CharSequence title) {
        ListAdapter list = screen.getListView().getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItem(i);
            if (item instanceof Preference && title.toString().equals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        return null;
    }

    /* The user taps the row. */
    private static void tap(PreferenceActivity screen, Preference preference) {
        ListAdapter list = screen.getListView().getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) == preference) {
                screen.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + preference.getTitle());
    }

    private static <T extends PreferenceActivity> T show(Class<T> screen, Intent intent, String lastTitle) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        await(() -> find(activity, lastTitle) != null);
        return activity;
    }

    @Test
    public void switchesShowAndChangeTheSubscriptionsAndATreeOpensItsScreen() throws Exception {
        startWithToken("token-screen");
        FcmsNotificationTask sport = new FcmsNotificationTask("token-screen", FcmsNotificationTask.CallingType.SUBSCRIBE);
        sport.setPushType("pushService");
        sport.setObjectId("2");
        sport.run();
        await(() -> subscribed("token-screen", "pushService").contains("2"));

        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        tap(settings, find(settings, "Push-Benachrichtigungen"));
        PushServiceActivity screen = show(PushServiceActivity.class, shadowOf(settings).getNextStartedActivity(), "Lokales");

        CheckBoxPreference breaking = (CheckBoxPreference) find(screen, "Eilmeldungen");
        assertFalse(breaking.isChecked());
        assertTrue(((CheckBoxPreference) find(screen, "Sport")).isChecked());
        assertFalse(find(screen, "Benachrichtigungen zu meinen Themen").isEnabled());
        tap(screen, breaking);
        tap(screen, find(screen, "Sport"));
        await(() -> subscribed("token-screen", "pushService").equals(Collections.singletonList("1")));

        tap(screen, find(screen, "Lokales"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PushServiceSubActivity.class.getName(), next.getComponent().getClassName());
        PushServiceSubActivity sub = show(PushServiceSubActivity.class, next, "Landkreis");
        assertEquals("Lokales", sub.getTitle().toString());
        tap(sub, find(sub, "Stadt"));
        await(() -> subscribed("token-screen", "pushService").equals(Arrays.asList("1", "11")));
    }

    @Test
    public void loggedInUserSubscribesTheCustomerTopic() throws Exception {
        startWithToken("token-topics");
        String session = server().openSession("leser");
        CookieManager.getInstance().setCookie(BaseClass.getInstance().getBaseDomainWithScheme(), FcmsServer.SESSION_COOKIE + "=" + session);

        PushServiceActivity screen = show(PushServiceActivity.class, null, "Lokales");
        CheckBoxPreference topics = (CheckBoxPreference) find(screen, "Benachrichtigungen zu meinen Themen");
        assertTrue(topics.isEnabled());
        tap(screen, topics);

        await(() -> !SubscriptionEndpoints.of("token-topics", "customerTopic").isEmpty());
        assertEquals("leser", SubscriptionEndpoints.of("token-topics", "customerTopic").get(0).optString("user"));
    }
}
