/*
 * Stores the badge count on the app icon in SharedPrefsController and broadcasts it. saveId writes
 * the count and returns this, so it can be chained with changeBadge, which reads the stored value
 * back and sends it along with the package name and the StartUpActivity class name.
 */
package de.pelsavia.framework.utility.ui;

import android.content.Context;
import android.content.Intent;

import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Die Zahl am App-Symbol: gespeichert in den Prefs und an die Launcher geschickt, die den Broadcast
 * BADGE_COUNT_UPDATE kennen.
 */
public class BadgeChanger extends BasicClass {

    private static final String KEY = "badge_count";
    /**
     * Sent as the class name so that the launcher knows which icon carries the badge.
     */
    private static final String LAUNCHER = StartUpActivity.class.getName();

    private final Context context;

    public BadgeChanger(Context context) {
        this.context = context;
    }

    public BadgeChanger saveId(int count) {
        // Needs SharedPrefsController.init to have run; the count is stored as text, so 5 becomes
        // "5".
        SharedPrefsController.getInstance().writeValue(KEY, String.valueOf(count));
        return this;
    }

    public void changeBadge() {
        String stored = SharedPrefsController.getInstance().readValue(KEY);
        // A key that was never written counts as 0.
        int count = stored == null ? 0 : Integer.parseInt(stored);
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", LAUNCHER);
        context.sendBroadcast(intent);
        getLogger().debug("Badge: " + count);
    }
}
