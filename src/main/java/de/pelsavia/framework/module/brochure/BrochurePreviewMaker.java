package de.pelsavia.framework.module.brochure;

import android.content.Context;
import android.graphics.Bitmap;

import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.utility.BitmapUtils;

/**
 * Makes a downloaded brochure's preview from the thumbnail of its first page.
 */
public class BrochurePreviewMaker {

    /** Told of each brochure made and, once, that brochures arrived. */
    public interface IBrochurePreviewCallback {
        void notifyUser();

        void finished(Brochure brochure);
    }

    public Brochure make(Context context, int id) {
        Bitmap preview = new BitmapUtils().getBitmapFromDisk(new EpaperDirFactory(context).getEpaperThumbnail(id, 1).getAbsolutePath());
        return new Brochure(preview != null ? preview : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    }
}
