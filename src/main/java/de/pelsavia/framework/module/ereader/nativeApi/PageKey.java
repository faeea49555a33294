package de.pelsavia.framework.module.ereader.nativeApi;

import com.bumptech.glide.load.Key;

/**
 * Signature of a page's rendered image: two keys are equal when they name the same page.
 */
public class PageKey implements Key {

    private final int page;

    public PageKey(int page) {
        this.page = page;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PageKey && ((PageKey) o).page == page;
    }

    @Override
    public int hashCode() {
        return page;
    }
}
