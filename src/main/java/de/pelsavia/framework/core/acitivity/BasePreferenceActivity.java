/*
 * Base for settings screens built on the platform PreferenceActivity, with the same back handling
 * and progress dialog as BaseActivity but without view binding or purchase data. onCreate builds
 * the login layer with this screen as both context and callback, so the layer's feedback lands in
 * notify, which a subclass overrides to act on it. The back key and the up arrow both end in
 * goBack, so overriding goBack alone changes both paths.
 */
package de.pelsavia.framework.core.acitivity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.session.LoginLayerHandler;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ui.UiHelperClass;

/**
 * Basis der Einstellungs-Screens (PreferenceActivity) mit Login-Layer und den gemeinsamen Helfern.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity implements ICallback {

    protected LoginLayerHandler loginLayerHandler;
    private final ProgressDialogHolder progressDialog = new ProgressDialogHolder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginLayerHandler = new LoginLayerHandler(this, this);
        // Whether there is an action bar depends on the window theme, so the up arrow is enabled
        // only when one exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // This closes the dialog before the window goes away; called on the UI thread,
        // runOnUiThread runs the dismiss at once.
        hideProgressDialog();
        super.onDestroy();
    }

    public void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Aus jedem Thread. */
    public void showProgressDialog() {
        progressDialog.show();
    }

    /** Aus jedem Thread. */
    public void hideProgressDialog() {
        progressDialog.hide();
    }

    public void doOnUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Rückmeldungen (z. B. der Login-Zustand vom Login-Layer); ohne Bedeutung, bis eine Unterklasse
     * sie auswertet.
     */
    @Override
    public void notify(Object... data) {
        getLogger().debug("notify ohne Empfänger");
    }

    protected Logger getLogger() {
        return Logger.getLogger(this);
    }

    public UiHelperClass getUiHelper() {
        return new UiHelperClass();
    }
}
