/*
 * Checks the main browser while offline: refresh taps show the offline dialog once per offline
 * period, together with a toast, and the dialog's positive button opens the library. Coming back
 * online gives a toast and arms the dialog again for the next offline period.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.framework.Phone;
import de.pelsavia.webapp.mdv.aaz.R;

public class OfflineDialogTest extends Phone {

    @Test
    public void dialogOncePerOfflinePeriodAndToastWhenBack() throws Exception {
        // the push question was answered at an earlier start
        MainBrowserActivity main = (MainBrowserActivity) launch(null, "HAS_PUSH_DIALOG__BEEN_SHOWN", "true");
        setOnline(false);
        tap(main.findViewById(R.id.toolbar_refresh));
        tap(main.findViewById(R.id.toolbar_refresh));
        // Two taps while offline still show only one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(main.getString(R.string.feedback_user_offline), ShadowToast.getTextOfLatestToast());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(base() + "bibliothek/", main.webView.getUrl());

        setOnline(true);
        tap(main.findViewById(R.id.toolbar_refresh));
        assertEquals(main.getString(R.string.internet_connection_reestablished), ShadowToast.getTextOfLatestToast());
        setOnline(false);
        tap(main.findViewById(R.id.toolbar_refresh));
        // A new offline period brings a second dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
