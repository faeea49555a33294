package de.pelsavia.framework.module.ereader.data;

import android.content.Context;
import android.text.TextUtils;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.module.ereader.render.RenderTaskCallback;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.Weaver;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import needle.Needle;

/**
 * Creates render jobs and page downloads for one ePaper, and keeps track of running PDF download
 * threads so they can be stopped together.
 */
public class EpaperCreator extends BasicClass {

    private Epaper ePaper;
    private Map<Thread, PdfDownloadTask> downloads = new HashMap<Thread, PdfDownloadTask>();

    public EpaperCreator(Epaper epaper) {
        ePaper = epaper;
    }

    /**
     * startet das Rendering der Seiten. Es sollten nur die Seiten gerendert werden, die auch auf der Platte liegen, daher
     * wird erst geprueft, ob die Datei existiert. Danach wird eine Datei im Cache-Verzeichnis unter dem Seitennamen
     * abgelegt. Der Callback erhaelt den Anteil der bereits gerenderten Seiten in Prozent.
     */
    public void startRendering(final RenderTaskCallback callback, final Context context, final Map<Integer, PageDescriptor> descriptors, final ICallback endpointCallback) {
        // Runs on a Needle background thread, so endpointCallback is notified from that thread and
        // not from the caller's thread.
        Needle.onBackgroundThread().execute(() -> {

            EpaperDirFactory dirFactory = new EpaperDirFactory(context);
            String cachePath = dirFactory.getEpaperCacheDir(getEpaper().getId());
            int pageCount = getEpaper().getEpaperData().getPageListIndex();
            int renderCount = pageCount;

            // Pages are numbered from 1 to getPageListIndex(), matching the file names N.pdf and
            // N.jpg.
            for (int page = 1; page <= pageCount; page++) {
                boolean isRendered = false;

                // Only pages whose PDF exists with nonzero length are considered. Pages without a
                // PDF are neither rendered nor counted.
                if (pdfExists(context, page)) {
                    isRendered = new File(cachePath + page + ".jpg").exists();

                    if (!isRendered)  // Seite ist noch nicht gerendert
                        renderCount--;

                    getLogger().verbose("::startRendering -> cache file for page " + page + " exists: " + isRendered);
                    if (!isRendered) {
                        String pdfFilePath = new EpaperDirFactory(context).getEpaperPdfDir(getEpaper().getId()) + page + ".pdf";
                        PageDescriptor pd = descriptors.get(page);
                        pd.setUri(pdfFilePath);
                        // Each unrendered page gets its own RenderTask through Weaver. The
                        // descriptor from the map is updated in place with the PDF path, so
                        // the map needs an entry for every page that has a PDF.
                        Weaver.add(new RenderTask(getEpaper().getId(), callback, pd, context));
                    }
                } else {
                    renderCount--;
                }
            }

            // renderCount ends as the number of pages already cached, so this is the rendered
            // share: 30 of 40 pages gives 0.75 and 75. With no pages the quotient is NaN, which
            // the int cast turns into 0.
            float renderedShare = renderCount / (float) pageCount;
            int renderPercent = (int) (100 * renderedShare);
            getLogger().debug("::startRendering, renderCount / pageCount -> " + renderCount + " / " + pageCount + "=" + renderedShare + "(" + renderPercent + "%)");

            endpointCallback.notify(renderPercent);
        });
    }

