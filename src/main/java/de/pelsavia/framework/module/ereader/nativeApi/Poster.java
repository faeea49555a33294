package de.pelsavia.framework.module.ereader.nativeApi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs view work on the main thread.
 */
public class Poster {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
