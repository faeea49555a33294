package de.pelsavia.framework.module.ereader.nativeApi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Told about scrolling, the visible part of a page and taps on it.
 */
public interface PageNavigationListener {
    void onScroll(PageDescriptor descriptor);

    void onScrolled(PageDescriptor descriptor);

    void onPageVisibilityChange(RectF bounds, float visibleRatio);

    void onPageClick(PageDescriptor descriptor, PointF event, MotionEvent androidMotionEvent);
}
