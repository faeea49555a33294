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
        CheckBoxPreference county = (CheckBoxPreference) entry(screen, "Kreisausgabe");
        assertFalse(county.isChecked());
        tap(screen, county);
        assertTrue(waitFor(() -> subscribed(12) && county.isEnabled()));
        CheckBoxPreference land = (CheckBoxPreference) entry(screen, "Landausgabe");
        tap(screen, land);
        assertTrue(waitFor(() -> subscribed(2) && land.isEnabled()));

        // opened again, the screen shows the server's subscriptions; unchecking ends that
        // edition's own, though the id 2 also stands in 12
        AutoDownSettingsActivity again = Robolectric.buildActivity(AutoDownSettingsActivity.class).setup().get();
        assertTrue(waitFor(() -> entry(again, "Landausgabe") != null));
        CheckBoxPreference subscribed = (CheckBoxPreference) entry(again, "Landausgabe");
        assertTrue(subscribed.isChecked());
        assertTrue(((CheckBoxPreference) entry(again, "Kreisausgabe")).isChecked());
        assertFalse(((CheckBoxPreference) entry(again, "Stadtausgabe")).isChecked());
        tap(again, subscribed);
        assertTrue(waitFor(() -> !subscribed(2) && subscribed.isEnabled()));
        assertTrue(subscribed(12));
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
