/*
 * Checks the main settings screen. It is reached from the main browser's side menu, shows exactly
 * the entries of the configured features, and opens the automatic-download screen. The feedback
 * entry builds a mail intent with app and device data, and the interactive-layers switch is stored
 * and read back by a fresh screen. fromTheMenu goes the user's way: it opens the side menu, clicks
 * the entry titled Einstellungen, and builds the activity from the intent that was started.
 */
package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.pelsavia.framework.PhoneInstanceId;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.webapp.mdv.aaz.R;

public class MainSettingsActivityTest extends SettingsScreens {

    /**
     * The count is checked as well, so an extra entry fails the test just as a missing one does.
     */
    private static final String[] ENTRIES = {"Allgemein", "Push-Benachrichtigungen", "Feedback senden",
            "Tracking-Informationen", "Kiosk und ePaper", "Automatischer Download", "Speicher",
            "Interaktive Elemente anzeigen", "Lesezeichen", "Prospekte", "Hilfe"};

    /** The user opens the side menu of the main browser and picks its settings entry. */
    private static MainSettingsActivity fromTheMenu() throws Exception {
        MainBrowserActivity main = (MainBrowserActivity) launch(null);
        tap(main.findViewById(R.id.toolbar_menu_inactive));
        ListView side = main.findViewById(R.id.menu_sideways);
        for (int i = 0; i < side.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter, not read from the list's children, and is
            // matched by its text.
            View entry = side.getAdapter().getView(i, null, side);
            if ("Einstellungen".contentEquals(((TextView) entry.findViewById(R.id.list_entry_text)).getText())) {
                side.performItemClick(entry, i, 0);
            }
        }
        // Waits up to one second for the click to start the settings activity.
        Intent settings = nextStarted(1_000);
        assertEquals(MainSettingsActivity.class.getName(), settings.getComponent().getClassName());
        return (MainSettingsActivity) open(settings);
    }

    @Test
    public void opensFromTheMenuWithTheEntriesOfTheConfiguredFeatures() throws Exception {
        startWithConfig();
        MainSettingsActivity screen = fromTheMenu();

        for (String title : ENTRIES) {
            assertNotNull(title, entry(screen, title));
        }
        assertEquals(ENTRIES.length, screen.getPreferenceScreen().getRootAdapter().getCount());
        tap(screen, entry(screen, "Automatischer Download"));
        assertEquals(AutoDownSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackWritesAnEmailWithTheAppAndDeviceData() throws Exception {
        startWithConfig();
        // Stored first, so the feedback text can include the token.
        FirebaseHelper.storeToken(RuntimeEnvironment.getApplication(), PhoneInstanceId.TOKEN);
        MainSettingsActivity screen = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();

        tap(screen, entry(screen, "Feedback senden"));

        // The started activity carries the mail intent as its EXTRA_INTENT extra.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The "@" of the address is percent-encoded as %40 in the mailto URI.
        assertEquals("mailto:leserservice%40example.org", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each line only has to appear somewhere in the text; their order is not checked.
        for (String line : new String[]{"Version: 1.0", "Versionscode: 1", "Gerät: " + Build.MODEL,
                "Android: " + Build.VERSION.RELEASE, PhoneInstanceId.TOKEN}) {
            assertTrue(line + " in " + text, text.contains(line));
        }
    }

    @Test
    public void interactiveLayerSwitchIsStoredAndReadBack() throws Exception {
        startWithConfig();
        MainSettingsActivity screen = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        CheckBoxPreference layers = (CheckBoxPreference) entry(screen, "Interaktive Elemente anzeigen");
        boolean before = layers.isChecked();

        tap(screen, layers);

        // Read back through InteractiveLayerManager, then by a newly built screen.
        assertEquals(!before, InteractiveLayerManager.isLayerOn(screen));
        screen = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        assertEquals(!before, ((CheckBoxPreference) entry(screen, "Interaktive Elemente anzeigen")).isChecked());
    }
}
