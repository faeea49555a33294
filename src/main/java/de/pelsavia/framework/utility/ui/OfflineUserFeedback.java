/*
 * Shows the offline message from the string resources as a long toast through SystemInterface,
 * with the context supplying both the text and the toast.
 */
package de.pelsavia.framework.utility.ui;

import android.content.Context;
import android.widget.Toast;

import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Sagt dem Nutzer, dass die App offline ist.
 */
public class OfflineUserFeedback {

    public static void show(Context context) {
        SystemInterface.showToast(context, context.getString(R.string.feedback_user_offline), Toast.LENGTH_LONG);
    }
}
