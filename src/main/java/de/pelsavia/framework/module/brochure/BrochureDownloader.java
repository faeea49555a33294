package de.pelsavia.framework.module.brochure;

import android.content.Context;

import de.pelsavia.framework.module.ereader.data.Epaper;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.data.EpaperDownloader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads brochures like e-papers (description, thumbnails, page PDFs) into the library, off the
 * calling thread; the callback gets each one's preview and is told once when any arrived.
 */
public class BrochureDownloader extends BasicClass {

    /** The ids may be numbers or their text; none (or null) downloads nothing. */
    public void load(Context context, List<?> ids, BrochurePreviewMaker.IBrochurePreviewCallback callback) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<?> brochures = new ArrayList<>(ids);
        new ThreadFactory().trigger(() -> {
            boolean any = false;
            for (Object brochureId : brochures) {
                int id = Integer.parseInt(String.valueOf(brochureId));
                Epaper epaper = new EpaperDownloader().start(context, id);
                if (epaper == null) {
                    getLogger().error("Prospekt " + id + " konnte nicht geladen werden");
                    continue;
                }
                EpaperDownloader.downloadThumbs(context, id, UtilsMap.getMapValuesAsList(epaper.getEpaperData().getThumbUrl()));
                EpaperDownloader.downloadPdfFiles(context, id, UtilsMap.getMapValuesAsList(epaper.getEpaperData().getPdfUrl()));
                SharedPrefsController.getInstance().writeEpaperPath(id, new EpaperDirFactory(context).getEpaperBasePath(id));
                callback.finished(new BrochurePreviewMaker().make(context, id));
                any = true;
            }
            if (any) {
                callback.notifyUser();
            }
        });
    }
}
