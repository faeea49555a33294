package de.pelsavia.framework.module.ereader.nativeApi;

/**
 * Told when a page starts rendering its background and when the rendered image is shown.
 */
public interface RenderListener {
    void onRenderBackground(PageDescriptor descriptor);

    void onBackgroundRendered(PageDescriptor descriptor);
}
