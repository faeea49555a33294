/*
 * Builds the main settings screen: the settings_main XML is loaded first, then up to two
 * categories are appended to the preference screen, each only when FcmsProperties flags or push
 * availability call for it. init creates a category and runs the builders that add rows to it only
 * when that creation returned true, so commonWraper and kioskAndEpaperWrapper must be set before
 * those builders touch them. A row's click listener opens another screen through
 * BaseActivity.startActivity with integer codes, shows the offline notice, builds a feedback mail
 * or stores the interactive-layer toggle in SharedPrefsController.
 */
package de.pelsavia.framework.module.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.acitivity.BasePreferenceActivity;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.module.push.utils.PushServicesHelper;
import de.pelsavia.framework.module.settings.util.MailFeedback;
import de.pelsavia.framework.module.tracking.szm.SzmDataPrivacyDialog;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ui.OfflineUserFeedback;
import de.pelsavia.framework.utility.web.UserAgent;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Einstellungen des Benutzers
 */

public class MainSettingsActivity extends BasePreferenceActivity {

    private boolean stateReminder = false;

    /**
     * Set in initCommonWrapper and left null when that method returns false; the common-group
     * builders add to it without a null check, which is why init calls them only after a true
     * result.
     */
    private PreferenceCategory commonWraper = null;
    /**
     * Same pattern for the kiosk and ePaper group, set in initKioskAndEpaperWrapper.
     */
    private PreferenceCategory kioskAndEpaperWrapper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before init, so the two categories appended there come after the XML entries on
        // the screen.
        addPreferencesFromResource(R.xml.settings_main);
        init();
    }


    private void init() {
        // The common group exists when push services are enabled or the "feedback" flag is on, so
        // the tracking entry also appears only when one of those two holds, whatever its own
        // property says.
        if (initCommonWrapper()) {
            initPushServices();
            initFeedback();
            initIvwTracking();
            initGoogleAnalyticsTracking();
            initPrivacyPolicy();
        }

        // The kiosk group is created only when "autodownload" or "ereader.layers" is on, so the
        // bookmark, space, brochure and help entries stay hidden when both are off, even if their
        // own flags are set.
        if (initKioskAndEpaperWrapper()) {
            initAutoDownload();
            initSpaceSettings();
            initInteractiveLayer();
            initBookmark();
            initBrochures();
            initHelp();
        }
    }


    private void initPrivacyPolicy() {
        String url = "";
        if (!TextUtils.isEmpty(url)) {
            Preference privacyPolicy = new Preference(this);
            String title = getString(R.string.privacy_policy);
            privacyPolicy.setTitle(title);
            commonWraper.addPreference(privacyPolicy);

            privacyPolicy.setOnPreferenceClickListener(clicked -> {
                Map<String, String> data = new HashMap<>();
                data.put("url", url);
                data.put("title", title);
                BaseActivity.startActivity(getApplicationContext(), 2001, 2020, data);

                return true;
            });

        }
    }

    private void initGoogleAnalyticsTracking() {
        boolean showTracking = FcmsProperties.getInstance().getBool("navigation.showTrackingInSettings");
        if (showTracking) {
            // The label serves both as the row title and as the "title" value handed to the opened
            // screen.
            String label = FcmsProperties.getInstance().getString("navigation.trackingLabel");

            Preference googleAnalyticsTracking = new Preference(this);
            googleAnalyticsTracking.setTitle(label);
            commonWraper.addPreference(googleAnalyticsTracking);

            googleAnalyticsTracking.setOnPreferenceClickListener(clicked -> {
                Map<String, String> data = new HashMap<>();
                // Read inside the listener, so the URL is taken from the properties at click time,
                // not when the screen was built.
                String url = FcmsProperties.getInstance().getString("navigation.trackingUrl");
                data.put("url", url);
                data.put("title", label);
                // The map keys "url" and "title" are the same extra names that WebViewActivity
                // reads in initData.
                BaseActivity.startActivity(getApplicationContext(), 2001, 2020, data);

                return true;
            });
        }
    }

    /**
     * Lesezeichen-Auswahl
     */
    private void initBookmark() {
        if (!FcmsProperties.getInstance().getBool("bookmark")) {
            getLogger().debug("Kein Lesezeichen-Eintrag gewollt");
            return;
        }
        Preference bookmark = new Preference(this);
        bookmark.setTitle(getResources().getString(R.string.bookmark_settings_entry));
        kioskAndEpaperWrapper.addPreference(bookmark);
        bookmark.setOnPreferenceClickListener(clicked -> {
            // Unlike most rows, the first code comes from ResultCode for this activity instead of
            // the fixed 2001; the brochure entry does the same.
            BaseActivity.startActivity(MainSettingsActivity.this, ResultCode.getInstance().getResultCode(this), 2008, null);
            return true;
        });
    }

    /**
     * Zeigt den Datenschutz-Dialog der Reichweitenmessung an.
     */
    private boolean onIvwTrackingClicked(Preference preference) {
        new SzmDataPrivacyDialog().show(MainSettingsActivity.this);

        return true;
    }

    /**
     * Anzeigen des Brochure-Eintrages in den Settings
     */
    private void initBrochures() {
        if (!FcmsProperties.getInstance().getBool("epaperAdvertisement")) {
            getLogger().debug("Kein Prospekte-Eintrag gewollt");
            return;
        }

        Preference brochure = new Preference(this);
        brochure.setTitle(getResources().getString(R.string.settings_brochure_title));
        brochure.setKey("downloadSettings_brochure");
        brochure.setOnPreferenceClickListener(clicked -> {
            BaseActivity.startActivity(MainSettingsActivity.this, ResultCode.getInstance().getResultCode(this), 2007, null);
            return true;
        });
        kioskAndEpaperWrapper.addPreference(brochure);
    }

    /**
     * Einschalten der Anzeige des InteractiveLayers
     */
    private void initInteractiveLayer() {
        if (!FcmsProperties.getInstance().getBool("ereader.layers")) {
            getLogger().debug("Kein InteractiveLayer-Eintrag gewollt");
            return;
        }

        CheckBoxPreference interactiveLayer = new CheckBoxPreference(this);
        // No key is set on this checkbox, so the framework does not persist it; its shown state
        // comes from this default, and the listener below saves the value by hand.
        interactiveLayer.setDefaultValue(InteractiveLayerManager.isLayerOn(this));
        interactiveLayer.setTitle(getResources().getString(R.string.settings_kiosk_ePaper_interactive_Layer_title));
        interactiveLayer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when the click listener runs, so isChecked
                // holds the new state, stored as the string "true" or "false".
                SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER, String.valueOf(interactiveLayer.isChecked()));
                return true;
            }
        });

        kioskAndEpaperWrapper.addPreference(interactiveLayer);
    }

    /**
     * Anzeigen des Help-Eintrages in den Settings
     */
    private void initHelp() {
        if (!FcmsProperties.getInstance().getBool("help")) {
            getLogger().debug("Kein Hilfe-Eintrag gewollt");
            return;
        }

        Preference help = new Preference(this);
        help.setTitle(getResources().getString(R.string.settings_kiosk_ePaper_help_title));
        help.setKey("kiosk_epaper_help");
        kioskAndEpaperWrapper.addPreference(help);
        help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // While offline the user gets the offline notice and no screen is started; both
                // branches return true to mark the click as handled.
                if (!GlobalState.getInstance().isOnline()) {
                    OfflineUserFeedback.show(MainSettingsActivity.this);
                    return true;
                }

                BaseActivity.startActivity(MainSettingsActivity.this, 2001, 2006, null);
                return true;
            }
        });
    }

    /**
     * Anzeigen des SpaceSettings-Eintrages in den Settings
     */
    private void initSpaceSettings() {
        // Unlike the other flag reads here, this one passes true as a second argument, and no
        // debug line is logged when the entry is skipped.
        if (!FcmsProperties.getInstance().getBool("ereader.spaceSettings", true)) {
            return;
        }

        Preference space = new Preference(this);
        space.setTitle(getResources().getString(R.string.settings_kiosk_ePaper_space_title));
        space.setKey("kiosk_epaper_issues");
        kioskAndEpaperWrapper.addPreference(space);
        space.setOnPreferenceClickListener(clicked -> {
            BaseActivity.startActivity(MainSettingsActivity.this, 2001, 2019, null);
            return true;
        });
    }

    /**
     * Anzeigen des Auto-Download-Eintrages in den Settings
     */
    private void initAutoDownload() {
        // This flag is also one of the two that gate the kiosk group, so when it is off this row
        // is skipped even if the group exists because of "ereader.layers".
        if (!FcmsProperties.getInstance().getBool("autodownload")) {
            getLogger().debug("Kein AutoDL-Eintrag gewollt");
            return;
        }

        Preference autoDownload = new Preference(this);
        autoDownload.setTitle(getResources().getString(R.string.settings_kiosk_ePaper_aut_down_title));
        autoDownload.setKey("kiosk_epaper_download");
        kioskAndEpaperWrapper.addPreference(autoDownload);
        autoDownload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BaseActivity.startActivity(MainSettingsActivity.this, 2001, 2005, null);
                return true;
            }
        });
    }


    /**
     * Erzeugt den wrapper für allgemeine Einstellungen
     */
    private boolean initCommonWrapper() {
        // The group is skipped only when push services are disabled and the feedback flag is off;
        // with either one on, it is created, titled and appended to the screen.
        if (!new PushServicesHelper().arePushServicesEnabled() &&
                !FcmsProperties.getInstance().getBool("feedback")) {
            getLogger().debug("Kein CommonWrapper-Eintrag gewollt");
            return false;
        }

        commonWraper = new FcmsPreferenceCategory(this);
        commonWraper.setTitle(getResources().getString(R.string.settings_common_things_title));
        commonWraper.setKey("common_things_wrapper");
        getPreferenceScreen().addPreference(commonWraper);
        return true;
    }

    /**
     * Erzeugt den wrapper für Kiosk und eepaper
     */
    private boolean initKioskAndEpaperWrapper() {
        if (!FcmsProperties.getInstance().getBool("autodownload") && !FcmsProperties.getInstance().getBool("ereader.layers")) {
            getLogger().debug("Kein KioskAndEpaperWrapper-Eintrag gewollt");
            return false;
        }

        kioskAndEpaperWrapper = new FcmsPreferenceCategory(this);
        kioskAndEpaperWrapper.setTitle(getResources().getString(R.string.settings_kiosk_ePaper));
        kioskAndEpaperWrapper.setKey("kiosk_epaper_wrapper");
        getPreferenceScreen().addPreference(kioskAndEpaperWrapper);
        return true;
    }

    private void initPushServices() {
        // Checked again because the common group may exist only because of the feedback flag.
        if (!new PushServicesHelper().arePushServicesEnabled()) {
            getLogger().debug("Kein PushServices-Eintrag gewollt");
            return;
        }

        Preference pushService = new Preference(this);
        pushService.setTitle(getResources()
                .getString(R.string.settings_common_things_pushnotification_title));
        pushService.setKey("setting_common_things_pushnotification");
        pushService.setOnPreferenceClickListener(clicked -> {
            BaseActivity.startActivity(this, 2001, 2010, null);
            return true;
        });
        commonWraper.addPreference(pushService);
    }

    private void initFeedback() {
        // Checked again because the common group may exist only because push services are enabled.
        if (!FcmsProperties.getInstance().getBool("feedback")) {
            getLogger().debug("Kein Feedback-Eintrag gewollt");
            return;
        }

        Preference feedback = new Preference(this);
        feedback.setTitle(getResources()
                .getString(R.string.settings_common_things_feedback_title));
        feedback.setKey("setting_common_things_feedback");
        commonWraper.addPreference(feedback);
        feedback.setOnPreferenceClickListener(preference -> {
            // Each mail field is a localized label, a space, then the value, for example the build
            // label followed by the version name from BuildInfo; the registration id is the
            // Firebase token, the recipient is the feedback.mailingAddress property passed through
            // SettingsHelper, and create receives the clicked preference's context.
            new MailFeedback()
                    .setBuild(getResources().getString(R.string.settings_common_things_feedback_email_text_build)
                            + " " + new BuildInfo().getVersionName(MainSettingsActivity.this))
                    .setModel(getResources().getString(R.string.settings_common_things_feedback_email_text_device)
                            + " " + UserAgent.getInstance().getModelName())
                    .setOs(getResources().getString(R.string.settings_common_things_feedback_email_text_os)
                            + " " + Build.VERSION.RELEASE)
                    .setSeparator(getResources().getString(R.string.settings_common_things_feedback_email_text_separator))
                    .setInfo(getResources().getString(R.string.settings_common_things_feedback_email_text_info))
                    .setVersionCode(getResources().getString(R.string.settings_common_things_feedback_email_text_versionsCode)
                            + " " + new BuildInfo().getVersionCode(MainSettingsActivity.this))
                    .setRegistrationId(FirebaseHelper.getToken())
                    .setEmailAddress(new SettingsHelper().getMailingAddress(FcmsProperties.getInstance().getString("feedback.mailingAddress")))
                    .create(preference.getContext());

            return true;
        });
    }

    @Override
    public void goBack() {
        // Back navigation from the base class just closes this screen.
        finish();
    }

    private void initIvwTracking() {}

}
