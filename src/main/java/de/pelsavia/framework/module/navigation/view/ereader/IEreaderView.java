package de.pelsavia.framework.module.navigation.view.ereader;

import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;

/**
 * What the e-reader's menu entries can ask of the reader.
 */
public interface IEreaderView {
    void startFullPdfDownload(ProgressListEntry entry);

    void reloadPdfPage();

    void search();

    void goToBookmarks();

    void goToOfflineLib();

    void close();

    void showIndex();

    void showSlider();

    void enableInteractiveLayer();

    void disableInteractiveLayer();
}
