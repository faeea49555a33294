/*
 * Turns a push-service response map into preference entries on a settings screen. build reads the
 * services and subscriptions lists, orders the services by their sort value, and adds one switch
 * per service whose initial state comes from the subscriptions. Tree entries are then added as
 * plain rows that open a further screen for that tree. Switch changes go to the shared presenter
 * as "pushService" requests with the service id, and tree clicks start a new activity carrying the
 * tree id and label. Each step logs and swallows its exceptions, so a bad response yields a
 * partial or empty screen rather than a crash.
 */
package de.pelsavia.framework.module.push.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.module.push.presenter.IPushServicePresenter;
import de.pelsavia.framework.module.push.pushedarticle.PushNotificationSetupTask;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ServiceEntryMaker extends BasicClass {

    /**
     * Handed to every service switch listener, so this one instance receives all enable and
     * disable requests from the entries built here.
     */
    final private IPushServicePresenter presenter;

    public ServiceEntryMaker(IPushServicePresenter presenter) {
        this.presenter = presenter;

    }

    /**
     * Does nothing without a screen or data. category may be null, in which case entries go
     * straight onto rootPreferenceScreen. Services are added before trees, so tree rows follow all
     * service switches in the same container.
     */
    public void build(final PreferenceScreen rootPreferenceScreen,
                      final Map<String, Object> data,
                      PreferenceCategory category) {
        if (rootPreferenceScreen == null || data == null) {
            return;
        }

        try {
            Json.ArrayMap<String, Object> subscriptions = (Json.ArrayMap<String, Object>)
                    UtilsMap.getObject("data", "services", data);

            // Returning here adds nothing at all, not even the tree rows.
            if (subscriptions == null) {
                getLogger().error("Konnte keinen Push-Service-Liste erstellen");
                return;
            }

            List<PushService> services = getValues(subscriptions, false);
            // Maps each subscription id to its objectId; getInitState matches service ids against
            // those objectIds.
            Map<Integer, Integer> subscriptionsMap = getSubscriptionsMap(data, services);
            integrateIntoLayout(services, rootPreferenceScreen, category, subscriptionsMap);

            /* INTEGRATE TREE ELEMENT */
            Json.ArrayMap<String, Object> trees = (Json.ArrayMap<String, Object>)
                    UtilsMap.getObject("data", "trees", data);
            List<PushService> treeServices = getValues(trees, true);
            // Tree rows carry no checked state, so no subscription map is passed.
            integrateIntoLayout(treeServices, rootPreferenceScreen, category, null);
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Creates one preference per element in list order: a PushServiceTree becomes a clickable row,
     * any other PushService a switch-styled checkbox. An exception on one element ends the loop,
     * so later elements are not added, and is only logged.
     */
    private void integrateIntoLayout(List<PushService> objects, final PreferenceScreen rootPreferenceScreen,
                                     PreferenceCategory category, final Map<Integer, Integer> subscribedIds) {
        if (objects == null || objects.isEmpty()) {
            return;
        }

        final UiHelperClass uiHelper = new UiHelperClass();
        try {
            Stream.of(objects).forEach(service -> {
                if (service instanceof PushServiceTree) {
                    PushServiceTree tree = (PushServiceTree) service;
                    Preference preference = new Preference(rootPreferenceScreen.getContext());
                    preference.setTitle(tree.getLabel());
                    preference.setOnPreferenceClickListener(new ServiceOnCheckListener(tree));
                    addPreference(preference, category, rootPreferenceScreen);
                } else {
                    CheckBoxPreference checkBoxPreference = new CheckBoxPreference(rootPreferenceScreen.getContext());
                    checkBoxPreference.setWidgetLayoutResource(R.layout.preference_switch_layout);
                    checkBoxPreference.setTitle(service.getName());
                    checkBoxPreference.setSummary(service.getDescription());
                    uiHelper.setColorOnPreferenceSummary(checkBoxPreference, uiHelper.getColor(
                            rootPreferenceScreen.getContext(),
                            R.color.settings_auto_download_summary_text_color));

                    // Checked only when the service id appears among the subscription objectIds;
                    // with a null map every switch starts unchecked.
                    boolean isChecked = getInitState(service.getId(), subscribedIds);
                    checkBoxPreference.setChecked(isChecked);
                    checkBoxPreference.setOnPreferenceChangeListener(new ServiceCheckBoxOnChangeListener(service.getId(), presenter));
                    addPreference(checkBoxPreference, category, rootPreferenceScreen);
                }
            });
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Puts p into category when one is given, otherwise directly onto the screen.
     */
    private void addPreference(Preference p, PreferenceCategory category, PreferenceScreen screen) {
        if (category == null) {
            screen.addPreference(p);
        } else {
            category.addPreference(p);
        }
    }

    /**
     * Searches the map's values, not its keys. For a subscription with id 7 and objectId "42" the
     * map holds 7→42, so a service with id 42 starts checked while one with id 7 does not.
     */
    private boolean getInitState(int key, Map<Integer, Integer> subscribedIds) {
        if (subscribedIds == null) {
            return false;
        }

        List<Integer> values = UtilsMap.getMapValuesAsList(subscribedIds);
        return values.contains(key);
    }

    /**
     * Builds PushService or PushServiceTree objects and keys them by the parsed sort string in a
     * TreeMap with reversed ordering, so the result runs from highest sort to lowest: sorts "3",
     * "10", "1" give 10, 3, 1. Two entries with the same sort keep only the later one. An entry
     * whose value isn't an ObjectMap or whose sort doesn't parse is logged and skipped while the
     * rest still load.
     */
    private List<PushService> getValues(Json.ArrayMap<String, Object> objects, boolean isTree) {
        Iterator<?> iterator = objects.entrySet().iterator();
        final TreeMap<Integer, PushService> subscriptionsMap = new TreeMap<>(Collections.reverseOrder());
        while (iterator.hasNext()) {
            try {
                Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                Json.ObjectMap<String, Object> subscription = (Json.ObjectMap<String, Object>) entry.getValue();
                if (isTree) {
                    PushServiceTree tree = new PushServiceTree();
                    tree.setId(UtilsMap.getInt("data", "id", subscription));
                    tree.setLabel(UtilsMap.getString("data", "label", subscription));
                    tree.setSort(UtilsMap.getString("data", "sort", subscription));
                    subscriptionsMap.put(Integer.parseInt(tree.getSort()), tree);
                } else {
                    PushService service = new PushService();
                    service.setId(UtilsMap.getInt("data", "id", subscription));
                    service.setName(UtilsMap.getString("data", "name", subscription));
                    service.setDescription(UtilsMap.getString("data", "description", subscription));
                    service.setSort(UtilsMap.getString("data", "sort", subscription));
                    subscriptionsMap.put(Integer.parseInt(service.getSort()), service);
                }
            } catch (Exception e) {
                getLogger().error(e);
            }
        }

        return UtilsMap.getMapValuesAsList(subscriptionsMap);
    }

    /**
     * Collects the subscriptions section into a map from subscription id to the integer of its
     * objectId, skipping values that are not ObjectMaps. A repeated id keeps the last objectId. An
     * objectId that doesn't parse stops the loop and is logged, and the map built so far is
     * returned, so later subscriptions show as unchecked.
     */
    private Map<Integer, Integer> getSubscriptionsMap(Map<String, Object> resultMap,
                                                      final List<PushService> serviceData) {
        final Map<Integer, Integer> subscribedData = new HashMap<>();
        Json.ArrayMap<String, Object> data = (Json.ArrayMap<String, Object>)
                UtilsMap.getObject("data", "subscriptions", resultMap);
        try {
            Stream.of(data).forEach(subscription -> {
                        if (subscription.getValue() instanceof Json.ObjectMap) {
                            Json.ObjectMap<String, Object> subscriptionData = (Json.ObjectMap<String, Object>) subscription.getValue();
                            int id = UtilsMap.getInt("data", "id", subscriptionData);
                            String objectId = UtilsMap.getString("data", "objectId", subscriptionData);
                            subscribedData.put(id, Integer.parseInt(objectId));
                        }
                    }
            );
        } catch (Exception e) {
            getLogger().error(e);
        }

        return subscribedData;
    }


    /**
     * Click handler for tree rows: starts an activity with the tree's id and label as strings
     * under treeId and label, the names PushServiceSubActivity reads from its intent. The
     * preference's context is cast to Activity, so the row must sit in an activity-hosted screen
     * or the click throws ClassCastException. Returning true marks the click handled.
     */
    private static class ServiceOnCheckListener implements Preference.OnPreferenceClickListener {
        private PushServiceTree tree;

        public ServiceOnCheckListener(PushServiceTree tree) {
            this.tree = tree;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context context = preference.getContext();
            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("treeId", String.valueOf(tree.getId()));
            stringMap.put("label", tree.getLabel());

            BaseActivity.startActivity(context, ResultCode.getInstance().getResultCode((Activity) context),
                    2016, stringMap);
            return true;
        }
    }

    /**
     * Change handler for service switches. newValue is the Boolean a CheckBoxPreference reports;
     * it goes to the presenter as a "pushService" request with this entry's id, a setup task on
     * the application context and a new FirebaseHelper. Returning true lets the checkbox take the
     * new state at once, whatever the request's outcome.
     */
    private static class ServiceCheckBoxOnChangeListener extends BasicClass implements Preference.OnPreferenceChangeListener {
        private int id;
        private IPushServicePresenter presenter;

        ServiceCheckBoxOnChangeListener(int id, IPushServicePresenter presenter) {
            this.id = id;
            this.presenter = presenter;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Boolean subscribe = (Boolean) newValue;
            PushNotificationSetupTask task = new PushNotificationSetupTask(preference.getContext().getApplicationContext(), null);
            presenter.enablePushService(subscribe, "pushService", String.valueOf(id), task, new FirebaseHelper());
            return true;
        }
    }
}
