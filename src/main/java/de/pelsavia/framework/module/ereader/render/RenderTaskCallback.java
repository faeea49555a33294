package de.pelsavia.framework.module.ereader.render;

/**
 * Called on the render thread once a page is rendered; imagePath may be null.
 */
public interface RenderTaskCallback {
    void onPdfRendered(int page, String imagePath);
}
