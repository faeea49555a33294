package de.pelsavia.framework.module.ereader.nativeApi;

import java.lang.ref.WeakReference;

/**
 * Knows the page on screen. Swiping to the next page is locked while that page is zoomed in, so a
 * drag moves inside the page instead.
 */
public class PagingController {

    private static PagingController instance;

    private WeakReference<PageView> current = new WeakReference<>(null);

    public static PagingController instance() {
        if (instance == null) {
            instance = new PagingController();
        }
        return instance;
    }

    public void onPageSelected(PageView pageView) {
        current = new WeakReference<>(pageView);
        refresh();
    }

    public void refresh() {
        PageView pageView = current.get();
        if (pageView != null && pageView.ereader() != null) {
            pageView.ereader().viewPager().setPagingEnabled(pageView.scale() <= 1f);
        }
    }
}
