/*
 * Builds every file and directory path of one e-paper from a single base path per id.
 * getEpaperBasePath takes the path stored in the prefs when it is non-empty and the directory is
 * available, otherwise the global eReader base path plus the id and a slash. Each other getter
 * appends a subfolder or file name to that result, so each call reads the prefs again and all
 * paths follow a changed pref at once. createFolders creates the standard folders from these
 * getters, and findEreaderBasePath creates the shared eReader folder under the storage directory.
 */
package de.pelsavia.framework.module.ereader.data;

import android.content.Context;
import android.text.TextUtils;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Verzeichnis-Fabrik fuer die Dateien eines ePapers
 */
public class EpaperDirFactory extends BasicClass {

	/**
	 * The context is held through a WeakReference so this factory does not keep an Activity alive;
	 * context.get() is resolved again on each use and may return null once the context is gone.
	 */
	public EpaperDirFactory(Context context) {
        this.context = new WeakReference<Context>(context);
	}

    // ==============================================================================================
    // Verzeichnisse
    // ==============================================================================================

    /**
     * Liefert den Pfad aus den Prefs, falls dieser vorhanden ist, sonst den Pfad unterhalb des eReader-Basispfads.
     *
     * Wichtig ist, dass mit einem "/" endet
     */
    public String getEpaperBasePath(int id) {
        String configPath = SharedPrefsController.getInstance().readEpaperPath(id);

        // Example of the fallback: id 42 with no pref entry gives the eReader base path followed
        // by "42/". The trailing slash matters because every other path is built by plain string
        // concatenation.
        if (TextUtils.isEmpty(configPath) || !new FileSystemHelper().isDirectoryAvailable(context.get(), configPath))
            configPath = BaseClass.getInstance().getEreaderBasePath() + id + "/";

        return configPath;
    }

    public String getEpaperPdfDir(int id) {
        // Page PDFs are named by page number, e.g. page 3 becomes "<base>pdf/3.pdf".
        return getEpaperBasePath(id) + "pdf/";
    }

    public File getEpaperPdf(int id, int page) {
        return new File(getEpaperPdfDir(id) + page + ".pdf");
    }

    public String getEpaperThumbnailDir(int id) {
        return getEpaperBasePath(id) + THUMBNAIL_FOLDER;
    }

    public File getEpaperThumbnail(int id, int page) {
        return new File(getEpaperThumbnailDir(id) + page + ".jpg");
    }

    public String getEpaperCacheDir(int id) {
        return getEpaperBasePath(id) + CACHE_FOLDER;
    }

    /**
     * Page 5 maps to "<base>cache/5.jpg", the same name that EpaperCreator.startRendering checks
     * to see whether a page is already rendered.
     */
    public File getEpaperCacheFile(int id, int page) {
        return new File(getEpaperCacheDir(id) + page + ".jpg");
    }

    /**
     * Verzeichnis, in dem JSON-Dateien und Vorschaubild mit evtl. weiteren Informationen gespeichert werden
     */
    public String getEpaperDataPath(int id) {
        return getEpaperBasePath(id) + "data/";
    }

    public File getPreviewImage(int id) {
        return new File(getEpaperDataPath(id) + "preview.jpg");
    }

    public File getPreviewStringFile(int id) {
        return new File(getEpaperDataPath(id) + "previewBase64.txt");
    }

    /**
     * Reads the stored Base64 text of the preview from previewBase64.txt in the data folder.
     */
    public String getPreviewAsBase64EncodedString(int id) {
        File file = getPreviewStringFile(id);
        return new FileSystemHelper().readStringFromFile(file);
    }

    public File getEpaperJson(int id) {
        return new File(getEpaperDataPath(id) + "epaper.json");
    }

    /**
     * Datei haelt den Timestamp eines epapers.
     * @param id
     * @return File-Objekt
     */
    public File getEpaperTimestamp(int id) {
        return new File(getEpaperDataPath(id) + "timestamp.txt");
    }

    /**
     * Erstellt die Standard-Verzeichnisse, welche notwendig sind, um das ePaper blättern zu können.
     * 
     * @param id
     *            Id des ePapers
     * @return false, wenn ein Verzeichnis nicht angelegt werden konnte
     */
    public boolean createFolders(int id) {
        boolean success = true;
        String basePath = getEpaperBasePath(id);
        String thumbPath = getEpaperThumbnailDir(id);
        String pdfPath = getEpaperPdfDir(id);
        String dataPath = getEpaperDataPath(id);
        String cachePath = getEpaperCacheDir(id);

        FileSystemHelper fs = new FileSystemHelper();

        // The base folder comes first, so the subfolders are created under it in order.
        String[] paths = new String[]{ basePath, thumbPath, pdfPath, dataPath, cachePath };

        for (String path : paths) {
            File file = new File(path);
            // A folder is created only when the path is not yet a directory; existing folders are
            // left untouched.
            if (!file.isDirectory() || !file.exists()) {
                success = fs.mkdirs(path);

                if (!success) {
                    getLogger().error("Fehler beim Anlegen des Verzeichnis " + path);
                    // Stops at the first folder that cannot be created, so the folders after it in
                    // the list are never attempted.
                    return false;
                }
            }
        }

        return success;
    }

    /**
     * Legt das Verzeichnis 'eReader' im Speicherverzeichnis an und liefert dessen absoluten Pfad.
     */
    String findEreaderBasePath() {
        // The result of storageDirectory depends on the context still being reachable through the
        // weak reference.
        final String base = new FileSystemHelper().storageDirectory(context.get());
        File storage = new File(base + File.separator + "eReader" + File.separator);
        // mkdirs also returns false when the folder already exists, so a false in the log below
        // does not by itself mean failure; the path is returned either way.
        boolean success = storage.mkdirs();

        Logger.getLogger(this).debug("findEreaderBasePath: Pfad erstellt -> " + success);
        return storage.getAbsolutePath();
    }

    // ==============================================================================================
    // Attribute
    // ==============================================================================================

    private final WeakReference<Context> context;
    /**
     * Both folder names end in "/" so page file names can be appended directly.
     */
    private final static String THUMBNAIL_FOLDER  = "thumbnails/";
    private final static String CACHE_FOLDER      = "cache/";
}
