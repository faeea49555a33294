package de.pelsavia.framework.module.ereader.data;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * One patch of a zoomed page: which page file and zoom it belongs to, where it lies and, once
 * rendered, its bitmap.
 */
public class PatchData {

    public int key;
    public String parentUri;
    public int column;
    public int row;
    public int parentWidth;
    public int parentHeight;
    public Rect frame;
    public float scale;
    public Bitmap bitmap;
    public boolean isCanceled;

    /** True when the page has been zoomed or changed since this patch was asked for. */
    public boolean hasPageDataChanged(PageData current) {
        return current.scale() != scale || !current.uri().equals(parentUri)
                || current.width() != parentWidth || current.height() != parentHeight;
    }

    public static class Builder {

        private final PatchData data = new PatchData();

        public Builder key(int key) {
            data.key = key;
            return this;
        }

        public Builder parentUri(String parentUri) {
            data.parentUri = parentUri;
            return this;
        }

        public Builder coords(int column, int row) {
            data.column = column;
            data.row = row;
            return this;
        }

        public Builder parentSize(int width, int height) {
            data.parentWidth = width;
            data.parentHeight = height;
            return this;
        }

        public Builder frame(Rect frame) {
            data.frame = frame;
            return this;
        }

        public Builder scale(float scale) {
            data.scale = scale;
            return this;
        }

        public PatchData build() {
            return data;
        }
    }
}
