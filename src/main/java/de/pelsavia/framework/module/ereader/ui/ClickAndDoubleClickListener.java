/*
 * Sends a confirmed single tap and a double tap to two separate callback methods. GestureDetector
 * confirms a single tap only after the double-tap timeout, so a double tap never also reports a
 * single tap.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells a single tap (once it is sure no second tap follows) from a double tap.
 */
public class ClickAndDoubleClickListener extends GestureDetector.SimpleOnGestureListener {

    public interface ClickAndDoubleClickCallback {
        void setPageClick(MotionEvent motionEvent);

        void setPageDoubleTap(MotionEvent motionEvent);
    }

    private final ClickAndDoubleClickCallback callback;

    public ClickAndDoubleClickListener(ClickAndDoubleClickCallback callback) {
        this.callback = callback;
    }

    /**
     * Returning true marks the tap as handled.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        callback.setPageClick(e);
        return true;
    }

    /**
     * Called on the second tap's down event; returning true marks it as handled.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        callback.setPageDoubleTap(e);
        return true;
    }
}
