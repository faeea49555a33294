// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics, not served): a Fabric kit whose
// reports only go to the log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static Crashlytics instance = null;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
