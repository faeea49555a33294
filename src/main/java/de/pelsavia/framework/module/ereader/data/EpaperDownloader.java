/*
 * Loads an e-paper's configuration from the web service, builds its local folder, and downloads
 * its thumbnails and page PDFs into numbered files. start requests the AndroidConfig JSON, sets
 * the global eReader base path, and deletes and recreates the e-paper's folders. It then stores
 * the JSON and a timestamp and parses the JSON into an Epaper, returning null on any failure. The
 * static download methods resolve their target folder through EpaperDirFactory and share getFiles.
 * The Activity variant of downloadThumbs instead walks the thumbnail map itself, updates a
 * progress bar through posts to its view, and stops as soon as the opening runnable reports an
 * abort.
 */
package de.pelsavia.framework.module.ereader.data;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ProgressBar;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * stellt Methoden fuer das Laden des ePapers zur Verfuegung
 */
public class EpaperDownloader extends BasicClass {

    /**
     * Startet den Vorgang, um ein ePaper von remote zu laden, aber noch nicht zu oeffnen.
     * @param epaperId
     * @return das geladene ePaper oder null im Fehlerfall
     */
    public Epaper start(Context context, int epaperId) {
        // Ids of zero or below are rejected before any network request is made.
        if (epaperId <= 0) {
            getLogger().error("ePaperId fehlerhaft)");
            return null;
        }

        // AndroidConfig laden
        FcmsWebservice service = new FcmsWebservice();
        String url = service.buildUrl("epaper", "AndroidConfig", String.valueOf(epaperId));
        JSONObject jsonConfig = new HttpRequest().getJson(url);

        // A null JSON result skips all file work and ends in the null return at the bottom.
        if (jsonConfig == null) {
            getLogger().error("Abfrage der androidConfig (ePaperId " + epaperId + ") fehlerhaft");
        } else {
            // Basispfad des Epaper finden oder erstellen
            String ereaderBasePath = new EpaperDirFactory(context).findEreaderBasePath();

            if (!TextUtils.isEmpty(ereaderBasePath)) {
                // The global base path is set before any EpaperDirFactory resolves paths, because
                // getEpaperBasePath falls back to it when the prefs hold no usable path.
                BaseClass.getInstance().setEreaderBasePath(ereaderBasePath);

                // Verzeichnisse und Dateien des ePapers erstellen
                EpaperDirFactory dirFactory = new EpaperDirFactory(context);
                FileSystemHelper helper = new FileSystemHelper();

                // Vorhandenes Verzeichnis des ePapers entfernen, damit es vollstaendig neu angelegt wird
                helper.deleteFolder(new File(new EpaperDirFactory(context).getEpaperBasePath(epaperId)));

                // If the folders cannot be created, the JSON is not stored and null is returned
                // without parsing.
                if (dirFactory.createFolders(epaperId)) { // Versuch, die Verzeichnisse neu anzulegen
                    // Config-JSON ablegen
                    ByteArrayInputStream bais = new ByteArrayInputStream(jsonConfig.toString().getBytes());
                    // Stored as epaper.json, which loadFromLocal and
                    // EpaperCreator.ensurePreviewImage read back later.
                    helper.writeStringToFile(bais, dirFactory.getEpaperJson(epaperId));
                    ByteArrayInputStream timestampStream = new ByteArrayInputStream(String.valueOf(
                            new Date().getTime()).getBytes());
                    // The timestamp is the current time in milliseconds, written as decimal text.
                    helper.writeStringToFile(timestampStream, dirFactory.getEpaperTimestamp(epaperId));
                } else {
                    getLogger().error("Verzeichnisse konnte nicht angelegt werden");
                    return null;
                }

                // The Epaper is parsed from the in-memory JSON and not from the file just written,
                // so a failed write does not stop loading.
                Epaper epaper = new Epaper(epaperId, jsonConfig.toString());
                if (epaper.load()) {
                    return epaper;
                } else {
                    getLogger().error("Fehler beim Laden des ePaper " + epaperId);
                }
            }
        }

        return null;
    }

