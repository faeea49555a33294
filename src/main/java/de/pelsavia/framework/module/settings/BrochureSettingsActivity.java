/*
 * Shows one switch per brochure edition, built from the version list that BrochureWebService
 * returns. Toggling a switch sends no request: the choice is only written to shared preferences
 * under "brochure_" plus the edition id, and isBrochureSubscribed reads it back. Both of these
 * methods are static, so other code can use them without this screen. The progress dialog shown in
 * init is closed once the versions reply arrives, whether it succeeded or not.
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import de.pelsavia.framework.core.acitivity.BasePreferenceActivity;
import de.pelsavia.framework.module.brochure.BrochureWebService;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

public class BrochureSettingsActivity extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_brochure);
        init();
    }

    private void init() {
        showProgressDialog();
        initVersions();
    }

    /**
     * Lädt vom FCMS Backend die Versionen
     */
    private void initVersions() {
        //Request starten, um Versionen zu laden
        new BrochureWebService(validVersions -> runOnUiThread(() -> {
            // Runs on the UI thread; without data the error toast appears, the dialog closes and
            // no switches are built.
            if(validVersions == null || validVersions.getData() == null) {
                getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + validVersions + ", " +
                        "response.getData() -> " + (validVersions != null ? validVersions.getData() : null));
                handleErrorOnCatchingVersions();
            }
            else {
                hideProgressDialog();
                insertVersionValuesIntoList(new Json().decode(validVersions.getData().toString()));
            }
        })).getVersions();
    }

    private void insertVersionValuesIntoList(final Map<String, Object> versions_data) {
        // A reply without a "data" map also ends with the error toast.
        Map<String, Object> issueData = UtilsMap.getMap("data", versions_data);
        if(issueData == null) {
            handleErrorOnCatchingVersions();
            return;
        }

        // The category is looked up once, and the info row goes in ahead of the switches.
        final PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("settings_brochure_version_wrapper");
        final Preference preference = new Preference(this);
        preference.setSummary(getResources().getString(R.string.settings_brochure_listinfo));
        getUiHelper().setColorOnPreferenceSummary(preference, getUiHelper().getColor(this, R.color.settings_brochure_download_summary_text_color));
        preferenceCategory.addPreference(preference);

        for (int cursor = 0, entryCount = issueData.size(); cursor < entryCount; cursor++) {
            final Map<String, Object> entry = UtilsMap.getMap(String.valueOf(cursor) /*Maps sind wie Arrays immer 0IS*/, issueData);
            final String name = UtilsMap.getString("name", entry);
            final Integer editionId = UtilsMap.getInt("id", entry);
            final Boolean restricted = UtilsMap.getBoolean("restricted", entry);


            // Entries without a name or id are only logged and get no switch.
            if(name == null || editionId == null)
                getLogger().error("Fehler");
            else {
                // Checkbox anlegen
                CheckBoxPreference brochureCheckBoxPreference = new CheckBoxPreference(this);
                brochureCheckBoxPreference.setWidgetLayoutResource(R.layout.preference_switch_layout);
                brochureCheckBoxPreference.setTitle(name);

                // gespeicherten Abo-Status der Edition setzen
                boolean checked = isBrochureSubscribed(editionId);
                // The starting state comes from the stored value: a stored "true" turns the switch
                // on, and no stored value leaves it off.
                brochureCheckBoxPreference.setChecked(checked);

                // Prüfe, ob Checkbox generell klickbar ist oder nicht und füge anschließend zur Liste hinzu

                if (restricted != null && !restricted)
                    setSwitchListener(brochureCheckBoxPreference, editionId);
                else
                    brochureCheckBoxPreference.setEnabled(false);

                // Only an entry with restricted explicitly false is enabled and gets a listener.
                // True or a missing flag disables it even when it is on, so a stored choice for a
                // restricted edition cannot be changed here.
                preferenceCategory.addPreference(brochureCheckBoxPreference);
            }
        }
    }

    private void setSwitchListener(final CheckBoxPreference pref, final Integer editionID) {
        // newValue is the state the switch is about to take; returning true lets the change happen
        // after the same value has been stored.
        pref.setOnPreferenceChangeListener((preference, newValue) -> {
            setBrochure(editionID, (boolean) newValue);
            return true;
        });
    }

    public static void setBrochure(final int editionID, final boolean subscribe) {
        // Stored as the text "true" or "false" under a key such as "brochure_12".
        SharedPrefsController.getInstance().writeValue("brochure_" + editionID, String.valueOf(subscribe));
    }

    public static boolean isBrochureSubscribed(final Integer editionID) {
        // A null id and a missing stored value both read as not subscribed; otherwise parseBoolean
        // decides, so "TRUE" counts too.
        if (editionID == null)
            return false;
        final String value = SharedPrefsController.getInstance().readValue("brochure_" + editionID);
        if (value == null)
            return false;
        return Boolean.parseBoolean(value);
    }

    private void handleErrorOnCatchingVersions() {
        SystemInterface.showToast(this, getResources().getString(R.string.settings_kiosk_ePaper_brochure_error_fetching_versions), Toast.LENGTH_SHORT);
        hideProgressDialog();
    }

    @Override
    public void goBack() {

        finish();
    }
}
