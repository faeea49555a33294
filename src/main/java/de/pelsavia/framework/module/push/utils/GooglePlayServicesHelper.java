package de.pelsavia.framework.module.push.utils;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Prüft, ob die Google Play Services (für FCM) auf dem Gerät verfügbar sind.
 */
public class GooglePlayServicesHelper extends BasicClass {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * @return true, wenn die Play Services nutzbar sind. Sonst wird, falls behebbar, der Dialog von
     * Google auf dem UI-Thread gezeigt.
     */
    public boolean check(final Activity activity) {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        getLogger().error("Google Play Services nicht verfügbar: " + resultCode);
        if (availability.isUserResolvableError(resultCode)) {
            activity.runOnUiThread(() -> availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show());
        }
        return false;
    }
}
