/*
 * Hosts the main push settings screen, inflated from settings_pushservices with root_wrapper as
 * the container for every added entry. onCreate builds the presenter around this view and starts
 * fetchData with no tree id and the current Firebase token behind a progress dialog. The view
 * callbacks then add a customer-topic section, whose switch is enabled only for logged-in users,
 * and a section of service switches built by ServiceEntryMaker. notify later refreshes the
 * switch's enabled state and the login row's summary when the login state changes.
 */
package de.pelsavia.framework.module.push.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.pelsavia.framework.core.acitivity.BasePreferenceActivity;
import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.module.push.presenter.IPushServicePresenter;
import de.pelsavia.framework.module.push.presenter.PushServicePresenterImpl;
import de.pelsavia.framework.module.push.pushedarticle.PushNotificationSetupTask;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.module.push.utils.ServiceEntryMaker;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

public class PushServiceActivity extends BasePreferenceActivity implements IPushServiceView {
    /**
     * These keys let notify find the login row and the switch again through findPreference after
     * they are built.
     */
    private static final String KEY_LOG_PREF_CUSTOMER_TOPICS = "pushservices_setting_logpref_customertopics";
    private static final String KEY_SWITCH_PREF_CUSTOMER_TOPICS = "pushservices_setting_switch_customertopics";
    private PreferenceScreen root = null;
    /**
     * Created in onCreate, so it posts to the main thread's looper; createServiceEntry and notify
     * use it to change the preference tree there.
     */
    private Handler handler = null;
    private IPushServicePresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_pushservices);
        root = (PreferenceScreen) this.findPreference("root_wrapper");
        handler = new Handler();
        presenter = new PushServicePresenterImpl(this);
        init();
    }

    /**
     * Passes no tree id, where PushServiceSubActivity passes the treeId from its intent.
     */
    private void init() {
        showProgressDialog();
        presenter.fetchData(null, FirebaseHelper.getToken());
    }

    @Override
    public void createCustomerTopicEntry(boolean customerTopicState) {
        PreferenceCategory mCustomerCategory = new PreferenceCategory(this);
        mCustomerCategory.setTitle(getResources().getString(R.string.customer_topics_settings_title));
        CheckBoxPreference switchPref = createCustomerTopicsToggle(this, KEY_SWITCH_PREF_CUSTOMER_TOPICS);
        Preference loginPreference = createCustomerTopicsLogin(this, KEY_LOG_PREF_CUSTOMER_TOPICS);

        Preference infoText = new Preference(this);
        infoText.setSummary(getResources().getString(R.string.customer_topics_settings_summary));
        getUiHelper().setColorOnPreferenceSummary(infoText, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));

        root.addPreference(mCustomerCategory);
        mCustomerCategory.addPreference(infoText);
        mCustomerCategory.addPreference(switchPref);
        switchPref.setChecked(customerTopicState);
        switchPref.setOnPreferenceChangeListener(new CustomerTopicsSwitchListener(presenter));

        mCustomerCategory.addPreference(loginPreference);
    }

    @Override
    public void createServiceEntry(Map<String, Object> data) {
        handler.post(() -> {
            PreferenceCategory mServicesCategory = new PreferenceCategory(this);
            mServicesCategory.setTitle(getResources().getString(R.string.customer_topics_settings_more_title));
            root.addPreference(mServicesCategory);

            Preference infoText = new Preference(this);
            infoText.setSummary(getResources().getString(R.string.pushservices_settings_summary));
            getUiHelper().setColorOnPreferenceSummary(infoText, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));
            mServicesCategory.addPreference(infoText);

            new ServiceEntryMaker(presenter).build(root, data, mServicesCategory);
        });
    }

    /**
     * The summary reflects the login state at build time; a click opens the login layer through
     * the inherited loginLayerHandler, and the click result is whatever loadContent returns.
     */
    private Preference createCustomerTopicsLogin(Context context, String key) {
        Preference preference = new Preference(context);
        preference.setKey(key);
        preference.setTitle(context.getResources().getString(R.string.customer_topics_settings_login_title));
        preference.setSummary(getCustomerTopicDescription(this, isUserLogged()));
        getUiHelper().setColorOnPreferenceSummary(preference, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));
        preference.setOnPreferenceClickListener(clicked -> loginLayerHandler.loadContent("view", "loginlayer"));

        return preference;
    }

    /**
     * Disabled for logged-out users, so the customer-topic subscription can only be toggled after
     * login.
     */
    private CheckBoxPreference createCustomerTopicsToggle(Context context, String key) {
        CheckBoxPreference preference = new CheckBoxPreference(context);
        preference.setWidgetLayoutResource(R.layout.preference_switch_layout);
        preference.setKey(key);
        preference.setTitle(R.string.customer_topics_settings_switch_title);
        preference.setSummary(context.getResources().getString(R.string.customer_topics_settings_switch_subtitle));
        getUiHelper().setColorOnPreferenceSummary(preference, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));
        setState(preference, isUserLogged());
        return preference;
    }

    private void setState(Preference preference, boolean isLogged) {
        preference.setEnabled(isLogged);
    }

    private boolean isUserLogged() {
        return GlobalState.getInstance().isLogged();
    }

    private String getCustomerTopicDescription(Context context, boolean isUserLogged) {
        Resources resources = context.getResources();
        return isUserLogged ? resources.getString(R.string.customer_topics_settings_user_login_state) : resources
                .getString(R.string.customer_topics_settings_user_logout_state);
    }

    @Override
    public void goBack() {
        if (this.loginLayerHandler.toggleLogin()) {
            return;
        }

        finish();
    }

    @Override
    public void notify(Object... objects) {
        if (objects == null || objects.length == 0) {
            return;
        }

        try {
            handler.post(() -> {
                boolean isLogged = (Boolean) objects[0];
                setState(findPreference(KEY_SWITCH_PREF_CUSTOMER_TOPICS), isLogged);
                Preference loginPreference = findPreference(KEY_LOG_PREF_CUSTOMER_TOPICS);
                loginPreference.setSummary(getCustomerTopicDescription(this, isLogged));
            });
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Forwards the customer-topic switch to the presenter as a "customerTopic" request with no id.
     * Any failure, including a non-Boolean value, is logged, and true is still returned so the
     * switch keeps the user's choice.
     */
    private static class CustomerTopicsSwitchListener implements Preference.OnPreferenceChangeListener {
        private final IPushServicePresenter presenter;

        private CustomerTopicsSwitchListener(IPushServicePresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                boolean activationState = (Boolean) newValue;
                PushNotificationSetupTask task = new PushNotificationSetupTask(preference.getContext().getApplicationContext(), null);
                presenter.enablePushService(activationState, "customerTopic", null, task, new FirebaseHelper());
            } catch (Exception e) {
                Logger.getLogger(CustomerTopicsSwitchListener.class).error(e);
            }

            return true;
        }
    }
}
