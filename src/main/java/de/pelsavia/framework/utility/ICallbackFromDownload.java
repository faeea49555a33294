package de.pelsavia.framework.utility;

/**
 * Fortschritt eines Downloads; liefert isRunning false, wird der Download abgebrochen.
 */
public interface ICallbackFromDownload {

    boolean isRunning();

    void doProgess(long total, int length);
}
