/*
 * Shows one reader page as a layered Android view: a background image view that Glide fills with a
 * low-quality preview or a rendered high-resolution page image, an optional overlay that draws
 * search hits, a patch controller that renders sharper tiles while zoomed in, and interactive
 * layers. Layout and visibility events call setBackgroundBitmap, which chooses between preview,
 * high-res image and a PDF render based on what is drawn, its quality and the page key of the last
 * request. Render callbacks (onPdfRendered, onPatchesRendered) feed back into that choice. Most
 * work is posted to the main thread, and destroy nulls the reader, which later calls check before
 * touching it.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.artifex.mupdf.fitz.Quad;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.PageData;
import de.pelsavia.framework.module.ereader.render.Quality;
import de.pelsavia.framework.module.ereader.render.RenderTaskCallback;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.module.ereader.ui.EventOmitter;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.utility.MemoryCounselor;

import java.io.File;

import needle.Needle;

public class PageView extends RelativeLayout implements IPageView, IPageViewLayer, RenderTaskCallback {
    private static final int HIGHLIGHT_COLOR = 0x802572AC;
    protected PageDescriptor descriptor;
    /**
     * Starts empty so the drawing loops and length checks work before any search; setSearchBoxes
     * replaces it with a copy.
     */
    Quad[] searchBoxes = new Quad[0];
    /**
     * While empty, onDraw skips the rounded highlight pass and only draws the hit markers.
     */
    String highlightColor = "";
    /**
     * Pixel amount added on every side of each highlight rectangle after it is scaled from page
     * points.
     */
    int highlightMargin = 0;
    /**
     * Set true as soon as resources are released and false once a high-res image has been handed
     * to Glide.
     */
    boolean isPageBlank;
    private OpaqueImageView backgroundBitmapHolder;
    private View searchView;
    private Handler handler = new Handler(Looper.getMainLooper());
    private PatchViewController patchViewController = null;
    private InteractiveLayerManager layerManager;
    /**
     * Only while true does onLayout hand page data to the patch grid; otherwise the grid is laid
     * out with null.
     */
    private boolean isStable;
    /**
     * Makes onLayout call setBackgroundBitmap only until the first attempt; destroy resets it to
     * false.
     */
    private boolean areImagesAdded = false;
    /**
     * Zoom factor: above 1 patch rendering starts, at 1 patches are cleared, and the high-res
     * decode size is divided by it.
     */
    private float scale = 1;
    /**
     * Page whose high-res load is queued or running on the main thread, 0 otherwise;
     * setBackgroundBitmap skips its page while it matches.
     */
    private int currentlySettingPage = 0;
    private Ereader ereader;
    /**
     * Builder of the last high-res load, carrying a PageKey signature; preview loads and clears
     * null it so the page key counts as changed.
     */
    private RequestBuilder<Drawable> glideRequest = null;
    /**
     * Lets clearBackgroundBitmap clear the image even of the current page during teardown.
     */
    private boolean destroying = false;

    public PageView(PageDescriptor descriptor, Ereader ereader) {
        super(ereader.getContext());
        // A null descriptor is replaced by an empty one so later getPage calls do not need null
        // checks.
        this.descriptor = descriptor != null ? descriptor : new PageDescriptor();
        this.ereader = ereader;
        this.layerManager = new InteractiveLayerManager(this);
        initBackgroundBitmapHolder();
        // The image view is added via post, so it joins the hierarchy on the view's message queue
        // after construction has returned.
        post(() -> addView(backgroundBitmapHolder));
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private void initBackgroundBitmapHolder() {
        backgroundBitmapHolder = new OpaqueImageView(ereader.getContext());
        // FIT_START scales the page image keeping its aspect ratio and pins it to the top-left
        // corner.
        backgroundBitmapHolder.setScaleType(ImageView.ScaleType.FIT_START);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    private PageData getPageData() {
        // Snapshot handed to the patch controller: size, reader frame in this view's coordinates,
        // URI and current zoom.
        PageData.Builder builder = new PageData.Builder();

        builder.ePaperId(ereader().getCreator().getEpaper().getId());
        builder.width(getWidth());
        builder.height(getHeight());
        builder.visibleFrame(getVisibleFrame());
        builder.uri(getPageDescriptor().getUri());
        builder.scale(this.scale);

        return builder.build();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getSize(widthMeasureSpec, Axis.X),
                getSize(heightMeasureSpec, Axis.Y));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        getLogger().verbose("::onLayout, page " + (descriptor != null ? descriptor.getPage() : 0));
        // Children are only laid out for a non-empty size, and an exception there is logged so the
        // background step below still runs.
        int width = r - l;
        int height = b - t;

        if (width > 0 && height > 0) {
            try {
                if (this.searchView != null) {
                    searchView.layout(0, 0, width, height);
                }

                if (backgroundBitmapHolder != null) {
                    backgroundBitmapHolder.layout(0, 0, width, height);
                }

                if (patchViewController != null) {
                    patchViewController.layoutGrid(isStable ? getPageData() : null);
                }
                layerManager.layout(width, height);
            } catch (Exception e) {
                getLogger().error(e);
            }
        }

        // Runs once per view even for a zero size; setBackgroundBitmap itself sets the flag before
        // its page-window check.
        if (!areImagesAdded) {
            setBackgroundBitmap();
        }
    }

    //region bitmaps

    public void releaseResources() {
        // The blank flag is set at once; the clearing itself runs later on the UI thread, where
        // clearBackgroundBitmap keeps the current page's image.
        try {
            isPageBlank = true;
            post(() -> {
                clearBackgroundBitmap();
                getLogger().verbose("::releaseResources -> clearPatchViewController");
                clearPatchViewController(true);
                layerManager.removeViews();
                // Fills in a missing page size from the reader frame so a later UNSPECIFIED
                // measure still has a size.
                if (descriptor.getPageSize() == null) {
                    descriptor.setPageSize(ereader().pageFrameSize());
                }
            });
        } catch (Exception e) {
            Logger.getLogger(PageView.class).panic(e);
        }
    }

    public void setBackgroundBitmap() {
        areImagesAdded = true;
        // Only the current page and its direct neighbours load a background, and none once destroy
        // has let go of the reader. areImagesAdded is set before this check, so onLayout does not
        // retry for pages outside that window.
        if (ereader() == null || Math.abs(ereader().getCurrentPage() - descriptor.getPage()) > 1) {
            return;
        }

        getLogger().debug("::setBackgroundBitmap on page " + descriptor.getPage());
        // The progress bar is shown only for the page on screen, which hides it when its image or
        // patches arrive.
        if (ereader() != null && ereader().getCurrentPage() == descriptor.getPage())
            ereader().showProgressBar(500);

        try {
            // The holder is null after destroy; it is rebuilt, added on the queue and a layout is
            // requested so it gets a size.
            if (backgroundBitmapHolder == null) {
                initBackgroundBitmapHolder();
                post(() -> addView(backgroundBitmapHolder));
                requestLayout();
                getLogger().debug("::setBackgroundBitmap -> backgroundBitmapHolder == null, initializing and requesting layout");
            }

            // The currentlySettingPage check stops a second high-res load while one for this page
            // is still queued.
            if (backgroundBitmapHolder != null && ereader() != null && currentlySettingPage != descriptor.getPage()) {
                Drawable drawable = backgroundBitmapHolder.getDrawable();
                Quality quality = backgroundBitmapHolder.quality();
                boolean isRendered = ereader().getCreator().isRendered(descriptor);
                boolean hasPageKeyChanged = hasPageKeyChanged();

                // Nothing drawn yet: a rendered page loads the high-res image and search overlay,
                // otherwise the preview shows while the PDF page renders.
                if (drawable == null) {
                    if (isRendered) {
                        setHighResBackgroundBitmap();
                        showSearchResults();
                    } else {
                        setPreviewBackgroundBitmap();
                        setPdfPage();
                    }
                } else if (quality != Quality.NORMAL || hasPageKeyChanged) {
                    if (isRendered) {
                        setHighResBackgroundBitmap();
                        showSearchResults();
                    } else {
                        if (hasPageKeyChanged) setPreviewBackgroundBitmap();

                        setPdfPage();
                    }
                } else {
                    ereader().hideProgressBar();
                }

                // Unzoomed pages drop their patch tiles, since the full image already covers the
                // view.
                if (scale == 1) {
                    getLogger().verbose("::setBackgroundBitmap, scale == 1 -> clearPatchViewController");
                    clearPatchViewController(false);
                }
            }
        } catch (Exception e) {
            getLogger().error(e);
            // Resets the guard so a failed attempt does not block later calls for this page.
            currentlySettingPage = 0;
        }
    }

    private boolean hasPageKeyChanged() {
        // Compares the last high-res request's signature with a PageKey for the current page; no
        // request at all counts as changed.
        if (glideRequest != null)
            return !glideRequest.getSignature().equals(new PageKey(descriptor.getPage()));
        else
            return true;
    }

    @Override
    public void onPdfRendered(int page, String imagePath) {
        getLogger().info("PageView::onPdfRendered → imagePath = " + imagePath + ",  descriptor == " + descriptor);
        if (ereader() != null && ereader().getCreator().isRendered(getContext(), page, imagePath)) {
            if (descriptor != null && !TextUtils.isEmpty(imagePath))
                descriptor.imagePaths().setPath(imagePath);

            ereader().renderMissingCacheFiles();
        } else {
            setPdfPage();
        }
    }

    public void setPdfPage() {
        // Notifies the reader first, then renders the local PDF with this view as callback, or
        // stores the PDF and re-runs setBackgroundBitmap.
        int page = descriptor.getPage();
        if (ereader() != null) {
            ereader().onRenderBackground(descriptor);
            if (ereader().getCreator().pdfExists(getContext(), page)) {
                ereader().renderPdf(this, page);
            } else {
                ereader().storeAndRenderPdf((p, path) -> post(this::setBackgroundBitmap), page);
            }
        }
    }

    //endregion

    //region search boxes

    public void setSearchBoxes(Quad[] newSearchBoxes) {
        if (newSearchBoxes != null) {
            // A null argument keeps the previous boxes; the clone keeps later changes to the
            // caller's array out of the overlay.
            searchBoxes = newSearchBoxes.clone();
        }
        bringSearchViewToFront();
    }

    public void deleteSearchBoxes() {
        // Runs on the main thread via Needle; only the overlay view is removed, the boxes and the
        // searchView field stay.
        Needle.onMainThread().execute(() -> {
            if (searchView != null) {
                removeView(searchView);
                invalidate();
            }
        });
    }

    //endregion

    @Override
    public Rect getVisibleFrame() {
        // The reader frame expressed in this view's coordinates, e.g. left -300, top 0 and a
        // 1080x1920 frame give Rect(300, 0, 1380, 1920).
        Point pageSize;
        if (ereader() != null)
            pageSize = ereader().pageFrameSize();
        else
            pageSize = new Point();

        return new Rect(-getLeft(), -getTop(),
                pageSize.x - getLeft(), pageSize.y - getTop());
    }

    @Override
    public int getPage() {
        return this.descriptor.getPage();
    }

    @Override
    public Activity getActivity() {
        if (ereader() == null) getLogger().error("::getActivity -> ereader == null!");
        return ereader() != null ? ereader().getActivity() : null;
    }

    public void renderPatches(float scale) {
        // The scale is stored before the reader check, so zoom-dependent code sees it even if
        // rendering is skipped.
        this.scale = scale;

        if (ereader() == null) {
            getLogger().error("Konnte das Rendering des sichtbaren Bereichs nicht durchführen, da die Referenz auf den Controller fehlt.");
            return;
        }

        handler.post(() -> ereader().onRenderBackground(PageView.this.descriptor));

        // The controller is created lazily and only used above scale 1; at 1 or below only the
        // reader notification happens.
        if (scale > 1) {
            if (patchViewController == null && ereader() != null) {
                patchViewController = new PatchViewController(this);
            }

            patchViewController.render(getPageData(), PatchViewController.RenderStatus.VisibleFrame);
        }
    }

    @Override
    public PageDescriptor getPageDescriptor() {
        // Never returns null, so callers can read page fields directly.
        return descriptor == null ? new PageDescriptor() : descriptor;
    }

    public void clearBackgroundBitmap() {
        // The current page keeps its image unless destroy is running; other pages release theirs.
        if (!destroying && ereader() != null && ereader().getCurrentPage() == descriptor.getPage()) {
            Logger.getLogger(this).debug("::clearBackgroundBitmap -> won'nt clear current view, page " + descriptor.getPage());
            return;
        }

        try {
            EreaderActivity activity = ereader().getActivity();
            if (backgroundBitmapHolder != null) {
                // With no activity or a destroyed one Glide cannot be used, so the holder is
                // cleared directly.
                if (activity == null || activity.isDestroyed()) {
                    backgroundBitmapHolder.clear();
                } else {
                    Logger.getLogger(this).debug("::clearBackgroundBitmap -> Glide::clear, page " + descriptor.getPage());
                    try {
                        Glide.with(activity).clear(backgroundBitmapHolder);
                        // Clearing the request makes hasPageKeyChanged report a change, so the
                        // next setBackgroundBitmap reloads.
                        glideRequest = null;
                    } catch (Exception ex) {
                        getLogger().error(ex);
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger(PageView.class).error(e);
        }
    }

    @Override
    public Ereader ereader() {
        return this.ereader;
    }

    public void hideUrlContentLayer() {
        layerManager.hideUrlContentLayer();
    }

    @Override
    public void drawInteractiveLayers() {
        layerManager.draw();
    }

    public void hideInteractiveLayers() {
        this.layerManager.removeViews();
    }

    public void onPageClick(PointF point) {
        layerManager.checkClickPoint(point);
    }

    private Logger getLogger() {
        return Logger.getLogger(this);
    }

    private void runLastOnEventOmitter(String threadName, Runnable threadRunnable, long delay) {
        EventOmitter eventOmitter = EventOmitter.get();
        eventOmitter.runLast(threadName, threadRunnable, delay);
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setHighlightMargin(int highlightMargin) {
        this.highlightMargin = highlightMargin;
    }

    public void setPreviewBackgroundBitmap() {
        // Runs on the UI thread and loads the preview without memory or disk cache; LOW quality
        // makes the next setBackgroundBitmap upgrade it.
        post(() -> {
            EreaderActivity activity = ereader().getActivity();
            if (backgroundBitmapHolder != null && descriptor.imagePaths() != null
                    && !TextUtils.isEmpty(descriptor.imagePaths().previewPath())
                    && activity != null && !activity.isDestroyed()) {
                RequestManager glideRequestManager = Glide.with(activity);
                glideRequest = null;

                glideRequestManager
                        .load(descriptor.imagePaths().previewPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(backgroundBitmapHolder);
                backgroundBitmapHolder.setQuality(Quality.LOW);
            }
        });
    }

    /**
     * sets the view's background to the high-res page image, or renders the PDF page if the image is missing
     */
    public void setHighResBackgroundBitmap() {
        // Page and path are captured now so the posted load uses the values of this call even if
        // the descriptor is swapped meanwhile.
        final int page = descriptor.getPage();
        final String imagePath = this.descriptor.imagePaths().path();
        getLogger().debug("::setHighResBackgroundBitmap on page " + page);

        // The memory check runs before posting; the warning toast is shown inside the posted block
        // only if memory was cleared.
        boolean glideMemoryCleared = MemoryCounselor.clearGlideMemoryIfCritical(ereader().getActivity());

        post(() -> {
            currentlySettingPage = page;
            if (ereader() != null && !ereader().isDestroyed() && backgroundBitmapHolder != null) {
                if (glideMemoryCleared)
                    ereader().showMemoryCriticalToast();

                if (new File(imagePath).exists()) {
                    final EreaderActivity activity = this.ereader().getActivity();
                    if (activity == null) {
                        clearBackgroundBitmap();
                        currentlySettingPage = 0;
                        return;
                    }
                    RequestManager glideRequestManager = Glide.with(activity);
                    // Cancels any earlier load into the holder before the new request takes it
                    // over.
                    glideRequestManager.clear(backgroundBitmapHolder);
                    // The PageKey signature ties the stored request to this page for
                    // hasPageKeyChanged.
                    this.glideRequest = glideRequestManager
                            .asDrawable()
                            .signature(new PageKey(page));

                    glideRequest.load(imagePath)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .override((int) (getWidth() / scale), (int) (getHeight() / scale))
                            .into(backgroundBitmapHolder);

                    backgroundBitmapHolder.setQuality(Quality.NORMAL);
                    this.isPageBlank = false;

                    // the view may have been rebound to a different page meanwhile
                    if (descriptor.getPage() == page) {
                        ereader().onBackgroundRendered(PageView.this.descriptor);
                    }
                    ereader().hideProgressBar();
                } else {
                    // No image file yet, so the PDF page is rendered and onPdfRendered continues
                    // the chain.
                    setPdfPage();
                }
            }
            currentlySettingPage = 0;

            // If the view was rebound to another page during the load, selection runs again for
            // that page.
            if (hasPageKeyChanged())
                setBackgroundBitmap();
        });
    }

    public void showSearchResults() {
        // On the main thread, the overlay is created once and only when there are hits; later
        // calls only raise it.
        Needle.onMainThread().execute(() -> {
            if (searchBoxes != null && searchBoxes.length > 0) {
                if (searchView == null) {
                    Paint p = new Paint();
                    searchView = new View(getContext()) {
                        @Override
                        public void onDraw(Canvas canvas) {
                            // Hits come in PDF points; the page is shown getWidth() pixels wide.
                            float scale = getWidth() / descriptor.getPageSizeF().x;

                            //region draw highlight
                            if (!TextUtils.isEmpty(highlightColor)) {
                                // Each box is scaled from points to pixels and grown by the
                                // margin, e.g. a 612 pt page in a 1224 px view gives scale 2, so
                                // ul (100, 200) with margin 4 starts at (196, 396).
                                for (Quad highlightBox : searchBoxes) {
                                    float x1 = highlightBox.ul_x;
                                    float y1 = highlightBox.ul_y;
                                    float x2 = highlightBox.lr_x;
                                    float y2 = highlightBox.lr_y;

                                    p.setColor(Color.parseColor(highlightColor));
                                    RectF rectShape = new RectF(x1 * scale - highlightMargin, y1 * scale - highlightMargin, x2 * scale + highlightMargin, y2 * scale + highlightMargin);
                                    canvas.drawRoundRect(rectShape, 20, 20, p);
                                }
                            }
                            //endregion

                            //region draw search result
                            for (Quad quad : searchBoxes) {
                                // Three concentric circles mark the lower-left corner of each hit,
                                // using the same paint, so they take the highlight color if one
                                // was set.
                                canvas.drawCircle(quad.ll_x * scale, quad.ll_y * scale, 10, p);
                                canvas.drawCircle(quad.ll_x * scale, quad.ll_y * scale, 5, p);
                                canvas.drawCircle(quad.ll_x * scale, quad.ll_y * scale, 4, p);
                            }
                            //endregion
                        }
                    };
                    this.addView(searchView);
                    this.requestLayout();
                }
                this.bringSearchViewToFront();
            }
        });
    }

    @Override
    public void onPatchesRendered(PatchViewController.RenderStatus renderStatus) {
        getLogger().debug("::onPatchesRendered");
        this.showPatchViews();

        if (renderStatus == PatchViewController.RenderStatus.Done) {
            this.showInteractiveLayers();
        }

        if (ereader().getCurrentPage() == descriptor.getPage()) {
            ereader().hideProgressBar();
        }

        setBackgroundBitmap();
        this.showSearchResults();
    }

    private void showPatchViews() {
        if (patchViewController != null) {
            patchViewController.show();
        }
    }

    private void hidePatchViews() {
        if (patchViewController != null) {
            patchViewController.hide();
        }
    }

    private void bringSearchViewToFront() {
        // Does nothing until the overlay exists and there are hits; below Lollipop a layout and
        // redraw are also requested so the new order shows.
        if (searchBoxes != null && searchBoxes.length > 0 && searchView != null) {
            searchView.bringToFront();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                requestLayout();
                invalidate();
            }
        }
    }

    @Override
    public void destroy() {
        // destroying is set first and the background is cleared before ereader is nulled, because
        // clearBackgroundBitmap reads the reader; afterwards setBackgroundBitmap returns early.
        Poster.post(() -> {
            destroying = true;
            hidePatchViews();
            clearPatchViewController(true);
            getLogger().debug("::verbose -> clearPatchViewController");
            clearBackgroundBitmap();
            deleteSearchBoxes();
            backgroundBitmapHolder = null;
            ereader = null;
            if (this.layerManager != null) {
                this.layerManager.removeViews();
            }
            layerManager = null;
            searchView = null;
            handler = null;
            areImagesAdded = false;
            scale = 1;
        });
    }

    @Override
    public void onViewAppeared() {
        showInteractiveLayers();
        setBackgroundBitmap();
    }

    @Override
    public int pageWidth() {
        return getWidth();
    }

    public void clearPatchViewController(boolean forceClear) {
        // Tiles are dropped when forced, when unzoomed or when this is not the current page;
        // rendering is switched off before the reset.
        if (patchViewController != null &&
                (forceClear || scale <= 1 || ereader.getCurrentPage() != descriptor.getPage())) {
            patchViewController.setShouldRender(false);
            patchViewController.reset();
        }
    }

    protected void onZoomedIn(float scale) {
        getLogger().verbose("::onZoomedIn. scale: " + scale);
        renderPatches(scale);
    }

    protected InteractiveLayerManager layerManager() {
        // With no manager (after destroy) a new, unstored one is returned, so calls on it do not
        // touch the field.
        return layerManager == null ? new InteractiveLayerManager(this) : layerManager;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public float scale() {
        return scale;
    }

    boolean canScroll() {
        // True when the zoomed page exceeds the frame on either axis, e.g. width 1080 at scale 1.5
        // gives 1620, more than a 1080 frame.
        return getVisibleFrame().width() < getWidth() * scale()
                || getVisibleFrame().height() < getHeight() * scale();
    }

    public void showInteractiveLayers() {
        this.layerManager.show();
    }

    public void setDescriptor(PageDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void refreshLayerManager() {
        if (layerManager != null) layerManager.removeViews();
        layerManager = new InteractiveLayerManager(this);
    }

    public void onZoomedOut() {
        // Unforced clear: at scale 1 or on a non-current page the tiles go; the background is then
        // refreshed.
        getLogger().verbose("::onZoomedOut -> clearPatchViewController");
        clearPatchViewController(false);
        showInteractiveLayers();
        setBackgroundBitmap();
    }

    public void onViewDisappeared() {
        // Scale is reset before the forced clear so a later setBackgroundBitmap treats the page as
        // unzoomed.
        scale = 1;
        getLogger().verbose("::onViewDisappeared -> clearPatchViewController");
        clearPatchViewController(true);
    }

    public void setIsStable(boolean isStable) {
        this.isStable = isStable;
    }

    public int getSize(int measureSpec, Axis axis) {
        // Any exception reading the page size is logged and the parent's size is used instead.
        try {
            if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED
                    && descriptor != null && descriptor.getPageSize() != null) {
                Point pageSize = descriptor.getPageSize();
                return axis == Axis.X ? pageSize.x : pageSize.y;
            }
        } catch (Exception ex) {
            getLogger().error(ex);
        }
        return MeasureSpec.getSize(measureSpec);
    }

    private enum Axis {X, Y}
}