    /**
     * Holt die Thumbnails des ePapers auf die Platte
     */
    public static void downloadThumbs(Context context, int epaperId, List urls) {
        // A null list is logged as a panic and nothing is downloaded.
        if (urls == null) {
            Logger.getLogger(EpaperDownloader.class).panic("Abbruch Thumbs Download: Grund: thumbUrls == null vom ePaper mit der Id: " + epaperId);
            return;
        }

        // Wenn der Thread gestoppt wurde
        if (Thread.currentThread().isInterrupted()) {
            Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
            return;
        }

        // Thumbnails are stored as jpg files in the e-paper's thumbnail folder.
        File targetDirectory = new File(new EpaperDirFactory(context).getEpaperThumbnailDir(epaperId));
        String fileExtension = "jpg";

        getFiles(targetDirectory, urls, fileExtension);
    }

    /**
     * Holt die PDFs des ePapers auf die Platte
     */
    public static void downloadPdfFiles(Context context, int epaperId, List urls) {
        if (urls == null) {
            Logger.getLogger(EpaperDownloader.class).panic("Abbruch Thumbs Download: Grund: thumbUrls == null vom ePaper mit der Id: " + epaperId);
            return;
        }

        // Wenn der Thread gestoppt wurde
        if (Thread.currentThread().isInterrupted()) {
            Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
            return;
        }

        // PDFs go into the e-paper's pdf folder and are fetched through getPdfFile in getFiles.
        File targetDirectory = new File(new EpaperDirFactory(context).getEpaperPdfDir(epaperId));
        String fileExtension = "pdf";

        getFiles(targetDirectory, urls, fileExtension);
    }

    /**
     * Holt die Dateien der URL-Liste in das Zielverzeichnis; die Dateien werden ab 1 durchnummeriert. Bereits
     * vorhandene Dateien werden uebersprungen.
     */
    private static void getFiles(File targetDirectory, List urls, String fileExtension) {
        // The file number is always the list index plus one, because it is also increased for
        // skipped and failed entries. For example, with three URLs where the second fails, the
        // files are 1.pdf and 3.pdf, and each page keeps its own number.
        int fileNumber = 1;

        for (int i = 0; i < urls.size(); i++) {

            // The interrupt flag is checked before each file, so stopping the thread ends the loop
            // between downloads while files already fetched remain.
            if (Thread.currentThread().isInterrupted()) {
                Logger.getLogger(EpaperDownloader.class).debug("Downloadvorgang wurde unterbrochen");
                break;
            }

            try {
                String url = (String) urls.get(i);
                File targetFile = new File(targetDirectory.getAbsolutePath(), fileNumber + "." + fileExtension);

                Logger.getLogger(EpaperDownloader.class).debug("File: " + targetFile.getAbsolutePath());
                // Any existing file is skipped regardless of its size, which lets an interrupted
                // run resume where it stopped.
                if (!targetFile.exists()) {
                    try {
                        HttpRequest downloader = new HttpRequest();

                        if ("pdf".equalsIgnoreCase(fileExtension)) {
                            Logger.getLogger(EpaperDownloader.class).debug("::downloadPage -> new HttpRequest().getPdfFile(), page: " + fileNumber);
                            // For PDFs only the page number is passed and HttpRequest chooses the
                            // file name; other types get the explicit "<number>.<extension>" name.
                            // Both calls pass no callbacks.
                            downloader.getPdfFile(url, targetDirectory.getAbsolutePath(), fileNumber, null, null);
                        } else {
                            downloader.getFile(url, targetDirectory.getAbsolutePath(), fileNumber + "." + fileExtension, null, null);
                        }
                    } catch (Exception err) {
                        // A failed download is only logged, and the loop continues with the next
                        // URL.
                        Logger.getLogger(EpaperDownloader.class).error("Konnte File nicht herunterladen: " + url + " Exception: " + err);
                    }
                } else {
                    Logger.getLogger(EpaperDownloader.class).debug("File '" + fileNumber + "." + fileExtension + "' ist bereits vorhanden");
                }
            } catch (ClassCastException err) {
                // Thrown when a list entry is not a String; the entry is skipped and its number is
                // still used up.
                Logger.getLogger(EpaperDownloader.class).error("Download abgebrochen. Grund: + " + err.getClass() + ", Url -> " + urls.get(i));
                // Kein Abbruch, die folgenden Dateien werden weiter geladen
            }

            fileNumber++;
        } // for-i-Iteration
    }

