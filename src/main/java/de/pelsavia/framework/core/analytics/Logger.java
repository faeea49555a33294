/*
 * Tagged logging to logcat, with Crashlytics reports for the most severe level. Each public level
 * method passes into one of two log overloads, which build the text and hand it to writeLog.
 * Debug, verbose and info output depends on one static flag shared by all loggers and set at app
 * start through setLogState, while error and panic always print. Only panic is sent to
 * Crashlytics, and only once Fabric is initialized.
 */
package de.pelsavia.framework.core.analytics;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class Logger {

    private String tag;
    /**
     * Shared by every Logger and false until setLogState is called, so debug, verbose and info
     * output is dropped before that.
     */
    private static boolean isDebug;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public static Logger getLogger(Object object) {
        return getLogger(object.getClass());
    }

    public static Logger getLogger(Class clazz) {
        return new Logger(clazz.getCanonicalName());
    }

    public void debug(Object debugMessage) {
        if (isDebug) {
            log(Log.DEBUG, debugMessage);
        }
    }

    public void verbose(Object debugMessage) {
        if (isDebug) {
            log(Log.VERBOSE, debugMessage);
        }
    }

    public void info(Object infoMessage) {
        if (isDebug) {
            log(Log.INFO, infoMessage);
        }
    }

    public void error(Object errorMessage) {
        log(Log.ERROR, errorMessage);
    }

    public void panic(Object panicMessage) {
        log(Log.ASSERT, panicMessage);
    }

    public void debug(Throwable throwable) {
        if (isDebug) {
            log(Log.DEBUG, throwable);
        }
    }

    public void info(Throwable throwable) {
        if (isDebug) {
            log(Log.INFO, throwable);
        }
    }

    public void error(Throwable throwable) {
        log(Log.ERROR, throwable);
    }

    public void panic(Throwable throwable) {
        log(Log.ASSERT, throwable);
    }


    /**
     * At error or panic level a throwable gets a one-line summary followed by its full printed
     * stack trace; lower levels get the summary only.
     */
    private void log(int priority, Throwable throwable) {
        String logInfo = getExceptionInfo(throwable);
        if (priority >= Log.ERROR) {
            logInfo = logInfo + "\n" + getExceptionBacktrace(throwable);
        }
        writeLog(priority, logInfo, throwable);
    }

    private void log(int priority, Object debugMessage) {
        String message;
        if (debugMessage == null) {
            message = "Object ist null";
        } else {
            message = debugMessage.toString();
        }
        // The message is wrapped in a new exception so writeLog always has a throwable to report;
        // only the panic path makes use of it.
        Throwable throwable = new Exception(message);

        if (priority == Log.ASSERT) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // Drops the first four frames so the recorded trace starts past the stack capture and
            // this logger's own calls, nearer the caller of panic.
            throwable.setStackTrace(Arrays.copyOfRange(trace, 4, trace.length));
        }

        String ausgabe;
        if (priority == Log.ASSERT) {
            ausgabe = message + "\n" + getExceptionBacktrace(throwable);
        } else {
            ausgabe = message;
        }
        writeLog(priority, ausgabe, throwable);
    }

    private void writeLog(int priority, String debugMessage, Throwable throwable) {
        // Log.ASSERT is the only priority above Log.ERROR, so only panic reaches Crashlytics; the
        // state keys are refreshed before the log line and the exception are sent.
        if (priority > Log.ERROR && Fabric.isInitialized()) {
            CrashlyticsHelper.buildKeys();
            Crashlytics.getInstance().core.log(debugMessage);
            Crashlytics.logException(throwable);
        }
        Log.println(priority, getTag(), debugMessage);
    }

    private String getExceptionInfo(final Throwable throwable) {
        String ausgabe = "";
        if (throwable != null) {
            // A null throwable gives an empty string; otherwise the class name and quoted message,
            // e.g. java.lang.IllegalStateException: "boom", in the top stack frame, with the
            // closing quote added only when a frame exists.
            ausgabe = throwable.getClass().getCanonicalName() + ": \"" + throwable.getMessage();
            final StackTraceElement[] tabelle = throwable.getStackTrace();
            if (tabelle != null && tabelle.length > 0) {
                ausgabe += "\", in " + tabelle[0].toString();
            }
        }
        return ausgabe;
    }

    private String getExceptionBacktrace(final Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter pwriter = new PrintWriter(writer);
        throwable.printStackTrace(pwriter);
        return writer.toString();
    }

    private String getTag() {
        return tag;
    }

    public static void setLogState(boolean debug) {
        isDebug = debug;
    }
}
