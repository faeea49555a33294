package de.pelsavia.framework.utility;

public class ThreadFactory extends BasicClass {

    /**
     * Erstellt einen Thread und startet ihn.
     */
    public Thread trigger(Runnable runnable) {
        Thread thread = get(runnable);
        thread.start();
        return thread;
    }

    /**
     * Erstellt einen Thread, ohne ihn zu starten.
     */
    public Thread get(Runnable runnable) {
        return new Thread(runnable);
    }
}
