/*
 * Checks that the brochure settings screen lists the editions loaded from the server, keeps
 * Sonntagsausgabe disabled, and stores each switch so that both the static lookup and a fresh
 * screen report it.
 */
package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BrochureSettingsActivityTest extends SettingsScreens {

    /**
     * The editions come from the server, so the entry is waited on for up to 10 s before the cast.
     */
    private static CheckBoxPreference edition(BrochureSettingsActivity screen, String name) throws Exception {
        assertTrue(waitFor(() -> entry(screen, name) != null));
        return (CheckBoxPreference) entry(screen, name);
    }

    @Test
    public void editionsComeFromTheServerAndEachSwitchIsStored() throws Exception {
        startWithConfig();
        BrochureSettingsActivity screen = Robolectric.buildActivity(BrochureSettingsActivity.class).setup().get();
        assertFalse(edition(screen, "Sonntagsausgabe").isEnabled());
        CheckBoxPreference county = edition(screen, "Kreisausgabe");
        boolean before = county.isChecked();

        tap(screen, county);

        // Compared with the state before the tap, so either starting value works; Kreisausgabe is
        // edition 12 in the lookup.
        assertEquals(!before, BrochureSettingsActivity.isBrochureSubscribed(12));
        BrochureSettingsActivity again = Robolectric.buildActivity(BrochureSettingsActivity.class).setup().get();
        assertEquals(!before, edition(again, "Kreisausgabe").isChecked());
    }
}
