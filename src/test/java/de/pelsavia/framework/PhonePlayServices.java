/*
 * Robolectric shadow of GoogleApiAvailability: every availability check the app makes reports Play
 * services as present and current, whatever context it passes.
 */
package de.pelsavia.framework;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's Play services: present and up to date.
 */
@Implements(GoogleApiAvailability.class)
public class PhonePlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
