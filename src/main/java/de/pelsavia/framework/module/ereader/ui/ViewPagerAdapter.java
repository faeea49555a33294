package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import de.pelsavia.framework.module.ereader.nativeApi.TouchView;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the pager one TouchView per page: position p shows page p + 1. When the reader may flip on
 * past the last page, one empty position follows it; reaching that leaves the reader.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final Ereader ereader;
    private final Map<Integer, TouchView> views = new HashMap<>();

    public ViewPagerAdapter(Ereader ereader) {
        this.ereader = ereader;
    }

    @Override
    public int getCount() {
        int pages = Math.max(0, ereader.finalPageNumber());
        return ereader.canGoRightOnFinalPage() ? pages + 1 : pages;
    }

    /** The view of the page (1-based), made if it does not exist yet. */
    public TouchView getView(int page) {
        TouchView view = views.get(page);
        if (view == null) {
            view = new TouchView(ereader.getPageDescriptor(page), ereader);
            views.put(page, view);
        }
        return view;
    }

    public TouchView getTouchViewIfExists(int page) {
        return views.get(page);
    }

    public Map<Integer, TouchView> getViews() {
        return views;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = position + 1 > ereader.finalPageNumber() ? new View(container.getContext()) : getView(position + 1);
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        if (object instanceof TouchView) {
            ((TouchView) object).destroy();
            views.remove(position + 1);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** Frees the images of the pages not on screen. */
    public void releaseResources(Context context) {
        for (TouchView view : views.values()) {
            if (view.getPageView() != null && view.getPageView().getPage() != ereader.getCurrentPage()) {
                view.getPageView().releaseResources();
            }
        }
    }

    /** The reader closes: every page lets go of its images; the views go with the screen. */
    public void finish(Context context) {
        for (TouchView view : views.values()) {
            if (view.getPageView() != null) {
                view.getPageView().releaseResources();
            }
        }
    }
}
