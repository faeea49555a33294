package de.pelsavia.framework.module.tracking.core;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Basis der Tracker.
 */
public abstract class BaseTracker extends BasicClass {

    /** Native Ereignisse, die an die Tracker gehen. */
    public enum NativeEvent {
        MenuViewAppeared,
        EreaderViewAppeared
    }
}
