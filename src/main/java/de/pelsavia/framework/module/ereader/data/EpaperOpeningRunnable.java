package de.pelsavia.framework.module.ereader.data;

import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Opens an e-paper off the main thread: a saved one from disk, any other from the server (its
 * description, then the thumbnails), then hands it to the reader. The activity is told when the
 * e-paper cannot be opened.
 */
public class EpaperOpeningRunnable extends BasicClass implements Runnable {

    private final int epaperId;
    private final EreaderActivity activity;
    private volatile boolean aborted = false;

    public EpaperOpeningRunnable(int epaperId, EreaderActivity activity) {
        this.epaperId = epaperId;
        this.activity = activity;
    }

    @Override
    public void run() {
        EpaperLoader loader = new EpaperLoader();
        boolean opened;
        if (loader.isLocalAvailable(epaperId)) {
            opened = loader.loadFromLocal(epaperId, activity.getEreader(), this, activity);
        } else {
            Epaper epaper = aborted ? null : loader.getEpaper(epaperId, activity.getEreader());
            if (epaper != null && !aborted) {
                EpaperDownloader.downloadThumbs(activity, epaper, this);
            }
            opened = epaper != null && !aborted && loader.openEreader(epaper, activity.getEreader());
        }
        if (!opened && !aborted) {
            activity.onEpaperNotOpened();
        }
    }

    /** Stops the opening, e.g. because the reader is left. */
    public void abort() {
        aborted = true;
    }

    /** True once the opening was stopped. */
    public boolean isAborted() {
        return aborted;
    }
}
