/*
 * Keeps one progress dialog per screen; show and hide post to the UI thread, so any thread may
 * call them. The dialog is created on the first show and reused after that, and it cannot be
 * cancelled, so only hide closes it.
 */
package de.pelsavia.framework.core.acitivity;

import android.app.Activity;
import android.app.ProgressDialog;

import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Der Warte-Dialog eines Screens; zeigen und schließen geht aus jedem Thread.
 */
class ProgressDialogHolder {

    private final Activity activity;
    private ProgressDialog dialog;

    ProgressDialogHolder(Activity activity) {
        this.activity = activity;
    }

    void show() {
        activity.runOnUiThread(() -> {
            // No dialog is opened for a screen that is already finishing.
            if (activity.isFinishing()) {
                return;
            }
            if (dialog == null) {
                dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.progress_dialog_message));
                dialog.setCancelable(false);
            }
            dialog.show();
        });
    }

    void hide() {
        activity.runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }
}
