package de.pelsavia.framework.module.ereader.ui;

import android.text.TextUtils;

/**
 * The images of a page: the downloaded thumbnail shown first (preview) and the page rendered from
 * its PDF (path).
 */
public class ImagePaths {

    private final String previewPath;
    private String path = "";
    private int page;

    public ImagePaths(String previewPath) {
        this.previewPath = previewPath;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String previewPath() {
        return previewPath;
    }

    public String path() {
        return path;
    }

    /** A render that failed reports no path; the page keeps the one it had. */
    public void setPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            this.path = path;
        }
    }
}