    /**
     * Prueft, ob die Cachedatei einer Seite brauchbar ist. Fehlende Dateien gelten als nicht gerendert, leere oder zu
     * kleine Cachedateien werden geloescht.
     */
    private boolean isRendered(int page, String pdfPath, File cacheFile) {
        // Any file judged not rendered, whether empty or too small, is deleted at the end so the
        // next check starts from scratch.
        boolean isRendered = cacheFile.exists();

        if (!isRendered) {
            getLogger().info("::isRendered, Seite " + page + " -> Datei existiert nicht. Pfad: " + cacheFile.getAbsolutePath());

        } else if (isRendered && cacheFile.length() == 0) {
            isRendered = false;
            getLogger().info("::isRendered, Seite " + page + " -> Datei ist leer und wird gelöscht. Pfad: " + cacheFile.getAbsolutePath());

        } else {
            long pdfKb = 0;
            long cacheKb = 0;
            long minCacheKb = 30;

            if (pdfPath != null)
                pdfKb = new File(pdfPath).length() / 1024;

            // Mindestgroesse der Cachedatei: ein Fuenftel der PDF-Groesse, bei PDFs ueber 2000 KB fest 300 KB

            if (pdfKb > 0)
                minCacheKb = pdfKb / 5L;

            // Examples: a 1000 KB PDF needs more than 200 KB of cache, a 3000 KB PDF more than 300
            // KB, and a PDF under 1 KB keeps the default of 30 KB.
            if (pdfKb > 2000)
                minCacheKb = 300;

            if (cacheFile.exists())
                cacheKb = cacheFile.length() / 1024;

            if (cacheKb < minCacheKb) {
                getLogger().info("::isRendered, Seite " + page + " -> " + cacheKb + " KB. Kleiner als " + minCacheKb + " KB. Renderingfehler wahrscheinlich, daher wird die Seite als nicht gerendert gewertet und gelöscht.");
            } else if (cacheKb > 0) {
                getLogger().info("::isRendered, Seite " + page + ": " + "\nCache=" + cacheKb + " KB, \nPdf = " + pdfKb + "KB, " + "\nCache : Pdf = " + (cacheKb / (float) pdfKb) + " : 1");
            }

            // The comparison is strict, so a cache file exactly at the minimum also counts as not
            // rendered.
            isRendered = cacheKb > minCacheKb;
        }

        if (!isRendered && cacheFile.exists()) {
            // A failed delete is logged only if the file is still present.
            if (!cacheFile.delete() && cacheFile.exists()) {
                getLogger().error("::isRendered -> Seite " + page + " konnte nicht gelöscht werden.");
            }
        }

        return isRendered;
    }

    public boolean isRendered(PageDescriptor descriptor) {
        boolean result = false;

        // Any exception while resolving the paths is logged, and the page is reported as not
        // rendered.
        try {
            File cacheFile = new File(descriptor.imagePaths().path());
            result = isRendered(descriptor.getPage(), descriptor.getUri(), cacheFile);
        } catch (Exception err) {
            getLogger().error(err);
        }

        return result;
    }

    public boolean isRendered(Context context, int page, String pdfPath) {
        EpaperDirFactory dirFactory = new EpaperDirFactory(context);

        return isRendered(page, pdfPath, dirFactory.getEpaperCacheFile(getEpaper().getId(), page));
    }

    public void storeCurrentPdf(final String url, final String path, final int page, final PdfPageDownloadCallback caller, final ICallback finalCallback) {
        // Exceptions, including an interrupt during the retry pause, are only logged here.
        new ThreadFactory().trigger(() -> {
            try {
                this.retryPdfDownload(url, path, page, caller, finalCallback);
            } catch (Exception e) {
                getLogger().error(e);
            }
        });
    }

    /**
     * @throws InterruptedException
     */
    private File retryPdfDownload(String url, String path, int page, PdfPageDownloadCallback caller, final ICallback finalCallback) throws InterruptedException {
        HttpRequest task = new HttpRequest();
        File pdfFile = task.getPdfFile(url, path, page, caller, finalCallback);

        Logger.getLogger(EpaperCreator.class).debug("::retryPdfDownload -> new HttpRequest().getPdfFile(), page: " + page + ", file name: " + pdfFile.getName() + ", exists: " + pdfFile.exists());

        // Liegt die Datei noch als .temp vor oder fehlt sie, wird nach kurzer Pause ein neuer Downloadversuch gestartet

        while ((new FileSystemHelper().isFileExtensionMatching(pdfFile, ".temp")) || (!pdfFile.exists())) {
            // Retries every 200 ms with no attempt limit, until a file exists whose name does not
            // end in .temp. An interrupt during the pause ends the retries with
            // InterruptedException.
            Thread.sleep(200);
            pdfFile = task.getPdfFile(url, path, page, caller, finalCallback);
        }

        return pdfFile;
    }

