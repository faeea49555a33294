/*
 * Builds the rating reminder dialog through inherited helpers: it sets the title and message,
 * creates the three buttons, then shows the dialog.
 */
package de.pelsavia.framework.module.reminder;

import android.content.Context;

import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Der Dialog der Bewertungs-Erinnerung: Bewerten, Später, Nein danke.
 */
public class RatingReminder extends Layouthandler {

    private final Context context;

    public RatingReminder(Context context) {
        super(context);
        this.context = context;
    }

    public void show() {
        // Once the user has chosen to be reminded later, ReminderController's remind-me flag
        // switches this to the follow-up message.
        setTitleAndMessage(context.getString(R.string.reminder_title), context.getString(
                ReminderController.isRemindMeMode() ? R.string.reminder_message_again : R.string.reminder_message));
        createButtons(context.getString(R.string.reminder_rate), context.getString(R.string.reminder_later),
                context.getString(R.string.reminder_never));
        showReminderDialog();
    }
}
