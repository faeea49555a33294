package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.acitivity.BasePreferenceActivity;
import de.pelsavia.framework.module.bookmark.BookmarkSyncer;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Activity für die Konfiguration des Abgleiches des Lesezeichens mit denen auf anderen Geräten.
 */
public class BookmarkSettingsActivity extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_bookmark);
        init();
    }

    /**
     * Hier werden die einzelnen Werte geladen und gesetzt.
     */
    private void init() {
        getUiHelper().setColorOnPreferenceSummary(this.findPreference("bookmark_settings_cloud_infomessage"), getUiHelper().getColor(this, R.color.settings_bookmark_cloud_infomessage_text_color));
        // initSwitch also refreshes the displayed time of the last sync.
        initSwitch((CheckBoxPreference) this.findPreference("settings_bookmark_sync_switch"));
        Preference overview = this.findPreference("settings_bookmark_sync_overview");
        getUiHelper().setColorOnPreferenceTitle(overview, getUiHelper().getColor(this, R.color.settings_bookmark_sync_message_text_color));
        initBookmarkOverview(overview);
    }

    /**
     * Klick auf die Preference für Bookmarkübersicht
     */
    private void initBookmarkOverview(final Preference pref){
        if(pref == null) {
            getLogger().info("Overview ist null");
            return;
        }

        pref.setOnPreferenceClickListener(preference -> {
            BaseActivity.startActivity(BookmarkSettingsActivity.this, 2008, 2004, new HashMap<>());
            return true;
        });
    }
    /**
     * Hier wird der Switch für die Aktivierung des Abgleiches konfiguriert.
     */
    private void initSwitch(final CheckBoxPreference mSwitch) {

        if(mSwitch == null) {
            getLogger().info("mSwitch ist null");
            return;
        }

        // Passing null only refreshes the shown time of the last sync and stores nothing.
        mSwitch.setWidgetLayoutResource(R.layout.preference_switch_layout);
        setTime(null);

        // User is not login. The user should login first.
        if (!new BookmarkSyncer().isLoggedIn()) {
            // While logged out, the switch is disabled, the status shows off, and the toast
            // appears every time the screen opens.
            mSwitch.setEnabled(false);
            setStatus(false);
            SystemInterface.showToast(mSwitch.getContext(), "Bevor Sie das Feature benutzen können, " +
                    "müssen Sie sich mit Ihrem Benutzeraccount einloggen.", Toast.LENGTH_LONG);
        }

        // User is login. User can toggle the switch.
        else {
            // When user changes the checkbox.
            mSwitch.setEnabled(true);
            // The switch and the status text both start from the stored user permission.
            final boolean isSync = isSync();
            mSwitch.setChecked(isSync);
            setStatus(isSync);
            // A change listener runs before the checkbox takes the new state, so newValue is used
            // rather than isChecked(). Returning true lets the change apply.
            mSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean changedValue = (boolean) newValue;
                setSync(changedValue);
                setStatus(changedValue);
                if (changedValue) {
                    // The time is stored when sync is switched on, before the sync starts, so the
                    // display shows the moment it was enabled.
                    setTime(Calendar.getInstance().getTimeInMillis());
                    new BookmarkSyncer().startUniqueSync(getApplicationContext());
                }
                return true;
            });
        }
    }

    /**
     * Speichert ggf. den Zeitpunkt der Synchronisation und zeigt den Zeitpunkt der letzten Synchronisation an.
     * @param timeStanp Zeitpunkt in Millisekunden oder null.
     */
    private void setTime(Long timeStanp) {
        // Used without a null check, so settings_bookmark must contain this preference.
        Preference time = findPreference("settings_bookmark_sync_last_time");
        // A null timestamp stores nothing, but the summary is always refreshed from the stored
        // time.
        if(timeStanp!=null)new BookmarkSyncer().setSyncTime(timeStanp);

        time.setSummary(getResources().getString(R.string.bookmark_settings_last_sync) + " " + (new BookmarkSyncer().getUserReadableTime()));
        getUiHelper().setColorOnPreferenceSummary(time, getUiHelper().getColor(this, R.color.settings_bookmark_time_summary_text_color));
    }

    /**
     * Setzt den Status. Ist der Switch on oder off.
     * @param status on oder off.
     */
    private void setStatus(final boolean status){
        // Used without a null check. The status preference must exist in settings_bookmark.
        Preference statusPreference = this.findPreference("settings_bookmark_sync_status");
        if(status){
            statusPreference.setSummary(R.string.bookmark_settings_status_on);
        }else{
            statusPreference.setSummary(R.string.bookmark_settings_status_off);
        }
        getUiHelper().setColorOnPreferenceSummary(statusPreference, getUiHelper().getColor(this, R.color.settings_bookmark_status_summary_text_color));
    }

    /**
     * Hier wird das gespeicherte Synchronisationsrecht ausgelesen und zurückgegeben.
     */
    private boolean isSync(){
        return new BookmarkSyncer().isAllowedByUser();
    }

    /**
     * Setzt die Sync-Erlaubnis des Nutzers.
     */
    private void setSync(final boolean newUserAllowance){
        new BookmarkSyncer().setUserAllowance(newUserAllowance);
    }

    @Override
    public void goBack() {
        finish();
    }
}
