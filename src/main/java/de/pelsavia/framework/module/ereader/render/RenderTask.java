package de.pelsavia.framework.module.ereader.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Debug;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.viewer.MuPDFCore;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.analytics.MemoryLogger;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFSettings;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.utility.Weaver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Renders a whole ePaper page to "<pageNumber>.jpg" in the cache directory of the ePaper and
 * reports the path through the callback.
 */
public class RenderTask extends PagedTask implements Runnable {

    private RenderTaskCallback callback;

    private PageDescriptor descriptor;

    private String imageFileName;

    private Integer epaperId;

    private Throwable error = null;

    /** Set on the task queued again after a failure; it is not queued once more. */
    private boolean isRetry = false;

    private final WeakReference<Context> context;

    private final Logger logger;

    public RenderTask(Integer epaperId, RenderTaskCallback callback, PageDescriptor descriptor, Context context) {

        super(descriptor.getPage());
        this.epaperId       = epaperId;
        this.callback       = callback;
        this.descriptor     = descriptor;
        this.context        = new WeakReference<>(context.getApplicationContext());
        this.logger         = Logger.getLogger(this);
    }

    /**
     * Hauptroutine des Runnables. Versucht, die jpg-Datei der Seite eines ePapers zu rendern und zu speichern. Sollte das Rendern fehlschlagen, so wird ein neuer Task angelegt.
     */

    @Override
    public void doWork() {
        Bitmap bitmap = null;

        try {

            // Only has an effect while a debugger is attached; the worker then blocks until it is
            // ready.
            if (Debug.isDebuggerConnected()) {
                Debug.waitForDebugger();
            }

            EpaperDirFactory facotry = new EpaperDirFactory(context.get());
            String epaperCacheDir = facotry.getEpaperCacheDir(epaperId);

            imageFileName = pageNumber + ".jpg";

            logger.debug("::doWork -> Seite "+pageNumber+", Datei -> "+imageFileName);

            // Both checks treat an empty file as missing.
            boolean jpgExists = exists(epaperCacheDir + imageFileName);
            boolean pdfExists = exists(descriptor.getUri());

            // An existing JPEG does not prevent rendering; it is overwritten when the PDF exists
            // and the task is not cancelled.
            if (!isCanceled() && pdfExists) {
                bitmap = render();
            } else if (!pdfExists) {
                logger.info("Seite " + pageNumber + ": Rendering wird nicht gestartet, keine Pdf-Datei vorhanden");
            } else {
                // Reached only when the task is cancelled while the PDF exists; an existing JPEG
                // is then still reported.
                logger.info("Seite " + pageNumber + ": Rendering wird nicht gestartet: pdfExists: "+pdfExists +", jpgExists == "+jpgExists+", isCanceled == "+isCanceled()) ;
                if(jpgExists && callback != null) {
                    callback.onPdfRendered(pageNumber, epaperCacheDir + imageFileName);
                }
            }

            if (!isCanceled()) {

                if (bitmap != null) {
                    String imagePath = save(bitmap, new File(epaperCacheDir + imageFileName));
                    // A failed write (null path) is neither stored nor reported as rendered.
                    if(imagePath != null) descriptor.imagePaths().setPath(imagePath);
                    if(callback != null && imagePath != null) {
                        logger.info("RenderTask abgeschlossen -> starte callback.onPdfRendered. imagePath: " + imagePath);
                        callback.onPdfRendered(pageNumber, imagePath);
                    }
                }

                /*  Sollte das Rendern misslungen sein, so wird der Task
                 *  in dieser If-Bedingung neu begonnen.
                 */

                else if (error != null) {
                    logger.error("Rendering für Seite " + pageNumber + " wird nach Fehler neu gestartet.");

                    //  Kurz warten, bevor der Task neu eingereiht wird.
                    Thread.sleep(200);
                    // A retry happens only when no bitmap was produced and render recorded an
                    // error. The failure enqueues one more task with the same inputs, a failing
                    // retry none.
                    Weaver.remove(this);

                    // The retry must run before context.clear() below, and is skipped once the
                    // context has been collected.
                    if(context.get()!=null && !isRetry) {
                        RenderTask retry = new RenderTask(epaperId, callback, descriptor, context.get());
                        retry.isRetry = true;
                        Weaver.add(retry);
                    }
                }
            }
        } catch (Exception e) {
            cancel();
            logger.error(e);
        }

        // The image is already written to the file, so the bitmap is no longer needed.
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Releases context and callback so a finished task keeps neither alive.
        context.clear();
        callback = null;

        Weaver.onWorkDone(this);
    }

