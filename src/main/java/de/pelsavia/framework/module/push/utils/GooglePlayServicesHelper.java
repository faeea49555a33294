package de.pelsavia.framework.module.push.utils;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.pelsavia.framework.core.analytics.Logger;

/**
 * Prüft, ob die Google Play-Dienste (für Firebase) auf dem Gerät laufen.
 */
public class GooglePlayServicesHelper {

    public boolean check(Activity activity) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            Logger.getLogger(GooglePlayServicesHelper.class).error("Google Play-Dienste fehlen: " + result);
        }
        return result == ConnectionResult.SUCCESS;
    }
}
