package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.framework.PhoneInstanceId;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import fcms.stub.SubscriptionEndpoints;

public class AutoDownSettingsActivityTest extends SettingsScreens {

    @After
    public void serverUp() throws Exception {
        server().setDown(false);
    }

    private static boolean subscribed(int edition) {
        return SubscriptionEndpoints.of(PhoneInstanceId.TOKEN, "epaper_issue").stream()
                .anyMatch(s -> s.optString("objectId").equals(String.valueOf(edition)));
    }

    @Test
    public void optionsAreStoredAndEditionsAreSubscribedAndUnsubscribedOnTheServer() throws Exception {
        startWithConfig();
        AutoDownSettingsActivity screen = Robolectric.buildActivity(AutoDownSettingsActivity.class).setup().get();
        assertTrue(waitFor(() -> entry(screen, "Sonntagsausgabe") != null));
        // the screen registered the phone's token for the automatic download
        assertEquals(PhoneInstanceId.TOKEN, new AutoDownloadHelper().getFirebaseToken(screen));

        boolean wlan = new AutoDownloadHelper().isWlan();
        boolean update = new EpaperUpdateState().getUserState();
        tap(screen, entry(screen, "Nur über WLAN"));
        tap(screen, entry(screen, "Ausgaben aktualisieren"));
        assertEquals(!wlan, new AutoDownloadHelper().isWlan());
        assertEquals(!update, new EpaperUpdateState().getUserState());

        assertFalse(entry(screen, "Sonntagsausgabe").isEnabled());
        CheckBoxPreference city = (CheckBoxPreference) entry(screen, "Stadtausgabe");
        assertFalse(city.isChecked());
        tap(screen, city);
        assertTrue(waitFor(() -> subscribed(11) && city.isEnabled()));

        // opened again, the screen shows the server's subscription; unchecking ends it
        AutoDownSettingsActivity again = Robolectric.buildActivity(AutoDownSettingsActivity.class).setup().get();
        assertTrue(waitFor(() -> entry(again, "Stadtausgabe") != null));
        CheckBoxPreference subscribed = (CheckBoxPreference) entry(again, "Stadtausgabe");
        assertTrue(subscribed.isChecked());
        assertFalse(((CheckBoxPreference) entry(again, "Kreisausgabe")).isChecked());
        tap(again, subscribed);
        assertTrue(waitFor(() -> !subscribed(11) && subscribed.isEnabled()));
        assertFalse(subscribed.isChecked());
    }

    @Test
    public void serverFailureShowsItsMessage() throws Exception {
        startWithConfig();
        server().setDown(true);
        Robolectric.buildActivity(AutoDownSettingsActivity.class).setup();
        assertTrue(waitFor(() -> "Die Ausgaben konnten nicht geladen werden.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
