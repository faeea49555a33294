/*
 * Process-wide holder of the display's DisplayMetrics, filled by Device.init through the
 * package-private init. Every getter reads these metrics, so init has to run first. It maps
 * densityDpi to a bucket name and scales dp values by the density factor.
 */
package de.pelsavia.framework.utility.device;

import android.util.DisplayMetrics;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Pixeldichte des Displays; wird von Device.init gesetzt.
 */
public class Density extends BasicClass {

    private static Density instance = null;

    private DisplayMetrics metrics;

    public static Density getInstance() {
        if (instance == null) {
            instance = new Density();
        }
        return instance;
    }

    void init(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public DisplayMetrics getMetrics() {
        return metrics;
    }

    /**
     * @return z. B. "mdpi", "hdpi", "xhdpi"
     */
    public String getDensityOfDevice() {
        int dpi = metrics.densityDpi;
        // Buckets are upper bounds checked in ascending order: 240 dpi is hdpi and 241 is xhdpi.
        // Anything above DENSITY_XXHIGH is xxxhdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    public int getPixelAsIntBasedOnDensity(int dp) {
        // Rounds to the nearest pixel: 48 dp is 96 px at density 2.0 and 72 px at density 1.5.
        return Math.round(dp * metrics.density);
    }

    /**
     * Faktor, mit dem die Pixelmaße der Thumbnails auf das Display skaliert werden.
     */
    public float getScaleFactorForThumbnail() {
        // The plain density factor; for example, 3.0 scales a 100 px thumbnail to 300 px.
        return metrics.density;
    }
}