    public void getRemainingPdfs(Ereader ereader, String url, int currentPage, int pageCount) {
        if (ereader == null) {
            getLogger().panic("Konnte keinen Download der anderen PDFs anstoßen, da ereader == null");
            return;
        }

        // A download thread is only started when at least one page PDF is missing; with none
        // missing, the e-paper is recorded as saved.
        if (!checkPdfs(ereader.getContext())) {
            PdfDownloadTask task = new PdfDownloadTask(ereader, url, currentPage, pageCount);
            Thread thread = new ThreadFactory().trigger(task);

            // The thread is kept so stopPdfDownloader can stop and interrupt it. Entries stay
            // until that method clears the map.
            downloads.put(thread, task);
        } else {
            int id = getEpaper().getId();
            SharedPrefsController.getInstance().writeEpaperPath(id, new EpaperDirFactory(ereader.getContext()).getEpaperBasePath(id));
        }
    }

    /**
     * prueft, ob die Seiten als PDF verfuegbar sind
     * @param context
     * @return true, wenn alle Seiten als PDF verfuegbar sind
     */
    public boolean checkPdfs(Context context) {
        EpaperDirFactory edf = new EpaperDirFactory(context);
        int pageCount = getEpaper().getEpaperData().getPageListIndex();
        boolean isChecked = true;

        // Stops at the first missing page. Only existence is checked, so a zero-length PDF counts
        // as present here, unlike in pdfExists. With no pages the result is true.
        for (int page = 1; page <= pageCount; page++) {
            File aPdf = edf.getEpaperPdf(getEpaper().getId(), page);

            if (!aPdf.exists()) {
                isChecked = false;
                break;
            }
        }

        getLogger().debug("::checkPdfs -> allPdfsLoaded: " + isChecked);
        return isChecked;
    }

    public Epaper getEpaper() {
        return ePaper;
    }

    public boolean pdfExists(Context context, int page) {
        EpaperDirFactory dirFactory = new EpaperDirFactory(context);
        File pdfFile = dirFactory.getEpaperPdf(getEpaper().getId(), page);

        return pdfFile.exists() && pdfFile.length() > 0;
    }

    public int getRenderProgress(Context context) {
        EpaperDirFactory dirFactory = new EpaperDirFactory(context);
        String cachePath = dirFactory.getEpaperCacheDir(getEpaper().getId());
        File cache = new File(cachePath);

        int pageCount = getEpaper().getEpaperData().getPageListIndex();
        // Every entry of the cache directory counts as a rendered page: 12 files for 48 pages
        // gives 25.
        int progress = (int) (((float) cache.listFiles().length / (float) pageCount) * 100);

        getLogger().debug("::getRenderProgress -> " + progress + "%");
        return progress;
    }

