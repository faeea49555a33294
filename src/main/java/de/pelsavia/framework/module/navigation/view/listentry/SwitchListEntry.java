/*
 * Adds an on/off state to a menu entry and mirrors it in the entry's switch widget. A tap flips
 * the state, shows it, and only then runs the base click. setChecked lets the presenter set the
 * state from stored settings without running any action.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.widget.CompoundButton;

import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Eintrag mit Schalter: ein Tipp schaltet um und löst dann die Aktion aus, die isChecked lesen kann.
 */
public class SwitchListEntry extends BaseListEntry {

    /**
     * Starts unchecked until setChecked or a tap changes it.
     */
    private boolean checked = false;

    public SwitchListEntry(IPresenter presenter) {
        super(presenter);
    }

    @Override
    public void onClick() {
        // The state flips before super.onClick, so the action that follows reads the new value.
        checked = !checked;
        showChecked();
        super.onClick();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Before the view exists the value is only stored; doOnEvalState draws it later.
        if (getRoot() != null) {
            showChecked();
        }
    }

    @Override
    protected void doOnEvalState() {
        super.doOnEvalState();
        showChecked();
    }

    private void showChecked() {
        ((CompoundButton) getRoot().findViewById(R.id.list_entry_switch)).setChecked(checked);
    }
}