    /**
     * True only for an existing file with a length above zero. A null name makes File throw
     * NullPointerException, which is logged and yields false.
     */
    private boolean exists(String fileName) {

        boolean exists = false;

        try {

            File file = new File(fileName);
            exists = file.exists() && file.length() > 0;
            if(file.exists() && file.length() == 0) {
                logger.error(fileName +": Datei existiert, aber ist leer. Seite: "+pageNumber);
            }
        } catch (NullPointerException npe) {

            logger.error("Fehler beim Prüfen, ob es die File mit folgendem Pfad gibt: " + fileName);
        }

        return exists;
    }

    private Bitmap render() {

        float renderQuality = MuPDFSettings.getInstance().getRenderQuality();

        Point backgroundSize    = MuPDFSettings.getInstance().getBackgroundSize(renderQuality, descriptor);
        Bitmap bitmap           = null;

        // Without a size nothing is rendered and error stays null, so doWork does not retry.
        if(backgroundSize != null) {
            int imageWidth  = backgroundSize.x;
            int imageHeight = backgroundSize.y;

            bitmap = render(imageWidth, imageHeight, 0,0, imageWidth, imageHeight);

        } else {

            Logger.getLogger(this).error("size == null, kann Rendering nicht starten.");
        }

        return bitmap;
    }

    /**
     * pageW and pageH are the full page size; the patch rectangle selects the part drawn into a
     * bitmap of patchW by patchH.
     */
    public Bitmap render(int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {

        Bitmap bitmap           =  null;
        MuPDFCore core          = null;
        Cookie cookie           = new Cookie();

        try {
            core = new MuPDFCore(descriptor.getUri());

            logger.verbose("********************************************");
            logger.verbose("Rendering Seite "+pageNumber+": Beginn");
            logger.verbose("Speicherverbrauch vor Rendering:");
            MemoryLogger.logUsage();

            if(!isCanceled()) {
                bitmap =  Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);

                if(exists(new EpaperDirFactory(context.get()).getEpaperCacheDir(epaperId) + imageFileName)) {
                    core.updatePage( bitmap, 1, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
                } else {
                    core.drawPage( bitmap, 1, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
                }

                logger.verbose("Rendering Seite "+pageNumber+": Ende.");

            } else {
                logger.verbose("Rendering Seite "+pageNumber+": Abbruch.");
            }
        } catch (Throwable t) {

            // Throwable also catches OutOfMemoryError. The stored error makes doWork retry, but
            // only if no bitmap was created.
            logger.error(t);
            error = t;

        }

        // Runs after every outcome because the catch above swallows all failures.
        cookie.destroy();

        if (core != null) {
            core.onDestroy();
            Logger.getLogger(this).debug("MuPdf Core destroyed.");
        }

        if(bitmap == null) {
            logger.error("Fehler in RenderTask::render, bitmap == null.");
        } else {
            logger.verbose("bitmap::getByteCount: " + bitmap.getByteCount());
        }

        logger.verbose("********************************************");
        return bitmap;
     }

    /**
     *  Wird von @see RenderTask::doWork aufgerufen, sobald die pdf auf Seitenebene in eine Jpg-Datei umgewandelt wurde
     *  Speichert die jpg-Information in einer Datei im lokalen Speicher des Devices
     *
     * @param bitmap        Die jpg-Daten, die gespeichert werden sollen
     * @param file          Die Datei, in der die jpg gespeichert werden soll
     * @return              Der absolute Pfad zur Jpg-Datei, oder null bei einem Fehler
     */

    private String save(Bitmap bitmap, File file) {

        //  Standard - jpg-Information der Pdf-Datei in einer Datei speichern
        //
        String file_path = null;
        FileOutputStream outStream = null;

        try {

            outStream = new FileOutputStream(file);

            //  komprimiert die Bilddaten und schreibt sie in den OutputStream (und damit letztendlich in die Datei)
            //
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            file_path = file.getAbsolutePath();

        } catch (Exception e) {
            logger.error(e);
        } finally {

            // Closing in finally releases the file handle even when compress throws.
            if (outStream != null) {

                try {
                    outStream.close();
                } catch (Throwable t) {
                    logger.error(t);
                }
            }
        }
        return file_path;
    }
}
