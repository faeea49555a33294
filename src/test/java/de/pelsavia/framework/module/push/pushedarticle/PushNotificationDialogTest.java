package de.pelsavia.framework.module.push.pushedarticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.pelsavia.framework.module.push.PushPhone;
import de.pelsavia.framework.utility.SharedPrefsController;

public class PushNotificationDialogTest extends PushPhone {

    /* The start screen shows the dialog (if due); gives the dialog on screen. */
    private static AlertDialog showAtStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PushNotificationDialog().show(activity);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okSubscribesTheStartServicesOnceAndAnUpdateAsksAgain() throws Exception {
        startWithToken("token-dialog-ok");

        AlertDialog dialog = showAtStart();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        await(() -> push().subscribed("token-dialog-ok", "pushService").size() == 2);
        assertEquals(Arrays.asList("1", "3"), push().subscribed("token-dialog-ok", "pushService"));
        assertSame(dialog, showAtStart());

        // the app was updated since the dialog was shown
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.Fcm.PUSH_VERSION, "0");
        assertNotSame(dialog, showAtStart());
    }

    @Test
    public void cancelSubscribesNothing() throws Exception {
        startWithToken("token-dialog-cancel");

        AlertDialog dialog = showAtStart();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertSame(dialog, showAtStart());
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), push().subscriptions("token-dialog-cancel"));
    }
}
