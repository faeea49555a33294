// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics, not served): keys and
// messages go to the log instead of the crash-reporting service.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void setBool(String key, boolean value) {
        Log.i(TAG, key + " = " + value);
    }

    public void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }
}
