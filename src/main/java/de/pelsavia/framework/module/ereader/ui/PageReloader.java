/*
 * Reloads the eReader's current page from scratch. After checking that the reader is complete, it
 * stops the progress display and tells the user. It then deletes the page's cached image and PDF
 * files, releases the page view and shows its preview. Finally it clears Glide's memory and disk
 * caches and asks the page view to load the PDF page again.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.pelsavia.framework.module.ereader.data.EpaperCreator;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.File;

import needle.Needle;

public class PageReloader extends BasicClass
{
    /**
     * Reloads the current page in the ereader.
     * The cached jpg and pdf of the page are deleted, too.
     */
    void doReload(Ereader ereader)
    {
        getLogger().debug("doReload");

        if (!check(ereader))
        {
            getLogger().error("Konnte keinen Reload durchführen");
            return;
        }

        // stops current progress bar
        ereader.showProgressBar(100);
        int currentPage = ereader.getCurrentPage();

        //... delete cache
        Context context = ereader.getContext();
        EpaperCreator creator = ereader.getCreator();
        String toastText = context.getResources().getString(R.string.reload_page_toast_message);
        SystemInterface.showToast(context, toastText, Toast.LENGTH_SHORT);

        PageView pageView = ereader.getCurrentPageView();
        EpaperDirFactory epaperDirFactory = new EpaperDirFactory(context);
        int epaperId = creator.getEpaper().getId();

        // get page cache jpg and pdf
        File jpg = epaperDirFactory.getEpaperCacheFile(epaperId, currentPage);
        File pdf = epaperDirFactory.getEpaperPdf(epaperId, currentPage);

        // delete if exist
        boolean jpgDeleted = jpg.delete();
        boolean pdfDeleted = pdf.delete();

        getLogger().debug("pdfDeleted: " + pdfDeleted + ", jpgDeleted: " + jpgDeleted);

        // delete old data
        pageView.releaseResources();

        // loads preview
        pageView.setPreviewBackgroundBitmap();

        // clear cache
        // start a new thread, because glide is not allow to clean the disk cache in the main thread.
        Needle.onMainThread().execute(() -> Glide.get(context.getApplicationContext()).clearMemory());
        // The disk cache is cleared on a background thread while setPdfPage below runs at once, so
        // the new load does not wait for the clear to finish.
        Needle.onBackgroundThread().execute(() -> Glide.get(context.getApplicationContext()).clearDiskCache());
        pageView.setPdfPage();
    }

    /**
     * Returns true only when the reader and all parts used or needed for a reload are present.
     */
    private boolean check(Ereader ereader)
    {
        if (ereader == null
                || ereader.getContext() == null
                || ereader.getCurrentPageDescriptor() == null
                || ereader.getEreaderLayers() == null
                || ereader.getCreator() == null
                || ereader.getDescriptorMap() == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Deletes the whole folder at the given path; null or empty paths are ignored.
     */
    private void deletePreview(final String bitmapPreviewPath)
    {
        if (bitmapPreviewPath != null && !bitmapPreviewPath.isEmpty())
        {
            FileSystemHelper fileSystemHelper = new FileSystemHelper();
            fileSystemHelper.deleteFolder(new File(bitmapPreviewPath));
        }
    }
}
