package de.pelsavia.framework.module.settings;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Config;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.PhoneInstanceId;
import de.pelsavia.framework.core.config.AndroidConfigDirFactory;
import de.pelsavia.framework.core.config.AppConfigHandler;

/**
 * The user on the settings screens: finds an entry by its title and taps it; lets background work
 * post back.
 */
@Config(shadows = PhoneInstanceId.class)
public abstract class SettingsScreens extends Phone {

    /** The app starts and fetches its config from the server, as it does at every start. */
    static void startWithConfig() throws Exception {
        startApp();
        new AndroidConfigDirFactory().storeTimeStamp(0);
        new AppConfigHandler().load();
    }

    /** Lets time pass until the condition holds; false when it did not within 10 s. */
    static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10_000);
    }

    /** The entry shown with that title, or null. */
    public static Preference entry(PreferenceActivity screen, String title) {
        ListAdapter shown = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < shown.getCount(); i++) {
            Preference preference = (Preference) shown.getItem(i);
            if (preference.getTitle() != null && title.contentEquals(preference.getTitle())) {
                return preference;
            }
        }
        return null;
    }

    /** The user taps the entry in the list. */
    public static void tap(PreferenceActivity screen, Preference entry) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter shown = root.getRootAdapter();
        for (int i = 0; i < shown.getCount(); i++) {
            if (shown.getItem(i) == entry) {
                root.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + entry);
    }
}
