/*
 * Lazily created singleton that answers device type and orientation from the application's current
 * Configuration. init must be called first: it stores the application context and passes the
 * metrics on to Density.
 */
package de.pelsavia.framework.utility.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Gerätetyp (Smartphone/Tablet) und Ausrichtung.
 */
public class Device extends BasicClass {

    /** Ab dieser kleinsten Breite (dp) gilt das Gerät als Tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private static Device instance = null;

    private Context context;

    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public void init(Context context, DisplayMetrics metrics) {
        // Only the application context is kept, so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
        Density.getInstance().init(metrics);
    }

    public boolean isPhone() {
        // smallestScreenWidthDp does not change when the device rotates, so the answer stays
        // fixed: 599 means phone and 600 means tablet.
        return getConfiguration().smallestScreenWidthDp < TABLET_MIN_WIDTH_DP;
    }

    public boolean isLandscape() {
        return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public String getDeviceTypeAsString() {
        return isPhone() ? "smartphone" : "tablet";
    }

    private Configuration getConfiguration() {
        // Read fresh on every call rather than cached, so isLandscape follows the current
        // orientation.
        return context.getResources().getConfiguration();
    }
}
