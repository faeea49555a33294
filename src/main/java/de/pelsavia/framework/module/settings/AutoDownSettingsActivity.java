/*
 * Builds the auto-download settings screen: three stored on/off options and a list of e-paper
 * editions, each shown as a checkbox that subscribes or unsubscribes the device's Firebase token
 * for that edition. On creation a worker thread runs the notification setup task and then fetches
 * the selectable editions. The reply is decoded into issueData, and a second request for the
 * token's active subscriptions decides which boxes start checked and which are disabled. Clicking
 * an edition disables its box, sends a subscribe or unsubscribe request and enables the box again
 * when the reply arrives. Leaving through goBack interrupts the worker thread.
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import de.pelsavia.framework.core.acitivity.BasePreferenceActivity;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadNotificationSetupTask;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import de.pelsavia.framework.module.push.utils.GooglePlayServicesHelper;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

/**
 * Activity für die Einstellungen des automatischen Downloads.
 */
public class AutoDownSettingsActivity extends BasePreferenceActivity implements ICallback {

    /**
     * Edition list from the versions reply, keyed "0", "1", … in list order. It is set in
     * insertVersionValuesIntoList and read again through getEntry when an unsubscribe reply
     * arrives.
     */
    private Map<String, Object> issueData;

    /**
     * Hintergrund-Thread
     */
    private Thread worker = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before init, which looks up every preference by key in this inflated
        // hierarchy.
        addPreferencesFromResource(R.xml.settings_auto_download);
        init();
    }

    /**
     * Lädt die Versionen und konfiguriert die einzelnen Checkboxen.
     */
    private void init() {
        // Starts the background setup and version request first; the static checkboxes below are
        // configured while that thread runs.
        initVersions();
        getPreferenceManager().findPreference("settings_auto_download_showDialog")
                .setSummary(getResources().getString(R.string.settings_auto_download_info_dialog));
        initEpaperStateCheckbox();

        //wlan only option
        configureCheckBoxDownloadOptions((CheckBoxPreference) getPreferenceManager()
                .findPreference("settings_auto_download_only_wlan"), SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN);

        configureCheckBoxDownloadOptions((CheckBoxPreference) getPreferenceManager()
                .findPreference("settings_auto_download_showDialog"), SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG);

        configureCheckBoxDownloadOptions((CheckBoxPreference) getPreferenceManager()
                        .findPreference("settings_auto_download_update_epaper"),
                SharedPrefsController.GlobalePrefs.SETTINGS_EPAPER_UPDATE_USER_STATE);

        if (Device.getInstance().isPhone() && getPreferenceManager().findPreference("settings_auto_download_version_wrapper") != null) {
            // damit Abstand da ist
            getPreferenceManager().findPreference("settings_auto_download_version_wrapper_upperSpacer").setLayoutResource(R.layout.settings_auto_download_spacer);
        }
    }

    private void initEpaperStateCheckbox() {
        // The box starts from the state EpaperUpdateState reports; the same instance is captured
        // by the click listener and receives each new state.
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreferenceManager()
                .findPreference("settings_auto_download_update_epaper");

        final EpaperUpdateState epaperUpdateState = new EpaperUpdateState();
        boolean userState = epaperUpdateState.getUserState();
        checkBoxPreference.setChecked(userState);
        checkBoxPreference.setSummary(getResources().getString(R.string.settings_auto_download_update_epaper));

        checkBoxPreference.setOnPreferenceClickListener(changedCheckBox -> {
            // A preference's click listener runs after the box has toggled, so isChecked is
            // already the new value.
            boolean newState = checkBoxPreference.isChecked();
            epaperUpdateState.setUserState(newState);
            return true;
        });
    }

    /**
     * Lädt vom FCMS Backend die Versionen
     */
    private void initVersions() {
        //Thread um FirebaseToken zu laden
        showProgressDialog();
        // The setup task gets -1 and null where a click passes an edition id and the checkbox, and
        // gets this lambda as callback instead of notify. Whatever it reports, the versions are
        // requested afterwards; an exception is only logged.
        worker = new Thread(new AutoDownloadNotificationSetupTask(this, args -> {

            //Objekte auswerten
            if(args[0] instanceof Exception) {
                getLogger().error("Fehler beim Laden des Firebase Tokens. Fehlermeldung: " + ((Exception) args[0]).getMessage());
            }

            //Request starten, um Versionen zu laden
            new AutoDownloadWebService(validVersions -> runOnUiThread(() -> {
                // Runs on the UI thread; without data the progress dialog is closed through
                // handleErrorOnCatchingVersions and no edition list is built.
                if(validVersions == null || validVersions.getData() == null) {
                    getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + validVersions + ", " +
                            "response.getData() -> " + (validVersions != null ? validVersions.getData() : null));
                    handleErrorOnCatchingVersions();
                }
                else {
                    hideProgressDialog();
                    // The reply data is turned back into text and decoded into a map before the
                    // list is built.
                    insertVersionValuesIntoList(new Json().decode(validVersions.getData().toString()));
                }
            })).getVersions();
        }, -1, null));
        // Started only after the field is set, so interruptWorker can reach this thread.
        worker.start();
    }

    /**
     * Setzt die Checkbox anhand des gespeicherten Wertes. Ist kein Wert gespeichert, wird die Checkbox gesetzt.
     * Ein Klick speichert den neuen Zustand.
     */
    private void configureCheckBoxDownloadOptions(final CheckBoxPreference pref, SharedPrefsController.GlobalePrefs key) {
        // A missing stored value counts as checked, so each option defaults to on. Otherwise
        // Boolean.parseBoolean decides: "true" or "TRUE" checks the box, while "false" or any
        // other text unchecks it.
        String xmlJsonValue = SharedPrefsController.getInstance().readValue(key);
        boolean isChecked = xmlJsonValue == null || Boolean.parseBoolean(xmlJsonValue);
        pref.setChecked(isChecked);
        getUiHelper().setColorOnPreferenceSummary(pref, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));
        pref.setOnPreferenceClickListener(preference -> {
            // Already the toggled value; it is stored as "true" or "false", which parseBoolean
            // reads back on the next start.
            boolean checked = pref.isChecked();
            SharedPrefsController.getInstance().writeValue(key, String.valueOf(checked));
            return true;
        });
    }

    private void insertVersionValuesIntoList(final Map<String, Object> versions_data) {

        // Kept in the field, not a local, because the click listeners built below read it later
        // through getEntry.
        issueData = UtilsMap.getMap("data", versions_data);
        if(issueData == null) {
            handleErrorOnCatchingVersions();
            return;
        }

        // A plain info row, added to the category ahead of the edition boxes.
        final Preference preference = new Preference(this);
        preference.setSummary(getResources().getString(R.string.settings_auto_download_listinfo));
        final PreferenceCategory cat = (PreferenceCategory) findPreference("settings_auto_download_version_wrapper");
        cat.addPreference(preference);
        getUiHelper().setColorOnPreferenceSummary(preference, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));

        //Request starten, um zu erfahren, welches Abo aktiv ist
        new AutoDownloadWebService(activeSubscriptions -> {
            // The subscription lookup uses the stored Firebase token; without data only a toast
            // appears and no edition boxes are added.
            if(activeSubscriptions == null || activeSubscriptions.getData() == null) {
                SystemInterface.showToast(this, "Fehler beim Abfragen der Abonnements.", Toast.LENGTH_SHORT);
                return;
            }

            // Kept both as raw text, used for the quoted-id search, and decoded, handed to each
            // click listener.
            final String activeIds = activeSubscriptions.getData().toString();
            final Map<String, Object> activeSubscriptionsFetchAndSearchResult = new Json().decode(activeIds);
            // Entries are fetched by the index keys "0" up to size-1, so the loop relies on the
            // data map holding exactly those keys.
            int entryCount = issueData.size();

            for (int cursor = 0; cursor < entryCount; cursor++) {

                Map<String, Object> entry = getEntry(cursor);

                final String name = UtilsMap.getString("name", entry);
                final Integer editionId = UtilsMap.getInt("id", entry);
                final Boolean restricted = UtilsMap.getBoolean("restricted", entry);
                // Copy of cursor, because a lambda can only capture effectively final values; it
                // becomes the box's position for later getEntry lookups.
                final int currentCount = cursor;

                // Entries without a name or id are only logged and get no box.
                if(name == null || editionId == null) {
                    getLogger().error("Fehler");
                }
                else {
                    // Each entry's box is created and added in its own task posted to the UI
                    // thread, so the boxes keep list order.
                    runOnUiThread(() -> {
                        // EPaper Checkbox anlegen
                        CheckBoxPreference epaperVersionCheckBoxPreference = new CheckBoxPreference(this);
                        epaperVersionCheckBoxPreference.setTitle(name);
                        getUiHelper().setColorOnPreferenceTitle(epaperVersionCheckBoxPreference, getUiHelper().getColor(this, R.color.settings_auto_download_title_text_color));

                        // wenn in der liste aller aktiven Abos (Strings!) die entsprechende Edition gefunden wird, dann muss die Checkbox gesetzt werden
                        boolean checked = activeIds.contains("\"" + editionId + "\"");
                        // Example: editionId 12 matches the text ["12","7"] but not ["112"],
                        // because the quotes bound the id.
                        epaperVersionCheckBoxPreference.setChecked(checked);

                        // Prüfe, ob Checkbox generell klickbar ist oder nicht und füge anschließend zur Liste hinzu
                        if(!checked && (restricted == null || restricted)) {
                            // An unchecked box is disabled unless its entry is marked restricted
                            // false, and a null flag counts as restricted. A checked box stays
                            // clickable, so an active subscription can be cancelled even for a
                            // restricted edition.
                            epaperVersionCheckBoxPreference.setEnabled(false);
                        }
                        else {
                            setCheckBoxOnClickListener(epaperVersionCheckBoxPreference, editionId, activeSubscriptionsFetchAndSearchResult, currentCount);
                        }

                        final PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("settings_auto_download_version_wrapper");
                        preferenceCategory.addPreference(epaperVersionCheckBoxPreference);
                    });
                }
            }
        }).searchAndFetch(new AutoDownloadHelper().getFirebaseToken(this));
    }

    /**
     * Reads the entry under the cursor's decimal key; for example, cursor 3 reads key "3" from
     * issueData.
     */
    private Map getEntry(int cursor) {
        // Maps sind wie Arrays immer 0IS
        return UtilsMap.getMap(String.valueOf(cursor), issueData);
    }

    private void setCheckBoxOnClickListener(final CheckBoxPreference checkbox, final Integer editionId, final Map<String, Object> activeSubscriptionsFetchAndSearchResult, final int position) {
        // Without all three values the box gets no listener, so clicking it sends no request.
        if(checkbox == null || editionId == null || activeSubscriptionsFetchAndSearchResult == null) {
            getLogger().panic("Konnte keinen OnClickListener setzen: checkbox -> " + checkbox + ", editionId -> " + editionId + ", fetchAndSearchResult -> " + activeSubscriptionsFetchAndSearchResult);
            return;
        }

        // für jede Checkbox einen Listener setzen, der dann überprüft, wie er damit umgehen soll
        checkbox.setOnPreferenceClickListener(preference -> {
            // Disabled first so repeated clicks cannot start a second request; the reply handlers
            // below set it enabled again.
            setEnableCheckBox(checkbox, false);

            // Checkbox wurde an geklickt
            if (checkbox.isChecked()) {
                GooglePlayServicesHelper helper = new GooglePlayServicesHelper();
                // Subscribing is only attempted when the Play services check passes.
                if (helper.check(this)) {
                    // With a stored token the subscription is sent directly. Without one, the
                    // setup task first obtains a token on its own thread and reports back to
                    // notify with this edition id and box.
                    String firebaseToken = new AutoDownloadHelper().getFirebaseToken(this);
                    //Neue Registrierung erforderlich
                    if(firebaseToken == null || firebaseToken.isEmpty()) {
                        new Thread(new AutoDownloadNotificationSetupTask(this, this, editionId, checkbox)).start();
                    }
                    // Normale Anmeldung beim FCM
                    else {
                        doFcmsSubscription(editionId, checkbox);
                    }
                }
            } else {
                // Unsubscribing needs the subscription id, not the edition id, so the token's
                // active subscriptions are fetched first and the id for this edition is looked up
                // in them.
                new AutoDownloadWebService(webserviceResponse -> {
                    // Afterwards the checkbox is enabled again only if its entry is marked not
                    // restricted; an unknown flag counts as restricted, as when the list is built.
                    // That way, once it is unsubscribed, a restricted edition cannot be checked
                    // again. A negative position always enables it again.
                    boolean enableAferProcess = position < 0 || Boolean.FALSE.equals(UtilsMap.getBoolean("restricted", getEntry(position)));
                    if(webserviceResponse == null || webserviceResponse.getData() == null) {
                        getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + webserviceResponse + ", " +
                                "response.getData() -> " + (webserviceResponse != null ? webserviceResponse.getData() : null));
                        // A failed lookup shows the versions error toast and closes the progress
                        // dialog.
                        handleErrorOnCatchingVersions();

                        // Klickbarkeit der Checkbox nach dem Vorgang wiederherstellen
                        setEnableCheckBox(checkbox, enableAferProcess);
                    }
                    else {
                        final Map<String, Object> response = new Json().decode(webserviceResponse.getData().toString());
                        // A service instance without a listener is used here only for its getAboId
                        // lookup in the decoded reply.
                        final Integer aboId = new AutoDownloadWebService(null).getAboId(response, editionId);

                        if(aboId == null) {
                            getLogger().panic("Konnte kein aboID zuordnen, obwohl editionid in WS-Response vorhanden war.");
                            setEnableCheckBox(checkbox, enableAferProcess);
                            return;
                        }

                        // und abmelden:
                        new AutoDownloadWebService(unSubscribeAttemptResult -> {
                            // The unsubscribe counts as successful only when the reply text
                            // contains "status":1 exactly. In each case the box is enabled per
                            // enableAferProcess and keeps its unchecked state.
                            if(unSubscribeAttemptResult == null || unSubscribeAttemptResult.getData() == null) {
                                SystemInterface.showToast(this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                                setEnableCheckBox(checkbox, enableAferProcess);
                            }
                            else {
                                // Checkbox wieder klickbar setzen
                                setEnableCheckBox(checkbox, enableAferProcess);
                                if(!unSubscribeAttemptResult.getData().toString().contains("\"status\":1")) {
                                    SystemInterface.showToast(this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                                }
                            }
                        }).unSubscribe(new AutoDownloadHelper().getFirebaseToken(this), String.valueOf(aboId));
                    }
                }).searchAndFetch(new AutoDownloadHelper().getFirebaseToken(this));
            }

            // Returning true marks the click as handled; the requests above finish later.
            return true;
        });
    }

    /**
     * diese Methode wird als callback aufgerufen, nachdem sich auf Klick der EPaper Checkboxhin der Firebase Token geladen wurde.<br>
     * parameter[0] = editionID<br>
     * paramater[1] = das Preferenceobjekt der geklickten Checkbox<br>
     * paramater[2] = Boolean indicator, ob das Holen des Tokens geklappt hat
     */
    public void notify(Object... args) {
        if(args == null) {
            getLogger().panic("Konnte Callback vom AutoDownloadNotification nicht auswerten, da args == null");
            return;
        }
        else if(args[0] instanceof Exception ) {
            getLogger().error("Fehler beim Laden des Firebase Tokens. Fehlermeldung: " + ((Exception) args[0]).getMessage());
            hideProgressDialog();
            // nothing was subscribed: the clicked checkbox shows that and can be clicked again
            setEnableCheckBox((CheckBoxPreference) args[1], true);
            toggleCheckBox((CheckBoxPreference) args[1], false);
            return;
        }

        // Here index 0 is cast to the edition id and index 1 to the box; the casts fail if the
        // task passes other types.
        Integer editionID = (Integer)args[0];
        CheckBoxPreference cb = (CheckBoxPreference)args[1];

        // A false flag only shows a toast; the subscription request is still sent with the token
        // stored at that moment.
        if(!(boolean)args[2])
            SystemInterface.showToast(this, "Fehler beim Registrieren des automatischen Downloads.", Toast.LENGTH_LONG);


        doFcmsSubscription(editionID, cb);
    }

    /**
     * Request an das FCMS Backend um die Edition für den Automatischen Download zu aktivieren
     */
    private void doFcmsSubscription(final int editionID, final CheckBoxPreference pref) {
        // Success is a text search for "status":1: the reply {"status":1} checks the box, and
        // {"status":0} unchecks it with a toast. A reply without data also unchecks it, and the
        // box is enabled again in both branches.
        AutoDownloadWebService autoDownloadWebService = new AutoDownloadWebService(webserviceResponse -> {
            if(webserviceResponse == null || webserviceResponse.getData() == null) {
                SystemInterface.showToast(this, "Fehler beim Aktivieren des Abonnements.", Toast.LENGTH_SHORT);
                setEnableCheckBox(pref, true);
                toggleCheckBox(pref, false);
            }
            else {
                setEnableCheckBox(pref, true);
                boolean subscribed = webserviceResponse.getData().toString().contains("\"status\":1");

                if(!subscribed)
                    SystemInterface.showToast(this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                toggleCheckBox(pref, subscribed);
            }
        });
        // The edition id is sent as its decimal string, so 12 becomes "12".
        autoDownloadWebService.subscribe(new AutoDownloadHelper().getFirebaseToken(this), String.valueOf(editionID));
    }

    private void toggleCheckBox(final CheckBoxPreference pref, final boolean check) {
        // Posted through runOnUiThread because the callers include web-service and setup-task
        // callbacks. If already on the UI thread, the change is applied at once.
        runOnUiThread(() -> pref.setChecked(check));
    }

    private void setEnableCheckBox(final CheckBoxPreference pref, final boolean activated) {
        // Posted to the UI thread in the same way as toggleCheckBox, for the enabled state.
        runOnUiThread(() -> pref.setEnabled(activated));
    }


    private void handleErrorOnCatchingVersions() {
        // Shared by the versions load and the unsubscribe lookup: a toast appears, then the
        // progress dialog is closed.
        SystemInterface.showToast(this, getResources().getString(R.string.settings_kiosk_ePaper_aut_down_error_fetching_versions), Toast.LENGTH_SHORT);
        hideProgressDialog();
    }

    private void interruptWorker() {
        hideProgressDialog();
        if (worker != null)
            try {
                // interrupt only sets the thread's flag; the setup task stops only if it reacts to
                // the flag, and callbacks already under way can still run.
                worker.interrupt();
                // Cleared so a second call leaves the thread alone.
                worker = null;
            } catch (Exception e) {
                getLogger().error(e);
            }
    }

    @Override
    public void goBack() {
        // wenn activity verlassen wird, dann muss das ganze im Hintergrund abbrechen
        interruptWorker();
        finish();
    }

}
