/*
 * Checks the storage settings screen: the count and total size of saved e-papers, the free space
 * per storage, and switching storage to the memory card. saved(...) writes a folder with one page
 * file of the given size under the current storage directory and records its path. Earlier paths
 * are cleared first, so the screen sees exactly the e-papers the test made.
 */
package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.CheckBoxPreference;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;

public class SpaceSettingsActivityTest extends SettingsScreens {

    /** An e-paper saved by a download: its folder with one page of the size. */
    private static void saved(int id, long bytes) throws Exception {
        // The folder is eReader/<id> under whichever storage directory is selected now.
        File dir = new File(new FileSystemHelper().storageDirectory(RuntimeEnvironment.getApplication()), "eReader/" + id);
        dir.mkdirs();
        try (RandomAccessFile page = new RandomAccessFile(new File(dir, "1.pdf"), "rw")) {
            // setLength gives the file that size without writing its contents.
            page.setLength(bytes);
        }
        SharedPrefsController.getInstance().writeEpaperPath(id, dir.getPath());
    }

    @Test
    public void showsTheSavedEpapersTheSpaceAndStoresTheStorageChoice() throws Exception {
        startWithConfig();
        // the phone has a memory card
        File card = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        // Marks the first external files directory as mounted, so the screen offers it as the
        // card.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // Writing null for each stored id clears it, so e-papers from before do not count.
        SharedPrefsController.getInstance().getSavedEpaperPaths().keySet()
                .forEach(id -> SharedPrefsController.getInstance().writeEpaperPath(Integer.parseInt(id), null));
        // 2 MiB plus 1 MiB gives the summaries "2" entries and "3 MB".
        saved(501, 2 * 1048576);
        saved(502, 1048576);

        SpaceSettingsActivity screen = Robolectric.buildActivity(SpaceSettingsActivity.class).setup().get();

        assertEquals("2", entry(screen, "Anzahl").getSummary().toString());
        assertEquals("3 MB", entry(screen, "Belegter Speicher").getSummary().toString());
        CheckBoxPreference internal = (CheckBoxPreference) entry(screen, "Interner Speicher");
        CheckBoxPreference external = (CheckBoxPreference) entry(screen, "Speicherkarte");
        // Only the form "<free> von <total> frei." is checked, not the values.
        assertTrue(internal.getSummary().toString().matches(".+ von .+ frei\\."));

        tap(screen, external);

        assertTrue(external.isChecked());
        assertFalse(internal.isChecked());
        // After the tap the selected storage directory is the card's path.
        assertEquals(card.getAbsolutePath(), new FileSystemHelper().storageDirectory(screen));
    }
}
