/*
 * Shows the services of one tree, opened from a tree row with treeId and label extras: the label
 * becomes the title and treeId goes to fetchData with the Firebase token. ServiceEntryMaker puts
 * its entries straight onto root with no category, and the customer-topic callback adds nothing,
 * so this screen holds only service switches and any nested tree rows.
 */
package de.pelsavia.framework.module.push.view;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import de.pelsavia.framework.core.acitivity.BasePreferenceActivity;
import de.pelsavia.framework.module.push.presenter.IPushServicePresenter;
import de.pelsavia.framework.module.push.presenter.PushServicePresenterImpl;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.module.push.utils.ServiceEntryMaker;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

public class PushServiceSubActivity extends BasePreferenceActivity implements IPushServiceView {
    private PreferenceScreen root;
    private IPushServicePresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntentTitle());
        addPreferencesFromResource(R.xml.settings_pushservices);
        root = (PreferenceScreen) this.findPreference("root_wrapper");

        presenter = new PushServicePresenterImpl(this);

        showProgressDialog();
        presenter.fetchData(getTreeId(), FirebaseHelper.getToken());
    }

    /**
     * Null when the intent lacks the extra; the value reaches fetchData unchanged.
     */
    private String getTreeId() {
        return getIntent().getStringExtra("treeId");
    }


    private String getIntentTitle() {
        return getIntent().getStringExtra("label");
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void createServiceEntry(Map<String, Object> data) {
        doOnUiThread(() -> new ServiceEntryMaker(presenter).build(root, data, null));
    }

    @Override
    public void createCustomerTopicEntry(boolean state) {

    }
}
