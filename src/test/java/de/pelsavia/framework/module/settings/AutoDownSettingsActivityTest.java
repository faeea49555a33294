/*
 * Checks the automatic-download settings screen against the subscription endpoints of the server
 * stub. It covers the stored switches for Wi-Fi only and edition updates, and the edition
 * checkboxes that subscribe and unsubscribe the phone's token. It also covers a down server, a
 * refusing server, an unanswered unsubscription and a missing token. subscribed(edition) asks the
 * stub which objects the token holds for "epaper_issue". Each test starts from a fetched config,
 * and every check is polled because the screen talks to the server in the background.
 */
package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.framework.PhoneInstanceId;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import fcms.stub.FcmsServer;
import fcms.stub.SubscriptionEndpoints;

public class AutoDownSettingsActivityTest extends SettingsScreens {

    /**
     * Runs after every test because tests take the server down, replace endpoints and hide the
     * token; restoring all three keeps one test's changes out of the next.
     */
    @After
    public void serverUp() throws Exception {
        server().setDown(false);
        SubscriptionEndpoints.register(server());
        PhoneInstanceId.unavailable = false;
    }

    /**
     * True when the stub holds a subscription of the token for "epaper_issue" whose objectId is
     * the edition number as text, e.g. 12 matches "12".
     */
    private static boolean subscribed(int edition) {
        return SubscriptionEndpoints.of(PhoneInstanceId.TOKEN, "epaper_issue").stream()
                .anyMatch(s -> s.optString("objectId").equals(String.valueOf(edition)));
    }

    @Test
    public void optionsAreStoredAndEditionsAreSubscribedAndUnsubscribedOnTheServer() throws Exception {
        startWithConfig();
        AutoDownSettingsActivity screen = Robolectric.buildActivity(AutoDownSettingsActivity.class).setup().get();
        // Entries appear only after the editions are loaded, so the screen is waited on first.
        assertTrue(waitFor(() -> entry(screen, "Sonntagsausgabe") != null));
        // the screen registered the phone's token for the automatic download
        assertEquals(PhoneInstanceId.TOKEN, new AutoDownloadHelper().getFirebaseToken(screen));

        // Both values are read before the taps, so each tap is checked to flip the stored value
        // whatever it was.
        boolean wlan = new AutoDownloadHelper().isWlan();
        boolean update = new EpaperUpdateState().getUserState();
        tap(screen, entry(screen, "Nur über WLAN"));
        tap(screen, entry(screen, "Ausgaben aktualisieren"));
        assertEquals(!wlan, new AutoDownloadHelper().isWlan());
        assertEquals(!update, new EpaperUpdateState().getUserState());

        // Shown but disabled, so it cannot be subscribed.
        assertFalse(entry(screen, "Sonntagsausgabe").isEnabled());
        CheckBoxPreference county = (CheckBoxPreference) entry(screen, "Kreisausgabe");
        assertFalse(county.isChecked());
        tap(screen, county);
        // The box is disabled while its request runs; waiting for both enabled and subscribed
        // means the answer came back.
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
        // Unchecking Landausgabe must remove subscription 2 while 12 stays.
        tap(again, subscribed);
        assertTrue(waitFor(() -> !subscribed(2) && subscribed.isEnabled()));
        assertTrue(subscribed(12));
        assertFalse(subscribed.isChecked());
    }

    @Test
    public void serverFailureShowsItsMessage() throws Exception {
        startWithConfig();
        // Down before the screen opens, so loading the editions fails and the toast carries the
        // message.
        server().setDown(true);
        Robolectric.buildActivity(AutoDownSettingsActivity.class).setup();
        assertTrue(waitFor(() -> "Die Ausgaben konnten nicht geladen werden.".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Fails the test if no entry with the title shows up within 10 s.
     */
    private static CheckBoxPreference edition(AutoDownSettingsActivity screen, String name) {
        assertTrue(waitFor(() -> entry(screen, name) != null));
        return (CheckBoxPreference) entry(screen, name);
    }

    @Test
    public void aSubscribedEditionWithoutRestrictedFlagIsUnsubscribed() throws Exception {
        startWithConfig();
        // Subscribed through the web service, not the screen, so the screen finds a subscription
        // it did not make.
        new AutoDownloadWebService(null).subscribe(PhoneInstanceId.TOKEN, "14");
        assertTrue(waitFor(() -> subscribed(14)));
        AutoDownSettingsActivity screen = Robolectric.buildActivity(AutoDownSettingsActivity.class).setup().get();
        CheckBoxPreference weekend = edition(screen, "Wochenendausgabe");
        // The screen shows it checked and clickable, and one tap then removes it on the server.
        assertTrue(weekend.isChecked() && weekend.isEnabled());

        tap(screen, weekend);
        assertTrue(waitFor(() -> !subscribed(14)));
        assertFalse(weekend.isChecked());
    }

    @Test
    public void aFailedSubscriptionOrUnsubscriptionLeavesTheCheckboxClickableAsTheServerHasIt() throws Exception {
        startWithConfig();
        new AutoDownloadWebService(null).subscribe(PhoneInstanceId.TOKEN, "2");
        assertTrue(waitFor(() -> subscribed(2)));
        AutoDownSettingsActivity screen = Robolectric.buildActivity(AutoDownSettingsActivity.class).setup().get();
        CheckBoxPreference city = edition(screen, "Stadtausgabe");
        CheckBoxPreference land = edition(screen, "Landausgabe");

        // the server does not answer, then refuses the subscription
        server().setDown(true);
        // With no answer the box becomes clickable again and stays unchecked.
        tap(screen, city);
        assertTrue(waitFor(() -> city.isEnabled() && !city.isChecked()));
        server().setDown(false);
        // Now the subscribe endpoint answers with status 0; the box again stays unchecked and the
        // city edition, 11, is not on the server.
        server().endpoint("apnsphp_subscription/subscribe", call -> FcmsServer.json(new JSONObject().put("status", 0)));
        tap(screen, city);
        assertTrue(waitFor(() -> city.isEnabled() && !city.isChecked()));
        assertFalse(subscribed(11));

        // the unsubscription gets no answer; the user can try again
        server().endpoint("apnsphp_subscription/unsubscribe", call -> FcmsServer.status(503));
        tap(screen, land);
        assertTrue(waitFor(land::isEnabled));
        assertTrue(subscribed(2));
        // With the stock endpoints back, the next tap leaves the box checked and the one after
        // removes subscription 2.
        SubscriptionEndpoints.register(server());
        tap(screen, land);
        assertTrue(waitFor(() -> land.isEnabled() && land.isChecked()));
        tap(screen, land);
        assertTrue(waitFor(() -> !subscribed(2) && land.isEnabled()));
    }

    @Test
    public void withoutATokenTheClickedEditionStaysUncheckedAndClickable() throws Exception {
        // Set before the config and screen load, so the screen has no token to subscribe with.
        PhoneInstanceId.unavailable = true;
        startWithConfig();
        AutoDownSettingsActivity screen = Robolectric.buildActivity(AutoDownSettingsActivity.class).setup().get();
        CheckBoxPreference city = edition(screen, "Stadtausgabe");

        tap(screen, city);
        assertTrue(waitFor(() -> city.isEnabled() && !city.isChecked()));
    }
}
