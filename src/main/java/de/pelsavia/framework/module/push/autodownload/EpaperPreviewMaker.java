/*
 * Builds the preview picture for the auto-download info dialog. downloadThumb downloads a
 * thumbnail into the cache directory on a worker thread and crops a top part of it. It then moves
 * to the main thread, where getResizedBackgroundBitmap draws that crop onto the newspaper
 * background drawable. getResizedGradientBitmap scales the gradient drawable to the same width as
 * the background. The optional callback receives both bitmaps first, and setBitmap then applies
 * each one as a view background.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BitmapUtils;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.File;

public class EpaperPreviewMaker extends BasicClass {

    /**
     * Downloads the thumbnail url
     *
     * @param context
     * @param imageView
     * @param gradientOverlay
     * @param thumbnail_url
     * @param callback
     */
    public void downloadThumb(final Context context, final ImageView imageView, final ImageView gradientOverlay,
                              final String thumbnail_url, final ICallback callback) {

        // With no url, the method returns before any thread starts, so the callback is never
        // called and the views stay unchanged.
        if (thumbnail_url == null) {
            getLogger().error("Konnte das Vorschaubild nicht laden, da die Url nicht vorhanden war.");
            return;
        }

        ThreadFactory threadFactory = new ThreadFactory();
        threadFactory.trigger(() -> {
            try {
                BitmapUtils bitmapUtils = new BitmapUtils();

                // The context is used on the worker thread. If it is null, the exception is caught
                // below and only logged.
                String cacheDir = context.getCacheDir().toString() + File.separator;

                // delete old files
                File oldFile = new File(cacheDir, "auto_download_info.jpg");
                // Every call reuses the same cache file name, so the previous thumbnail is removed
                // before the new download writes it.
                if (oldFile.exists()) {
                    oldFile.delete();
                }

                File file = new HttpRequest().getFile(thumbnail_url, cacheDir, "auto_download_info.jpg", null, null);

                // A failed download also ends without calling the callback or touching the views.
                if (file == null) {
                    getLogger().error("Konnte des Vorschaubild für die ePaper Ausgabe nicht herunterladen");
                    return;
                }

                Bitmap bigBitmap = bitmapUtils.getBitmapFromDisk(file.getAbsolutePath());

                // calculate a smaller piece of the bigger bitmap
                float restTop = 1f;
                // Wider images get a larger crop value. An aspect ratio of 1.36 gives restTop 2,
                // so 110 is passed on instead of 55. Ratios at or below 0.68 keep 55.
                if (bitmapUtils.getAspectRatio(bigBitmap) > 0.68f) {
                    restTop = bitmapUtils.getAspectRatio(bigBitmap) / 0.68f;
                }

                final Bitmap smallerBitmap = bitmapUtils.getPartOfBitmap(bigBitmap, (int) (55 * restTop));

                // recycle bigBitmap
                bigBitmap.recycle();

                // Compositing, the callback and the view updates all run on the main looper,
                // because views may only be changed there.
                new Handler(Looper.getMainLooper()).post(() -> {

                    Bitmap bm = getResizedBackgroundBitmap(context, smallerBitmap);
                    final Bitmap gradientBitmap = getResizedGradientBitmap(context);

                    // Either bitmap may be null here. The callback is told before the views are
                    // set.
                    if (callback != null) {
                        callback.notify(bm, gradientBitmap);
                    }

                    setBitmap(imageView, bm);
                    setBitmap(gradientOverlay, gradientBitmap);
                });

            } catch (Exception e) {
                getLogger().error(e);
            }
        });
    }

    /**
     * Resizes and changes the background bitmap and the given bitmap
     *
     * @param bm      the bitmap to put on the background
     * @param context
     * @return the resized bitmap or null
     */
    public Bitmap getResizedBackgroundBitmap(Context context, Bitmap bm) {

        if (bm == null || context == null) {
            getLogger().error("getResizedBackgroundBitmap: bm -> " + bm + ", context -> " + context);
            return null;
        }

        BitmapUtils bitmapUtils = new BitmapUtils();
        Resources resources = context.getResources();

        final Bitmap resizedBm;

        try {
            Bitmap bitmap = bitmapUtils.getBitmapFromResource(resources,
                    R.drawable.ic_newspaper_background);
            // The background is scaled to the dimension width, and the returned composite is this
            // scaled bitmap.
            resizedBm = bitmapUtils.scaleBitmapByWidth(bitmap, getNewWidthOfBackground(resources));

            final int dW = (int) resources
                    .getDimension(R.dimen.auto_download_info_dialog_distance_preview_width);
            final int dH = (int) resources
                    .getDimension(R.dimen.auto_download_info_dialog_distance_preview_height);

            int left = (int) resources.getDimension(R.dimen.auto_download_info_dialog_margin_preview_left);
            int top = (int) resources.getDimension(R.dimen.auto_download_info_dialog_margin_preview_top);

            // The preview is fitted to the background minus the two distance dimensions. A 300x400
            // background with dW 40 and dH 60 gives a 260x340 preview.
            bm = bitmapUtils.setMeasure(bm, resizedBm.getWidth() - dW, resizedBm.getHeight() - dH);

            // The result of makeOverlay is not used. The method returns resizedBm, with the
            // preview placed at the left and top margins.
            bitmapUtils.makeOverlay(resizedBm, bm, left, top);

        } catch (Exception e) {
            // Any failure while loading or scaling returns null. setBitmap then logs it and leaves
            // the view as it is.
            getLogger().error(e);
            return null;
        }

        return resizedBm;
    }

    /**
     * Gets the resized gradient bitmap
     *
     * @param context
     * @return mutable bitmap resized or null
     */
    public Bitmap getResizedGradientBitmap(Context context) {

        if (context == null) {
            getLogger().error("getResizedGradientBitmap: context == null");
            return null;
        }

        BitmapUtils bitmapUtils = new BitmapUtils();
        Resources resources = context.getResources();

        Bitmap bitmap = bitmapUtils.getBitmapFromResource(resources,
                R.drawable.ic_newspaper_background_gradient);
        return bitmapUtils.scaleBitmapByWidth(bitmap, getNewWidthOfBackground(resources));
    }

    /**
     * Sets the bitmap to the background
     *
     * @param imageView
     * @param bm
     */
    public void setBitmap(ImageView imageView, Bitmap bm) {

        if (bm == null || imageView == null) {
            getLogger().error("setBitmap: bm -> " + bm + ", imageView -> " + imageView);
            return;
        }

        // Versions before Jelly Bean use setBackgroundDrawable. Later ones use setBackground,
        // which that release added.
        if (new BuildInfo().getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackgroundDrawable(new BitmapDrawable(imageView.getContext().getResources(), bm));

        } else {

            // recycle old bitmap to save the memory
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bmDrawable = (BitmapDrawable) imageView.getDrawable();
                Bitmap bmReady = bmDrawable.getBitmap();

                if (bmReady != null) {
                    bmReady.recycle();
                }
            }

            imageView
                    .setBackground(new BitmapDrawable(imageView.getContext().getResources(), bm));
        }
    }

    /**
     * Calculates the new width of the background.
     *
     * @param resources
     * @return
     */
    private int getNewWidthOfBackground(Resources resources) {

        // The same width is used for the background and the gradient, so both bitmaps come out
        // equally wide.
        return (int) resources
                .getDimension(R.dimen.auto_download_info_dialog_width_background);

    }

}
