package de.pelsavia.framework.utility;

/**
 * Allgemeiner Callback mit beliebigen Rückgabewerten.
 */
public interface ICallback {

    void notify(Object... args);
}
