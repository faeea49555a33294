package de.pelsavia.framework.module.ereader.data;

/**
 * Meldet eine fertig geladene PDF-Seite.
 */
public interface PdfPageDownloadCallback {

    void onPdfPageDownloaded(int page);
}
