package de.pelsavia.framework.module.ereader.nativeApi;

import com.artifex.mupdf.fitz.Quad;

/**
 * The hits of a search in one page PDF. The latest result is kept, so a page shown later can draw
 * its boxes.
 */
public class SearchTaskResult {

    private static SearchTaskResult last;

    private final String text;
    private final int pageNumber;
    private final Quad[] searchBoxes;
    private final String file;

    public SearchTaskResult(String text, int pageNumber, Quad[] searchBoxes, String file) {
        this.text = text;
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
        this.file = file;
        last = this;
    }

    public static SearchTaskResult get() {
        return last;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Quad[] getSearchBoxes() {
        return searchBoxes;
    }

    public String getFile() {
        return file;
    }
}
