/*
 * Fills the storage settings screen loaded from settings_space. Two read-only rows show how many
 * ePaper downloads SharedPrefsController has recorded and their combined size. The storage section
 * is reshaped by the number of directories FileSystemHelper reports: with one, the selection rows
 * are removed and a single free-space row stays; with more, the info-only rows are removed and the
 * first two directories back two radio rows whose shared listener keeps only one checked. The
 * storage steps catch and print exceptions, so a failed lookup leaves the XML layout as loaded
 * instead of ending the activity.
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.acitivity.BasePreferenceActivity;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ui.RadioButtonPreference;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SpaceSettingsActivity extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_space);
        init();
    }

    private void init() {
        setInformationData();
        initStoragePreferences();
    }

    /**
     * Setzt die Informationen, welche nur zur Anzeige sind und keine Interaktion beinhalten.
     */
    private void setInformationData() {
        Preference downloadCount = findPreference("settings_space_download_count");
        // The map's size is the download count, and its values are the paths whose sizes are
        // summed below.
        HashMap<String, String> saveEpaperPaths = SharedPrefsController.getInstance().getSavedEpaperPaths();
        if (downloadCount != null) {
            downloadCount.setSummary(Integer.toString(saveEpaperPaths.size()));
        }

        Preference currentSize = findPreference("settings_space_current_size");
        if (currentSize != null) {
            long bytes = new FileSystemHelper().getPathsSize(saveEpaperPaths.values());
            // Integer division by 1024 × 1024 rounds down: 5,500,000 bytes give 5 MB, and anything
            // under 1,048,576 bytes shows "0 MB".
            long megabyte = bytes/1048576;
            String summary = megabyte + " MB";
            currentSize.setSummary(summary);
        }

        setSummaryColorToSecondary("settings_space_auto_delete");
    }

    /**
     * Holt die Speicherverzeichnisse
     * Setzt den Titel des Preferences in Abhängigkeit der verfügbaren Verzeichnissen
     * Durchsucht die Speicherverzeicnisse und setzt das Spaceint der Summary (frei von insgesamt).
     */
    private void initStoragePreferences() {
        try {
            FileSystemHelper helper = new FileSystemHelper();
            List<File> availableStorageDirectories = helper.availableStorageDirectories(this);
            // die Anzahl von verfuegbaren Speicherverzeichnissen bestimmt das Anzeigeformat.
            if (availableStorageDirectories != null) {
                // Two or more directories give the selection layout; exactly one gives the
                // information layout; a null list changes nothing.
                if (availableStorageDirectories.size() > 1) {
                    initStorageSelection(availableStorageDirectories);
                }
                else {
                    // An empty list makes get(0) throw; the outer catch prints it, and all storage
                    // rows from the XML stay in place.
                    initStorageInformation(availableStorageDirectories.get(0));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Zeigt die Informationen zum freien Speicher an.
     */
    private void initStorageInformation(final File directory) {
        // Removes both selection rows and the fallback row, leaving only the internal_only pair,
        // whose summary then shows the single directory's free space.
        removeSpaceStoragePreferences(
                "settings_space_storage_internal",
                "settings_space_storage_external",
                "settings_space_storage_fallback"
        );

        setSummaryColorToSecondary("settings_space_storage_internal_only_title");
        showFreeSpaceSummary("settings_space_storage_internal_only", directory);
    }

    /**
     * Speicherverzeichnis-Auswahl
     */
    private void initStorageSelection(final List<File> storageDirectories) {
        removeSpaceStoragePreferences(
                "settings_space_storage_internal_only",
                "settings_space_storage_internal_only_title"
        );

        final ArrayList<CheckBoxPreference> preferences = new ArrayList<>();
        Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference selected) {
                // synchronisiere den visuellen zustand ueber alle selection-elemente
                for (CheckBoxPreference pref : preferences) {
                    // Only the row whose key matches the clicked one stays checked; returning
                    // false leaves the click unhandled, so the preference's default click
                    // processing still runs.
                    boolean checked = pref.getKey().equals(selected.getKey());
                    pref.setChecked(checked);
                }
                return false;
            }
        };

        // gibt die Speicherverzeichnis-Selection vor
        File internalStorage = storageDirectories != null && storageDirectories.size() > 0 ? storageDirectories.get(0) : null;
        // Only indexes 0 and 1 are used; a third directory or any later one gets no row.
        File externalStorage = storageDirectories != null && storageDirectories.size() > 1 ? storageDirectories.get(1) : null;

        preferences.add(initStorageSelectionPreference(listener, "settings_space_storage_internal", internalStorage));
        preferences.add(initStorageSelectionPreference(listener, "settings_space_storage_external", externalStorage));

        setSummaryColorToSecondary("settings_space_storage_fallback");
    }

    /**
     * Hinterlegt Informationen zum Speicherverzeichnis in einem Preferenceelement.
     * @param key Schlüssel des Preferenceelementes in dem die Informationen hinterlegt werden sollen.
     */
    private void showFreeSpaceSummary(final String key, final File directory) {
        try {
            Preference pref = this.findPreference(key);
            FileSystemHelper helper = new FileSystemHelper();
            // A null directory is passed on as an empty path string.
            String path = directory != null ? directory.getPath() : "";
            long freeInternalSpace = helper.availableMemory(path);
            long totalInternalSpace = helper.totalMemory(path);
            // A key missing from the screen leaves pref null, and the resulting exception is
            // caught and printed, leaving the summary unset.
            pref.setSummary(String.format(
                    Locale.GERMAN,
                    "%s von %s frei.",
                    helper.humanize(freeInternalSpace, true),
                    helper.humanize(totalInternalSpace, true))
            );
            setSummaryColorToSecondary(key);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setSummaryColorToSecondary(final String key) {
        getUiHelper().setColorOnPreferenceSummary(
                findPreference(key),
                getUiHelper().getColor(this, R.color.mainColor_secondary)
        );
    }

    /**
     * Entfernt erforderliche Preferenceelement, welche zur Unterscheidung des Anzeigeformats erforderlich sind.
     */
    private void removeSpaceStoragePreferences(final String ... keys) {
        try {
            PreferenceCategory storageWrapper = (PreferenceCategory)findPreference("settings_space_storage");
            // If one removal throws, forEach stops, so keys after it in the argument list stay on
            // screen.
            Stream.of(keys).forEach(key -> {storageWrapper.removePreference(findPreference(key));});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RadioButtonPreference initStorageSelectionPreference(
            final Preference.OnPreferenceClickListener listener,
            final String key,
            final File storageDirectory
    ) {
        // Returns null when the key is absent from the XML, with no listener or summary set; that
        // null still goes into the list in initStorageSelection.
        RadioButtonPreference preference = (RadioButtonPreference) findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceClickListener(listener);
            showFreeSpaceSummary(key, storageDirectory);
        }
        return preference;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void goBack() {
        finish();
    }
}