    /**
     * diese Methode prueft, ob eine PDF die typischen Endzeichen besitzt, die auf die Vollstaendigkeit der PDF schliessen
     * lassen. Es ist schnell und leicht zu implementieren, liefert aber nicht zwingend ein sicheres Ergebnis.
     */
    public static boolean validatePdf(File pdfFile) {
        // A missing or empty file, and any exception while reading, leave the result true.
        boolean isValid = true;

        try {
            if (pdfFile.exists() && pdfFile.length() > 0) {
                try (RandomAccessFile file = new RandomAccessFile(pdfFile, "r")) {
                    // Reading starts at the final byte, so last holds at most that one character. A
                    // trailing line break yields an empty string, which is accepted. A file ending in
                    // "%%EOF" without a line break is accepted through the "F" case.
                    file.seek(file.length() - 1);
                    String last = file.readLine();
                    isValid = TextUtils.isEmpty(last) || "%%EOF".equals(last) || "F".equals(last) || "0a".equals(last.substring(Math.max(last.length() - 2, 0)));

                    if (!isValid) {
                        Logger.getLogger(EpaperCreator.class).info("Last line of " + pdfFile.getName() + " is INVALID: " + "\nLine content:'" + last + "'");
                    } else {
                        file.seek(file.length() - 2);
                        Logger.getLogger(EpaperCreator.class).verbose("Last line of " + pdfFile.getName() + " is VALID: " + "\nLast 2 lines:---\n" + "'" + file.readLine() + "'\n" + "'" + last + "'\n---]");
                    }
                }
            }
        } catch (Exception err) {
            Logger.getLogger(EpaperCreator.class).error(err);
        }

        return isValid;
    }

    public void stopPdfDownloader() {
        if (downloads == null) {
            getLogger().error("Konnte PDF-Downloader nicht stoppen");
            return;
        }

        try {
            for (Map.Entry<Thread, PdfDownloadTask> entry : downloads.entrySet()) {
                Thread thread = entry.getKey();
                PdfDownloadTask downloader = entry.getValue();

                // Each task is stopped before its thread is interrupted. The map is emptied only
                // after all entries have been handled.
                downloader.stop();
                thread.interrupt();
            }
            downloads.clear();
        } catch (Exception err) {
            getLogger().error(err);
        }
    }

    /**
     * Liefert die erste vorhandene Vorschaudatei (Vorschaubild, Base64-Datei oder Thumbnail der ersten Seite). Ist keine
     * davon vorhanden, so wird das Vorschaubild im Hintergrund erzeugt; dafuer wird das ePaper bei Bedarf geladen.
     * @return die vorhandene Vorschaudatei oder null
     */
    public static File ensurePreviewImage(Context context, Integer id) {
        EpaperDirFactory dirFactory = new EpaperDirFactory(context);
        File previewImage = dirFactory.getPreviewImage(id);
        File previewImageBase64EncodedString = dirFactory.getPreviewStringFile(id);
        File thumbnail = dirFactory.getEpaperThumbnail(id, 1);
        // Lookup order is preview.jpg, then the Base64 text file, then the thumbnail of page 1.
        // The first existing file is returned.
        File preview = new FileSystemHelper().doesAnyExist(previewImage, previewImageBase64EncodedString, thumbnail);

        // When none exists, this call returns null and the preview is only produced in the
        // background, so it becomes available on a later call.
        if (preview == null) {
            Needle.onBackgroundThread().execute(() -> {
                File json = dirFactory.getEpaperJson(id);
                Epaper epaper = null;

                if (new FileSystemHelper().doesFileExist(json)) {
                    epaper = new Epaper(id, new FileSystemHelper().readStringFromFile(json));
                    if (!epaper.load())
                        epaper = null;
                }

                // EpaperDownloader.start deletes and recreates the ePaper's whole folder, so this
                // path also discards any pages stored so far.
                if (epaper == null) // in diesem Fall gibts noch keine lokale Variante des ePapers -> laden
                    epaper = new EpaperDownloader().start(context, id);

                // The thumbnail map is keyed by page number, starting at 1.
                if (epaper != null && epaper.getEpaperData() != null && epaper.getEpaperData().getThumbUrl().containsKey(1)) {
                    // Vorschaubild aus dem Thumbnail der ersten Seite generieren
                    new PreviewGenerator().generate(context, epaper.getEpaperData().getThumbUrl().get(1), dirFactory.getPreviewImage(id), id, null);
                }
            });
        }

        return preview;
    }

    /**
     * Entfernt die temporaeren Dateien (.temp) im angegebenen Verzeichnis.
     */
    public void clearTempFiles(File path) {
        new FileSystemHelper().deleteFilesInDirMatchingFileExtension(path, ".temp");
    }
}
