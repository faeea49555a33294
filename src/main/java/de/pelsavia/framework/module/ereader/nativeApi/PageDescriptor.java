/*
 * Describes one page of the e-paper: where its PDF lies, its number, its preview and rendered
 * images, and its size in PDF points, kept both exact and truncated to whole units. The static
 * setUri fills in a page map as PDFs arrive, so a page can get a descriptor before its size is
 * known.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.graphics.Point;
import android.graphics.PointF;

import de.pelsavia.framework.module.ereader.ui.ImagePaths;

import java.io.File;
import java.util.Map;

/**
 * One page of the e-paper: its PDF ("" while not downloaded), number, images and size in PDF
 * points.
 */
public class PageDescriptor {

    private String uri;
    private final int page;
    private final ImagePaths imagePaths;
    /**
     * The exact size in PDF points; getAspectRatio works from this value.
     */
    private final PointF pageSizeF;
    /**
     * The size truncated to whole units, e.g. 595.3 × 841.9 becomes 595 × 841. setPageSize can
     * replace it later without touching pageSizeF.
     */
    private Point pageSize;
    private boolean panorama = false;

    public PageDescriptor() {
        this("", 0, new ImagePaths(""), new PointF());
    }

    public PageDescriptor(String uri, int page, ImagePaths imagePaths, PointF size) {
        this.uri = uri;
        this.page = page;
        this.imagePaths = imagePaths;
        this.pageSizeF = size;
        this.pageSize = new Point((int) size.x, (int) size.y);
    }

    /**
     * Points the page's descriptor at its PDF file, making the descriptor if the map has none.
     */
    public static PageDescriptor setUri(Map<Integer, PageDescriptor> descriptors, int page, File pdf) {
        PageDescriptor descriptor = descriptors.get(page);
        if (descriptor == null) {
            // A page missing from the map gets an empty preview path and a zero size, so its
            // aspect ratio reads 0 until a fuller descriptor takes its place.
            descriptor = new PageDescriptor(pdf.getAbsolutePath(), page, new ImagePaths(""), new PointF());
            descriptors.put(page, descriptor);
        }
        descriptor.setUri(pdf.getAbsolutePath());
        return descriptor;
    }

    public int getPage() {
        return page;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public ImagePaths imagePaths() {
        return imagePaths;
    }

    public Point getPageSize() {
        return pageSize;
    }

    public void setPageSize(Point pageSize) {
        this.pageSize = pageSize;
    }

    public PointF getPageSizeF() {
        return pageSizeF;
    }

    public float getAspectRatio() {
        // A zero height gives 0 rather than dividing by zero, as for a descriptor made by setUri.
        // A 595 × 842 page gives about 0.71.
        return pageSizeF.y == 0 ? 0 : pageSizeF.x / pageSizeF.y;
    }

    public boolean isPanorama() {
        return panorama;
    }

    public void setPanorama(boolean panorama) {
        this.panorama = panorama;
    }
}
