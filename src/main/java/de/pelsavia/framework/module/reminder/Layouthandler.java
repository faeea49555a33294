package de.pelsavia.framework.module.reminder;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.pelsavia.framework.module.rating.Rating;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Builds the reminder dialog. The shown flag is static, so it says whether any reminder is open,
 * not just this instance's.
 */
public class Layouthandler extends BasicClass {

	private static boolean isReminderShown = false;
	private Context context = null;
	private AlertDialog.Builder builder = null;
	
	/**
	 * With a null context the builder stays null, and every other method here uses the builder
	 * without checking it.
	 */
	public Layouthandler( Context context ) {
		if ( context == null ) {
			this.getLogger().panic("Konnte Reminder nicht erstellen. context == null");
			return;
		} else {
			this.context = context;
			this.builder = new UiHelperClass().getAlertDialogBuilder(context, R.style.Theme_MaterialDialog);
			this.init();
		}
	}
	
	private void init() {
		// Not cancelable, so back or outside taps cannot close it. Only the three buttons close
		// it, and they are what reset the shown flag.
		this.builder.setCancelable(false);
	}
	
	/**
	 * Setzt den Text von Titel und "Nachricht".
	 * 
	 * @param title
	 * @param message
	 */
	protected void setTitleAndMessage( String title, String message ) {
		if ( title == null || message == null ) {
			this.getLogger().panic("Konnte Reminder nicht erstellen. title -> " + title + "; message -> " + message);
			return;
		} else {
			if ( title.isEmpty() || message.isEmpty() ) {
				this.getLogger().error("Ein Dialogstring war leer: title -> " + title + "; message -> " + message);
			}
			this.builder.setTitle(title);
			this.builder.setMessage(message);
		}
	}
		
	/**
	 * rateLabel becomes the negative button (rating), laterLabel the neutral one (remind again later)
	 * and neverLabel the positive one (no further reminder).
	 */
	protected void createButtons( String rateLabel, String laterLabel, String neverLabel ) {
		this.builder.setNegativeButton(rateLabel, (dialog, which) -> {
			/* Button 3 */
			Rating.openGooglePlayToRate(context);
			hideReminderDialog(dialog);
			/* Die Erinnerung wird nicht mehr gebraucht an dieser Stelle. */
			ReminderController.toogleReminder(false);
		});
		this.builder.setNeutralButton(laterLabel, (dialog, which) -> {
			/* Button 2 */
			hideReminderDialog(dialog);
			/* Der Timer resetet und die Erinnerung wieder eingeschaltet bis zum naechsten Aufruf. */
			AppStartCounter.reset();
			// Resets the app-start count and the timer together, so the next reminder is measured
			// from this moment.
			Timer.setTime();
			ReminderController.setRemindMeMode(true);
		});
		this.builder.setPositiveButton(neverLabel, (dialog, which) -> {
			/* Button 1 */
			hideReminderDialog(dialog);
			/* Die Erinnerung wird nicht mehr gebraucht an dieser Stelle. */
			ReminderController.toogleReminder(false);
		});
	}
	
	/**
	 * Zeigt den Reminder an.
	 */
	protected void showReminderDialog() {
		AlertDialog dialog = this.builder.create();
		/* Faerbt die Buttons ein. */
		AlertDialogHandler.setTextColorOnDialogButtons(dialog);
		dialog.show();
		// Set after show(); it stays true until a button runs hideReminderDialog.
		setReminderShown(true);
	}

	/**
	 * Versteckt den Reminder.
	 * 
	 * @param dialog
	 */
	private void hideReminderDialog( DialogInterface dialog ) {
		dialog.dismiss();
		setReminderShown(false);
	}
	
	/**
	 * Legt fest, dass der Dialog aktiv ist bzw. dass er nicht aktiv ist.
	 * 
	 * @param shown	true -> es wird auf eine Aktion des Nutzers gewartet, false -> der Nutzer hat eine Aktion durchgeführt
	 */
	private static void setReminderShown( boolean shown ) {
		isReminderShown = shown;
	}
	
	/**
	 * Liefert true zurück, wenn der Dialog aktiv ist, also auf eine Aktion des Nutzers gewartet wird.
	 * @return boolean
	 */
	static boolean isReminderShown() {
		return isReminderShown;
	}

}
