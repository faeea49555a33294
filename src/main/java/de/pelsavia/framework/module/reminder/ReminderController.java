package de.pelsavia.framework.module.reminder;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.util.concurrent.TimeUnit;

/**
 * Entscheidet über die Bewertungs-Erinnerung: an (bis der Nutzer bewertet oder ablehnt), fällig
 * nach rating.appStarts Starts und rating.days Tagen seit dem Timer.
 */
public class ReminderController {

    private static final String KEY_OFF = "reminder_off";
    private static final String KEY_REMIND_ME = "reminder_remind_me";

    public static void toogleReminder(boolean on) {
        SharedPrefsController.getInstance().writeValue(KEY_OFF, String.valueOf(!on));
    }

    /**
     * "Später erinnern": die Erinnerung bleibt an und fragt beim nächsten Mal als Nachfrage.
     */
    public static void setRemindMeMode(boolean on) {
        SharedPrefsController.getInstance().writeValue(KEY_REMIND_ME, String.valueOf(on));
        if (on) {
            toogleReminder(true);
        }
    }

    public static boolean isRemindMeMode() {
        return Boolean.parseBoolean(SharedPrefsController.getInstance().readValue(KEY_REMIND_ME));
    }

    /**
     * Beim Start: zählt ihn (der erste Start setzt den Timer) und sagt, ob die Erinnerung fällig ist.
     */
    public static boolean countStartAndCheck() {
        if (Timer.getTime() == 0) {
            Timer.setTime();
        }
        AppStartCounter.count();
        FcmsProperties props = FcmsProperties.getInstance();
        int starts = props.getInt("rating.appStarts");
        int days = props.getInt("rating.days");
        boolean off = Boolean.parseBoolean(SharedPrefsController.getInstance().readValue(KEY_OFF));
        return !off && !Layouthandler.isReminderShown() && starts > 0 && days >= 0
                && AppStartCounter.get() >= starts
                && System.currentTimeMillis() - Timer.getTime() >= TimeUnit.DAYS.toMillis(days);
    }
}
