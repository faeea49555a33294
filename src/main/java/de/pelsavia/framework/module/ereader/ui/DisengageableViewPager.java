/*
 * A ViewPager whose swiping can be turned off with setPagingEnabled. Even while swiping is off,
 * each intercepted touch is still passed to the TouchView at current item plus one, so that view
 * can follow gestures the pager does not take.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import de.pelsavia.framework.module.ereader.nativeApi.TouchView;

/**
 * The pager of the e-reader's pages. Swiping can be disengaged (while a page is zoomed in), so the
 * page under the finger moves instead.
 */
public class DisengageableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public DisengageableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager relies on its adapter being a ViewPagerAdapter. Any other adapter makes this cast
     * throw ClassCastException.
     */
    @Override
    public ViewPagerAdapter getAdapter() {
        return (ViewPagerAdapter) super.getAdapter();
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The event goes to the TouchView before the paging check, so that view gets every event
        // whether or not paging is on. With no adapter, or no view at that position, this step is
        // skipped.
        if (getAdapter() != null) {
            TouchView current = getAdapter().getTouchViewIfExists(getCurrentItem() + 1);
            if (current != null) {
                current.onTouchEventIntercepted(event);
            }
        }
        // While paging is off, this returns false, so the event is never intercepted and stays
        // with the child views.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
