/*
 * Opens an e-paper in the reader, either from its stored files or after a remote load.
 * isLocalAvailable checks that the folder path stored in the prefs is an existing directory.
 * loadFromLocal parses the stored epaper.json, fetches missing thumbnails with progress, and then
 * passes the e-paper to openEreader. getEpaper loads it from the network through
 * EpaperDownloader.start instead. openEreader attaches a new EpaperCreator to the Ereader before
 * opening it.
 */
package de.pelsavia.framework.module.ereader.data;

import android.app.Activity;
import android.text.TextUtils;

import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.io.File;

/**
 * Ladeklasse, welches die Epaper in Abhaengigkeit definierter Checkoperationen vom lokalen Filesystem oder remote
 * herunterlaedt.
 */
public class EpaperLoader extends BasicClass {

    /**
     * Prueft, ob das in den Prefs hinterlegte Verzeichnis des ePapers auf dem FS vorhanden ist.
     */
    public boolean isLocalAvailable(int id) {
        if (id <= 0) {
            getLogger().panic("epaperId ist ungültig: '" + id + "'");
            return false;
        }

        String logmessage = "Das ePaper";
        String epaperBasePath = SharedPrefsController.getInstance().readEpaperPath(id);

        // Without a stored path, the e-paper counts as not available locally, even if files exist
        // under the default base path.
        if (TextUtils.isEmpty(epaperBasePath)) {
            getLogger().debug(logmessage + " (" + id + ") hat einen leeren Pfad in den Prefs stehen");
            return false;
        }

        File epaperDir = new File(epaperBasePath);
        // Only the existence of the directory is checked, not the files inside it.
        if (epaperDir.isDirectory()) {
            getLogger().debug(logmessage + " (" + id + ") liegt im FS bereits (" + epaperDir.getAbsolutePath() + ")");
        } else {
            getLogger().debug("Das Verzeichnis (" + epaperDir.getAbsolutePath() + ") des ePaper ist nicht vorhanden");
            return false;
        }

        return true;
    }

    boolean loadFromLocal(int id, Ereader ereader, EpaperOpeningRunnable epaperOpeningRunnable, Activity activity) {
        getLogger().debug("loadFromLocal(" + id + ")");

        // An aborted opening returns false before any file is read.
        if (activity == null || epaperOpeningRunnable == null || epaperOpeningRunnable.isAborted()) {
            return false;
        }

        if (id <= 0) {
            getLogger().panic("epaperId ist ungültig: '" + id + "'");
            return false;
        }

        EpaperDirFactory dirFactory = new EpaperDirFactory(activity);
        FileSystemHelper helper = new FileSystemHelper();
        File storedData = dirFactory.getEpaperJson(id);
        // The Epaper is parsed from the stored JSON; whether the file can be read is only checked
        // through load() below.
        Epaper epaper = new Epaper(id, helper.readStringFromFile(storedData));

        boolean epaperLoadedCorrectly = epaper.load();

        // The abort flag is checked again after parsing, so an abort during loading prevents the
        // thumbnail download and the opening.
        if (epaperLoadedCorrectly && !epaperOpeningRunnable.isAborted()) {
            EpaperDownloader.downloadThumbs(activity, epaper, epaperOpeningRunnable);
            // Thumbnails are fetched before the reader opens; openEreader runs even if the
            // thumbnail loop was aborted partway.
            if (!openEreader(epaper, ereader)) {
                return false;
            }
        } else {
            getLogger().error("Fehler oder Abbruch während des Ladevorgangs von Epaper " + id);
            return false;
        }

        return true;
    }

    public Epaper getEpaper(int id, Ereader ereader) {
        // Das ePaper aus dem Netzwerk lesen und die Verzeichnisse anlegen
        return new EpaperDownloader().start(ereader.getContext(), id);
    }

    public boolean openEreader(Epaper epaper, Ereader ereader) {
        try {
            // The creator has to be attached before openEreader is called, and each call wraps the
            // e-paper in a fresh EpaperCreator.
            ereader.setCreator(new EpaperCreator(epaper));
            ereader.openEreader();

        } catch (NullPointerException err) {
            // Any exception during opening, including a null ereader, is logged as a panic and
            // reported as false instead of being thrown.
            getLogger().panic(err);
            return false;
        } catch (Exception err) {
            getLogger().panic(err);
            return false;
        }

        return true;
    }
}
