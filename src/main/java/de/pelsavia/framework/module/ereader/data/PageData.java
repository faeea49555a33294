package de.pelsavia.framework.module.ereader.data;

import android.graphics.Rect;

import de.pelsavia.framework.module.ereader.utility.CpuCoreCounter;

/**
 * A zoomed page cut into a grid of patches: its size at the current zoom, the part of it on
 * screen (visibleFrame, in the page's coordinates) and the grid cells that part covers.
 */
public class PageData {

    /** Side of a patch in pixels. */
    static final int PATCH_SIZE = 256;

    private int ePaperId;
    private int width;
    private int height;
    private Rect visibleFrame = new Rect();
    private String uri = "";
    private float scale = 1f;
    private boolean hasZoomChanged = false;

    public int columns() {
        return (width + PATCH_SIZE - 1) / PATCH_SIZE;
    }

    public int rows() {
        return (height + PATCH_SIZE - 1) / PATCH_SIZE;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public float scale() {
        return scale;
    }

    public String uri() {
        return uri;
    }

    public int threads() {
        return Math.max(1, CpuCoreCounter.getCount());
    }

    public int dynamicFrames() {
        Rect visible = visibleGrid();
        return visible.width() * visible.height();
    }

    /** The cells (column, row) the visible frame touches; right and bottom are exclusive. */
    public Rect visibleGrid() {
        Rect grid = new Rect(Math.max(0, visibleFrame.left / PATCH_SIZE), Math.max(0, visibleFrame.top / PATCH_SIZE),
                Math.min(columns(), (visibleFrame.right + PATCH_SIZE - 1) / PATCH_SIZE),
                Math.min(rows(), (visibleFrame.bottom + PATCH_SIZE - 1) / PATCH_SIZE));
        return grid.isEmpty() ? new Rect() : grid;
    }

    /** The visible cells and one more all round. */
    public Rect extendedVisibleGrid() {
        Rect visible = visibleGrid();
        if (visible.isEmpty()) {
            return visible;
        }
        return new Rect(Math.max(0, visible.left - 1), Math.max(0, visible.top - 1),
                Math.min(columns(), visible.right + 1), Math.min(rows(), visible.bottom + 1));
    }

    public boolean isNeighbourOfVisibleGrid(int column, int row) {
        return extendedVisibleGrid().contains(column, row) && !visibleGrid().contains(column, row);
    }

    /** Where the patch lies on the page, in pixels. */
    public Rect getPatchFrame(int column, int row) {
        return new Rect(column * PATCH_SIZE, row * PATCH_SIZE,
                Math.min(width, (column + 1) * PATCH_SIZE), Math.min(height, (row + 1) * PATCH_SIZE));
    }

    public boolean hasFrameChanged(PageData other) {
        return other == null || !visibleFrame.equals(other.visibleFrame) || width != other.width || height != other.height;
    }

    public boolean hasZoomChanged() {
        return hasZoomChanged;
    }

    public void setHasZoomChanged(boolean hasZoomChanged) {
        this.hasZoomChanged = hasZoomChanged;
    }

    /** Takes the values of newer data; a new zoom or size calls for a new grid. */
    public void update(PageData other) {
        if (other.scale != scale || other.width != width || other.height != height) {
            hasZoomChanged = true;
        }
        ePaperId = other.ePaperId;
        width = other.width;
        height = other.height;
        visibleFrame = new Rect(other.visibleFrame);
        uri = other.uri;
        scale = other.scale;
    }

    public static class Builder {

        private final PageData data = new PageData();

        public Builder ePaperId(int ePaperId) {
            data.ePaperId = ePaperId;
            return this;
        }

        public Builder width(int width) {
            data.width = width;
            return this;
        }

        public Builder height(int height) {
            data.height = height;
            return this;
        }

        public Builder visibleFrame(Rect visibleFrame) {
            data.visibleFrame = new Rect(visibleFrame);
            return this;
        }

        public Builder uri(String uri) {
            data.uri = uri;
            return this;
        }

        public Builder scale(float scale) {
            data.scale = scale;
            return this;
        }

        public PageData build() {
            return data;
        }
    }
}
