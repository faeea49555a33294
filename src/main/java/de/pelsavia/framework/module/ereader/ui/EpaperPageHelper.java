package de.pelsavia.framework.module.ereader.ui;

/**
 * Order in which the page PDFs are fetched: from the page the reader opened on onwards to the last
 * page, then on at page 1.
 */
public class EpaperPageHelper {

    public int calcNextPageNumToDownload(int nextPage, int initPage, int finalPage) {
        return nextPage > finalPage || nextPage < 1 ? 1 : nextPage;
    }
}
