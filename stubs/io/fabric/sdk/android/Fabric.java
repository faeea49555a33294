// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (not served): it only remembers
// that it was started and logs the kits.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric instance = null;

    public static Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Kit kit : kits) {
            Log.i("Fabric", "Kit gestartet: " + kit.getClass().getName());
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }
}
