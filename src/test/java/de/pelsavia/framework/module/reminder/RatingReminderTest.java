/*
 * Drives the rating reminder through a full cycle on a simulated phone: a launch seeded with a
 * stored start count, timer and push-question flag, then a second launch that brings the dialog
 * up, then each of its three buttons. The helpers find the latest dialog Robolectric recorded and
 * click its buttons, idling so the click's work runs before the next check. The neutral button
 * resets the start count and enters remind-me mode, and the negative one opens the store page,
 * after which counted starts no longer bring the reminder. The positive button only closes it.
 */
package de.pelsavia.framework.module.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.utility.SharedPrefsController;

public class RatingReminderTest extends Phone {

    /**
     * Returns the latest dialog only while it is an AlertDialog still on screen, so a dismissed
     * reminder reads as null rather than as the stale last dialog.
     */
    private static AlertDialog shownReminder() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Throws NullPointerException when no reminder is showing; idle() lets the work the click
     * posted run before the caller checks state.
     */
    private static void press(int button) {
        shownReminder().getButton(button).performClick();
        idle();
    }

    @Test
    public void reminderComesAfterTheCountedStartsAndItsButtonsDoTheirJob() throws Exception {
        // four starts a week ago (the push question answered then): the fifth brings the reminder
        Activity main = launch(null, "reminder_app_starts", "3", "reminder_timer", "1", "HAS_PUSH_DIALOG__BEEN_SHOWN", "true");
        // On top of the three stored starts, this first launch does not yet show the reminder.
        assertEquals(null, shownReminder());
        launch(null);
        // The dialog can appear after the launch returns, so it is polled for up to two seconds.
        assertTrue(waitFor(() -> shownReminder() != null, 2_000));

        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, AppStartCounter.get());
        // A time above the seeded "1" shows the timer was started again.
        assertTrue(ReminderController.isRemindMeMode() && Timer.getTime() > 1);

        // Shown directly, not through the start counter.
        new RatingReminder(main).show();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is read from the application's record of started activities; its data
        // must be the app's store page.
        assertEquals("market://details?id=de.pelsavia.webapp.mdv.aaz", store.getDataString());
        // a week later, many starts: no reminder any more
        SharedPrefsController.getInstance().writeValue("reminder_timer", "1");
        // Ten starts, more than first brought the reminder, each return false once the store was
        // opened.
        for (int start = 0; start < 10; start++) {
            assertFalse(ReminderController.countStartAndCheck());
        }

        new RatingReminder(main).show();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, shownReminder());
    }
}
