/*
 * Renders one rectangular patch of a PDF page with MuPDF as a queued task and hands the result to
 * a PatchRenderCallback through the shared PatchData. doWork calls renderPatch, which calls
 * renderBitmap to draw the patch into a new bitmap, then re-encodes that bitmap as JPEG and
 * decodes it into data.bitmap before recycling the drawn bitmap. The task's cancel state is copied
 * into data.isCanceled before each callback, so the receiver can tell a cancelled or failed patch
 * from a finished one. doWork ends by reporting to Weaver.onWorkDone.
 */
package de.pelsavia.framework.module.ereader.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.viewer.MuPDFCore;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.data.PatchData;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.MemoryCounselor;
import de.pelsavia.framework.utility.Weaver;

import java.io.ByteArrayOutputStream;

public class PatchRenderTask extends PagedTask {

    /**
     * The task is keyed by data.key and typed as a patch task, so it shares PagedTask's key
     * handling with page tasks.
     */
    public PatchRenderTask(PatchRenderCallback callback, PatchData data) {
        super(data.key);
        this.taskType   = TaskType.Patch;
        this.callback   = callback;
        this.data       = data;

    }

    /**
     * Set to null after renderPatch reports, and also after renderBitmap reports a failure, so
     * those paths report only once.
     */
    private PatchRenderCallback callback;

    private PatchData data;

    @Override
    protected void doWork() {

        try {

            getLogger().debug("::doWork -> scale: "+data.scale);

            renderPatch();
        } catch (Exception e) {

            getLogger().error("********** Fehler beim Bitmap-Rendering: " + e.getMessage());

            // The task is cancelled and data.isCanceled set before the callback runs, so the
            // receiver sees the exception together with a cancelled patch.
            cancel();
            data.isCanceled = true;
            callback.onPatchRendered(data, e);
        }

        if (isCanceled()) {

            getLogger().debug("::doWork -> isCanceled. scale: "+data.scale);
        }

        // Reached after a caught exception as well, so Weaver is told the task finished either
        // way.
        Weaver.onWorkDone(this);
    }

    private void renderPatch() {

        Bitmap bitmap = renderBitmap();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //  Bisweilen ist der Wert null.
        if (bitmap != null) {

            if(!isCanceled()) {

                // The JPEG round trip at quality 50 makes data.bitmap a new decoded bitmap,
                // independent of the drawn one recycled below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                byte[] imageBytes = baos.toByteArray();
                data.bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                getLogger().debug("::renderPatch -> onPatchRendered. Scale: "+data.scale);
            }

            bitmap.recycle();
        }

        // A patch cancelled during drawing still reaches the callback, with no new data.bitmap and
        // isCanceled true.
        data.isCanceled = isCanceled();
        if (callback != null) callback.onPatchRendered(data, null);
        callback = null;
    }

    private Bitmap renderBitmap() {

        Bitmap bitmap   = null;
        Cookie cookie   = null;
        MuPDFCore core  = null;

        Rect patch      = data.frame;

        try {

            cookie = new Cookie();

            // Memory pressure is reported before allocating the patch bitmap, which takes
            // width*height*4 bytes, e.g. 1 MiB for a 512x512 patch.
            if(MemoryCounselor.shouldClearMemory()) {
                callback.onShouldClearMemory();
            }

            // Under Robolectric unit tests no core is created and the method returns null, so
            // renderPatch only reports the cancel state.
            if(!BuildInfo.isRoboUnitTest()) {
                core            = new MuPDFCore(data.parentUri);

                if(!isCanceled()) {
                    bitmap          = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);

                    // The page is laid out at parentWidth x parentHeight and only the patch region
                    // is copied, e.g. frame (256,0,512,256) on a 1024x1536 parent gives the
                    // 256x256 tile starting at x 256, y 0.
                    core.drawPage(
                            bitmap,
                            1,
                            data.parentWidth, data.parentHeight,
                            patch.left, patch.top, patch.width(), patch.height(),
                            cookie);

                    getLogger().verbose("::renderBitmap. Frame: " + patch.toShortString() + ", parent: " +data.parentWidth+" * "+data.parentHeight);
                }

            }
        } catch (Throwable e) {
            getLogger().error(e);
            cancel();
            data.isCanceled = true;
            callback.onPatchRendered(data, e);
            // Reported here once; renderPatch then reports nothing more.
            callback = null;
        } finally {
            // Releases the core and cookie whether drawing succeeded, threw, or was skipped by
            // cancellation.
            if (core != null) {
                core.onDestroy();
            }

            if (cookie != null) {
                cookie.destroy();
            }
        }

        return bitmap;
    }

    private Logger getLogger() {
        return Logger.getLogger(this);
    }

    /**
     * Returns 0f when there is no patch data.
     */
    public float scale() {

        if (data != null) {
            return data.scale;
        }

        return 0f;
    }
}
