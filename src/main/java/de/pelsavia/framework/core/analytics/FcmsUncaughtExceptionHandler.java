/*
 * Logs each uncaught exception, first the thread name and then the throwable, and then passes it
 * on to the handler given at construction.
 */
package de.pelsavia.framework.core.analytics;

/**
 * Protokolliert nicht gefangene Exceptions und reicht sie an den vorherigen Handler weiter.
 */
public class FcmsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public FcmsUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.getLogger(FcmsUncaughtExceptionHandler.class).error("Nicht gefangene Exception im Thread " + thread.getName());
        Logger.getLogger(FcmsUncaughtExceptionHandler.class).error(throwable);
        if (previous != null) {
            // Passing it on keeps the previous handler's behavior; with null, the exception is
            // only logged.
            previous.uncaughtException(thread, throwable);
        }
    }
}
