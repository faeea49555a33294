package de.pelsavia.framework.module.ereader.nativeApi;

/**
 * What an interactive layer needs from the page it lies on: the page size and the shown width.
 */
public interface IPageViewLayer {
    PageDescriptor getPageDescriptor();

    int getWidth();
}
