/*
 * Static helpers for AppCompat alert dialogs: one builds a single-button dialog, and the other
 * tints a dialog's buttons with the theme's accent color.
 */
package de.pelsavia.framework.utility.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogHandler {

    /**
     * Erstellt einen Dialog mit Titel, Nachricht und einem Button; er wird nicht angezeigt.
     */
    public static AlertDialog getSimpleAlertDialog(Context context, String title, String message, String buttonLabel,
                                                   DialogInterface.OnClickListener listener) {
        // The caller must call show(); tapping the button invokes the given listener.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, listener)
                .create();
    }

    /**
     * Färbt die Buttons in der Akzentfarbe des Themes, sobald der Dialog angezeigt wird.
     */
    public static void setTextColorOnDialogButtons(final AlertDialog dialog) {
        // The buttons can only be fetched once the dialog is shown, hence the show listener. This
        // call replaces any OnShowListener set before.
        dialog.setOnShowListener(d -> {
            TypedValue value = new TypedValue();
            // If the theme has no colorAccent, the buttons keep their default color. resolveRefs
            // true yields the final color in value.data.
            if (!dialog.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)) {
                return;
            }
            int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int which : buttons) {
                Button button = dialog.getButton(which);
                // getButton returns null for buttons the dialog does not have, such as the
                // negative and neutral ones of a one-button dialog, and these are skipped.
                if (button != null) {
                    button.setTextColor(value.data);
                }
            }
        });
    }
}
