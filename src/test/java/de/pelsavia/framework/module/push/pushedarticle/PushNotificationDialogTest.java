/*
 * Tests the push question at the main browser's start. question() takes the latest dialog and
 * checks that its negative button carries the OK text. OK at the first start subscribes push
 * services 1 and 3, and Cancel after an app update subscribes nothing. In both cases, opening the
 * browser again must not show a new dialog.
 */
package de.pelsavia.framework.module.push.pushedarticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.PushPhone;
import de.pelsavia.webapp.mdv.aaz.R;

public class PushNotificationDialogTest extends PushPhone {

    /* The push question on screen; its OK is the negative button. */
    private static AlertDialog question(Activity main) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.appstart_dialog_ok),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    @Test
    public void okAtTheFirstStartSubscribesTheStartServicesAndIsNotAskedAgain() throws Exception {
        // A stored token with push version 1 and no stored answer marks a first start.
        Activity main = launch(null, "PUSH_TOKEN", "token-dialog-ok", "PUSH_VERSION", "1");
        AlertDialog dialog = question(main);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        await(() -> subscribed("token-dialog-ok", "pushService").size() == 2);
        // The lists are compared as sets, so the order in which the two subscriptions arrive does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), new HashSet<>(subscribed("token-dialog-ok", "pushService")));
        open(new Intent(main, MainBrowserActivity.class));
        // assertSame shows that the latest dialog is still the answered one, so no new question
        // was shown.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterAnAppUpdateItAsksAgainAndCancelSubscribesNothing() throws Exception {
        // answered under an older version of the app
        Activity main = launch(null, "PUSH_TOKEN", "token-dialog-cancel", "PUSH_VERSION", "0", "HAS_PUSH_DIALOG__BEEN_SHOWN", "true");
        AlertDialog dialog = question(main);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        open(new Intent(main, MainBrowserActivity.class));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // The pause gives the background web calls time to run, and still nothing may be
        // subscribed.
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), subscribed("token-dialog-cancel", "pushService"));
    }
}