    /**
     * Startet den Ladebalken mit der Anzahl der Thumbs und laedt die fehlenden Thumbs herunter
     * @param epaperStarterRunnable Statusabfrage
     */
    protected static void downloadThumbs(Activity activity, Epaper epaper, EpaperOpeningRunnable epaperStarterRunnable) {
        // All three arguments must be non-null and the runnable must not be aborted yet; otherwise
        // no progress bar is set up.
        if (epaper != null && activity != null && epaperStarterRunnable != null) {
            if (epaperStarterRunnable.isAborted()) {
                Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
                return;
            }
        } else {
            Logger.getLogger(EpaperDownloader.class).panic("Abbruch Thumbs Download: ePaper -> " + epaper + "; activity -> " + activity);
            return;
        }

        int actualCountThumbs = 0;
        int epaperId = epaper.getId();
        EpaperDirFactory dirFactory = new EpaperDirFactory(activity);
        // The progress bar may be missing from the layout; both progress helpers ignore a null
        // bar.
        ProgressBar progressbar = activity.findViewById(R.id.progresBar_epaper_dialog);

        try {
            // Urspruenglich anzahl der Thumbs
            File directory = new File(dirFactory.getEpaperThumbnailDir(epaper.getId()));
            // listFiles returns null when the folder does not exist, and the starting count then
            // stays at 0. Every file in the folder counts, whatever its name.
            File[] files = directory.listFiles();
            
            if (files != null) {
                actualCountThumbs = files.length;
            }
        } catch (Exception err) {
            Logger.getLogger(EpaperDownloader.class).error("Fehler beim Auslesen der Thumns-Anzahl: ePaper-id -> " + epaperId);
        }

        // The bar's maximum is the number of entries in the thumbnail URL map.
        int endDataBar = epaper.getEpaperData().getThumbUrl().size();
        new EpaperDownloader().initProgressbar(progressbar, actualCountThumbs, endDataBar);

        // Thumbnail URLs are looked up by page number starting at 1, and each file is named after
        // its page, e.g. page 4 becomes 4.jpg.
        for (int i = 1; i <= epaper.getEpaperData().getThumbUrl().size(); i++) {
            // Wenn der Thread gestoppt ist!
            if (epaperStarterRunnable.isAborted()) {
                Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
                break;
            }

            String fileUrl = epaper.getEpaperData().getThumbUrl().get(i);
            File thumbFile = new File(dirFactory.getEpaperThumbnailDir(epaperId), i + ".jpg");
            if (thumbFile.exists()) {
                // The progress is set to the page number rather than to a count, so the bar shows
                // how far through the pages the loop is.
                new EpaperDownloader().changeStatusProgressBar(progressbar, i);
            } else {
                try {
                    HttpRequest downloader = new HttpRequest();
                    downloader.getFile(fileUrl, dirFactory.getEpaperThumbnailDir(epaperId), i + ".jpg", null, null);
                    new EpaperDownloader().changeStatusProgressBar(progressbar, i);
                } catch (Exception err) {
                    // A failed download leaves the progress unchanged and the loop moves on to the
                    // next page.
                    Logger.getLogger(EpaperDownloader.class).error("Konnte File nicht herunterladen: " + fileUrl + " Exception: " + err);
                }
            }
        }
    }

    // ----------------------------------- Progressbar-Util  ----------------------------------------

    private void initProgressbar(final ProgressBar progressbar, final int actual, final int countAll) {
        if(progressbar == null)
            return;

        // Posting runs the changes on the bar's UI thread. The maximum is set before the actual
        // value because a ProgressBar clamps progress to its current maximum; e.g. 30 existing
        // thumbs with an old maximum of 10 would otherwise show only 10.
        progressbar.post(() -> {
            progressbar.setIndeterminate(false);
            progressbar.setProgress(0);
            progressbar.setMax(countAll);
            progressbar.setProgress(actual);
        });
    }

    private void changeStatusProgressBar(final ProgressBar progressbar, final int actual) {
        if(progressbar == null)
            return;

        // Each update is posted separately, so updates run on the UI thread in the order they were
        // posted.
        progressbar.post(() -> progressbar.setProgress(actual));
    }

}
