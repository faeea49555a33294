/*
 * Shows a dialog whose message depends on whether SZM tracking is currently on. The positive
 * button enables tracking and the negative button disables it, both through IOLTracker's stored
 * opt-out flag.
 */
package de.pelsavia.framework.module.tracking.szm;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Datenschutz-Hinweis zur SZM-Messung: der Nutzer lässt sie an oder schaltet sie ab.
 */
public class SzmDataPrivacyDialog {

    public void show(Activity activity) {
        IOLTracker tracker = IOLTracker.getInstance();
        AlertDialog dialog = new UiHelperClass().getAlertDialogBuilder(activity, R.style.Theme_MaterialDialog)
                .setTitle(R.string.szm_privacy_title)
                .setMessage(tracker.isEnabled() ? R.string.szm_privacy_message_on : R.string.szm_privacy_message_off)
                .setPositiveButton(R.string.szm_privacy_allow, (d, which) -> tracker.setEnabled(true))
                .setNegativeButton(R.string.szm_privacy_deny, (d, which) -> tracker.setEnabled(false))
                .create();
        // The button text colour is set on the created dialog before it is shown. Dismissing the
        // dialog without pressing a button leaves the setting as it was.
        AlertDialogHandler.setTextColorOnDialogButtons(dialog);
        dialog.show();
    }
}
