package de.pelsavia.framework.module.ereader.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Thins out bursts of events per key on the main thread: runLast runs only the last of a burst
 * once it has been quiet for the delay, runFirst runs the first and drops the rest of the delay.
 */
public class EventOmitter {

    private static EventOmitter instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();
    private final Map<String, Long> blockedUntil = new HashMap<>();

    public static synchronized EventOmitter get() {
        if (instance == null) {
            instance = new EventOmitter();
        }
        return instance;
    }

    public synchronized void runLast(String key, Runnable runnable, long delay) {
        Runnable previous = pending.remove(key);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                synchronized (EventOmitter.this) {
                    pending.remove(key, this);
                }
                runnable.run();
            }
        };
        pending.put(key, wrapper);
        handler.postDelayed(wrapper, delay);
    }

    public synchronized void runFirst(String key, Runnable runnable, long delay) {
        long now = SystemClock.uptimeMillis();
        Long until = blockedUntil.get(key);
        if (until == null || now >= until) {
            blockedUntil.put(key, now + delay);
            handler.post(runnable);
        }
    }

    public synchronized void clear() {
        for (Runnable runnable : pending.values()) {
            handler.removeCallbacks(runnable);
        }
        pending.clear();
        blockedUntil.clear();
    }
}
