/*
 * Lazily created singleton that frees storage by deleting saved ePapers, oldest first. initialize
 * runs the check on a new thread. checkSavedEpapers picks the limit according to the storage
 * location and loops until enough space is free or nothing is left to delete.
 */
package de.pelsavia.framework.utility;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.Map;

/**
 * Hält den Speicher frei: ist weniger als INTERNAL_STORAGE_LIMIT (bzw. EXTERNAL_STORAGE_LIMIT) des
 * eReader-Speichers frei, werden die ältesten gespeicherten Ausgaben gelöscht.
 */
public class SpaceClearanceHandler extends BasicClass {

    private static SpaceClearanceHandler instance;

    public static synchronized SpaceClearanceHandler getInstance() {
        if (instance == null) {
            instance = new SpaceClearanceHandler();
        }
        return instance;
    }

    /**
     * Prüft beim Start des Main-Browsers im Hintergrund.
     */
    public void initialize(Activity activity) {
        // Only the application context is captured, so the background thread does not keep the
        // activity alive.
        Context context = activity.getApplicationContext();
        new ThreadFactory().trigger(() -> checkSavedEpapers(context));
    }

    /**
     * synchronized, so a check started during another check waits instead of deleting in parallel.
     */
    public synchronized void checkSavedEpapers(Context context) {
        FileSystemHelper files = new FileSystemHelper();
        String dir = files.storageDirectory(context);
        // Internal storage is recognized only by an exact path match with getFilesDir; any other
        // directory uses the external limit.
        double limit = dir.equals(context.getFilesDir().getAbsolutePath())
                ? BaseClass.INTERNAL_STORAGE_LIMIT : BaseClass.EXTERNAL_STORAGE_LIMIT;
        // Each pass rescans the saved paths and deletes one ePaper. The loop ends when space
        // suffices or no saved entry remains.
        while (isBelowLimit(files, dir, limit)) {
            Map.Entry<String, String> oldest = null;
            for (Map.Entry<String, String> saved : SharedPrefsController.getInstance().getSavedEpaperPaths().entrySet()) {
                // Age is taken from the folder's lastModified. A folder that no longer exists
                // reports 0 and is therefore picked first.
                if (oldest == null || new File(saved.getValue()).lastModified() < new File(oldest.getValue()).lastModified()) {
                    oldest = saved;
                }
            }
            if (oldest == null) {
                return;
            }
            getLogger().info("Speicher knapp, lösche die Ausgabe " + oldest.getKey());
            files.deleteFolder(new File(oldest.getValue()));
            // Writing "" makes getSavedEpaperPaths skip this entry. The next pass cannot pick it
            // again, even if deleteFolder removed nothing.
            SharedPrefsController.getInstance().writeEpaperPath(Integer.parseInt(oldest.getKey()), "");
        }
    }

    private boolean isBelowLimit(FileSystemHelper files, String dir, double limit) {
        long total = files.totalMemory(dir);
        // For example, with a limit of 0.1 and a total of 32000 MB, space counts as short while
        // less than 3200 MB is available. A total of 0 returns false, so nothing is deleted.
        return total > 0 && files.availableMemory(dir) < total * limit;
    }
}
