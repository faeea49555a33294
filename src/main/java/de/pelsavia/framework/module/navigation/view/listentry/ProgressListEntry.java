/*
 * Adds a progress value to a menu entry and draws it in the entry's progress bar. The value is
 * kept in the field, so a value set before the entry's view exists is drawn later, when the entry
 * evaluates its state.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.view.View;
import android.widget.ProgressBar;

import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Eintrag mit Fortschrittsbalken, z. B. für den Download des ganzen PDFs.
 */
public class ProgressListEntry extends BaseListEntry {

    /**
     * The last reported percent, starting at 0; it is passed to the ProgressBar as it is.
     */
    private int progress = 0;

    public ProgressListEntry(IPresenter presenter) {
        super(presenter);
    }

    /**
     * Fortschritt in Prozent; aus jedem Thread.
     */
    public void setProgress(int percent) {
        // Stored first, so the value is kept even when no view exists yet.
        this.progress = percent;
        View root = getRoot();
        if (root != null) {
            // Drawing is posted to the view, so callers on a download thread do not touch the UI
            // directly.
            root.post(this::showProgress);
        }
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void doOnEvalState() {
        super.doOnEvalState();
        // Runs after the base evaluation, so the bar matches the stored value whenever the entry
        // is redrawn.
        showProgress();
    }

    private void showProgress() {
        ((ProgressBar) getRoot().findViewById(R.id.list_entry_progress)).setProgress(progress);
    }
}
