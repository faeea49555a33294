/*
 * Hosts one PageView and turns touch input into panning, flinging, pinch zoom, double-tap zoom and
 * page clicks. onTouchEvent always feeds the scale detector, but feeds the gesture and click
 * detectors only while no pinch is active. Scroll, fling and zoom-focus steps add pixel offsets to
 * mXScroll and mYScroll, and onLayout consumes them: it clamps and centres the page, then reports
 * the visible part of the page to the Ereader. Each ACTION_UP posts run(), which reposts itself
 * until isStable() holds, that is until the fling has ended and the interaction and scaling flags
 * have cleared. Once stable, it notifies the reader and updates the page's zoom state.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.ui.ClickAndDoubleClickListener;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.module.ereader.ui.EventOmitter;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.ereader.ui.PageViewMeasurement;
import de.pelsavia.framework.utility.device.Device;

import java.lang.ref.WeakReference;

public class TouchView extends RelativeLayout implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, ClickAndDoubleClickListener.ClickAndDoubleClickCallback,
        Runnable {

    /**
     * Delay in milliseconds for the "Zoom" runLast block in setScaleParams, which clears
     * isUserScaling and records previousScale.
     */
    private static final int INTERACTION_END_DELAY = 500;

    /**
     * Set on ACTION_DOWN and cleared by a delayed runnable after ACTION_UP. While it is true,
     * isStable() is false and run() keeps reposting itself.
     */
    private boolean isUserInteracting;

    /**
     * While true, onTouchEvent skips the pan and click detectors, so a pinch cannot also scroll
     * the page or register a tap.
     */
    private boolean isUserScaling = false;

    private PageView pageView = null;

    /**
     * Scale recorded when a zoom settles. If it or the current scale is above 1, setScaleParams
     * removes the layer views.
     */
    private float previousScale = 1f;

    private PageDescriptor descriptor;

    /**
     * Raw action of the previous touch event. ACTION_UP uses it to choose the interaction-end
     * delay, and ACTION_CANCEL makes isStable() true on its own.
     */
    private int lastTouchEventAction = MotionEvent.ACTION_DOWN;
    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector gestureDetector;
    private final GestureDetector clickDetector;
    public OverScroller scroller;
    /**
     * Scroller position read on the previous frame, so performRun adds only the movement since
     * then.
     */
    private int scrollerLastX;
    private int scrollerLastY;
    /**
     * Pending pixel offsets from scroll, fling and zoom focus. onLayout adds them to the page
     * position and then zeroes them.
     */
    protected int mXScroll;
    protected int mYScroll;
    /**
     * Weak, so this view does not keep the reader alive. destroy() clears it.
     */
    protected final WeakReference<Ereader> ereader;

    /**
     * The ereader reference must be set before updatePageView(), which builds the first PageView
     * from ereader.get(). That PageView must exist before addView.
     */
    public TouchView(PageDescriptor descriptor, Ereader ereader) {
        super(ereader.getContext());

        this.ereader = new WeakReference<>(ereader);

        this.descriptor = descriptor;

        updatePageView();

        addView(pageView);

        MuPDFSettings.getInstance().setDisplayMetrics();

        scaleGestureDetector = new ScaleGestureDetector(ereader.getContext(), this);
        gestureDetector = new GestureDetector(this);
        // A separate detector whose listener reports single and double taps back through
        // setPageClick and setPageDoubleTap.
        this.clickDetector = new GestureDetector(ereader.getContext(), new ClickAndDoubleClickListener(this));
        scroller = new OverScroller(ereader.getContext(), new AnticipateInterpolator());

    }

    /**
     * Example: a page 800 wide in a view 1000 wide with pl 0. The fill check moves pl to 200. The
     * scroll bounds then collapse to -100, so the correction gives pl 100 and the page ends up
     * centred.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {


            int w, h;
            getLogger().verbose("::onLayout, page "+getPage());
            if ( pageView == null) {
                // Terminate if there is no page to layout yet.
                Logger.getLogger(this).error("kein Layout möglich, da noch keine PageView vorhanden. Seite "+getPage());
                return;
            }
            w = pageView.getMeasuredWidth();
            h = pageView.getMeasuredHeight();

            // Compute the scrolled position of the page
            int pl = pageView.getLeft() + mXScroll;
            int pt = pageView.getTop() + mYScroll;

            // Clear the scroll offsets to prepare for next scroll (if any)
            mYScroll = mXScroll = 0;

            // Adjust position so that the page fills the view
            if (pl > 0)
                pl = 0;
            if (pl + w < getWidth())
                pl = getWidth() - w;
            if (pt > 0)
                pt = 0;
            if (pt + h < getHeight())
                pt = getHeight() - h;

            int pr = pl + w;
            int pb = pt + h;

            // The correction runs only when no fling is animating, so a running fling is not
            // pulled back on every frame.
            if (scroller.isFinished())
            {
                // If scroll (and fling) have ended, move the page
                // toward the scroll bounds.
                Rect target = getScrollBounds(pl, pt, pr, pb);
                // Calculate offset to pull the page to this position
                Point offset = getCorrectionOffset(target);
                pl += offset.x;
                pr += offset.x;
                pt += offset.y;
                pb += offset.y;
            }

            // Set before layout so the PageView sees the current stability during this pass.
            pageView.setIsStable(isStable());
            pageView.layout(pl, pt, pr, pb);
            if ( ereader != null) {

                PageDescriptor pd = pageView.getPageDescriptor();

                float aspect;
                if ( pd != null){
                    aspect = pd.getAspectRatio();
                }else{
                    aspect = 0;
                }

                final float areaW,areaH,areaX,areaY;

                final float fPageLeft = pl;
                final float fPageTop = pt;
                final float fPageRight = pr;
                final float fPageBottom = pb;
                final float width = fPageRight - fPageLeft;
                final float height = fPageBottom - fPageTop;

                // A zero-sized page would divide by zero below.
                if ( width == 0 || height == 0){
                    return;
                }

                // Fractions of the page. With pl -500 and width 1500, areaX is 0.333 and areaW is
                // 1000/1500, or 0.667. The RectF's right and bottom slots carry these width and
                // height fractions, not edge positions.
                areaX = (0 - fPageLeft) / width  ; //x start position
                areaY = (0 - fPageTop) / height ; // y start position

                areaW = getWidth() / width ; // width
                areaH = getHeight() / height ; // height

                RectF pageArea = new RectF(areaX, areaY, areaW, areaH);

                if ( ereader != null && ereader.get() != null) {
                    ereader.get().onPageVisibilityChange(pageArea, aspect);
                }
            }
    }

    private int getPage() {
        if ( descriptor == null) {
            getLogger().info("::getPage -> descriptor is null!");
            return 0;
        }
        return descriptor.getPage();
    }

    /**
     * Clamps zero into [left, right] of the target range, giving the smallest shift that brings
     * the page within bounds. With a range of [-100, -100] it returns -100. With [-300, 200] it
     * returns 0.
     */
    private Point getCorrectionOffset(Rect target) {

        int minOffsetX = Math.max(0, (target.left));
        int offsetX = Math.min(minOffsetX, target.right);

        int minOffsetY = Math.max(0, (target.top));
        int offsetY = Math.min(minOffsetY, target.bottom);

        return new Point(offsetX, offsetY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureView();
    }

    /**
     * Measures the page twice. The first pass (mode 0) gets its natural size. The second fixes it
     * EXACTLY to natural size times the fit factor times the zoom. Example: 500x700 natural,
     * factor 2 and zoom 1.5 give 1500x2100.
     */
    private void measureView(){

        PageView v = pageView;
        if ( v == null) {
            getLogger().error("::measureView -> pageView null auf Seite "+getPage());
            return;
        }
        if ( v.descriptor == null) {
            getLogger().error("::measureView -> descriptor null");
            return;
        }

        PageViewMeasurement pageViewMeasurement = new PageViewMeasurement();

        Point maxSize = new Point(-1, -1);

        pageViewMeasurement.measure(v, maxSize, 0);

        float scaleFactor = pageViewMeasurement.getMeasureScaleFactor(v.descriptor.isPanorama(), Device.getInstance().isLandscape(), new Point(getWidth(), getHeight()), new Point(v.getMeasuredWidth(), v.getMeasuredHeight()));

        pageViewMeasurement.measure(v, new Point((int)(v.getMeasuredWidth() * scaleFactor * scale()), (int)(v.getMeasuredHeight() * scaleFactor * scale())), View.MeasureSpec.EXACTLY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Runs first so that onScaleBegin can set isUserScaling before the check below.
        scaleGestureDetector.onTouchEvent(e);

        if (!isUserScaling) {
            gestureDetector.onTouchEvent(e);
            clickDetector.onTouchEvent(e);
        }
        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // stop any current scroll
            scroller.forceFinished(true);
            isUserInteracting = true;
            getLogger().verbose("::onTouchEvent, ACTION_DOWN");
        }

        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

            getLogger().verbose("::onTouchEvent, ACTION_UP");
            // Keeps isUserInteracting true for 300 ms after a bare tap (down then up) and 25 ms
            // after a move. The posted run() loop waits for it to clear.
            runLastOnEventOmitter("OnTouchActionUp", () -> isUserInteracting = false, lastTouchEventAction == MotionEvent.ACTION_DOWN ? 300 : 25);
            post(this);
        }
        lastTouchEventAction = e.getAction();

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    public void onTouchEventIntercepted(MotionEvent motionEvent) {

        // Only page 1 reacts, by showing its interactive layers while the finger moves.
        if ( motionEvent.getAction() == MotionEvent.ACTION_MOVE){
            if ( pageView != null && pageView.getPage() == 1){
                pageView.showInteractiveLayers();
            }
        }

    }

    @Override
    public boolean onDown(MotionEvent e) {
        pagingController().refresh();
        // True lets the GestureDetector go on to deliver scroll and fling for this gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if ( ereader != null && ereader.get() != null){
            if ( pageView != null && pageView.getPageDescriptor() != null) {
                ereader.get().onScroll(pageView.getPageDescriptor());
            }
        }

        if ( pageView != null) {
            pageView.layerManager().hide();
        }
        // The distance is the previous position minus the new one, so subtracting moves the page
        // with the finger. A 30 px drag right gives distanceX -30 and mXScroll +30.
        mXScroll -= distanceX;
        mYScroll -= distanceY;
        // With a missing event the offsets still accumulate and are applied at the next layout.
        if ( e1 != null && e2 != null) {
            requestLayout();
        }
        return true;
    }

    private PagingController pagingController() {
        return PagingController.instance();
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this.fling((int) velocityX, (int) velocityY);
        return true;
    }

    private void fling(int velocityX, int velocityY) {
        if ( pageView != null) {
            // The bounds are relative to the pending position, because the scroller starts at 0,0.
            // For a 1500 page at left 0 in a 1000 view, x may travel from -500 to 0.
            Rect bounds = getScrollBounds(
                    pageView.getLeft() + mXScroll,
                    pageView.getTop() + mYScroll,
                    pageView.getLeft() + pageView.getMeasuredWidth() + mXScroll,
                    pageView.getTop() + pageView.getMeasuredHeight() + mYScroll
            );

            int xMin = bounds.left;
            int xMax = bounds.right;
            int yMin = bounds.top;
            int yMax = bounds.bottom;

            // Only fling if the page can scroll
            if (pageView.canScroll()) {
                scrollerLastX = scrollerLastY = 0;
                scroller.fling(0, 0, velocityX, velocityY, xMin,
                        xMax, yMin, yMax);
                // Only starts a layout. The animation frames come from run(), which the ACTION_UP
                // handler posts.
                requestLayout();
            }
        }
    }

    public PageView getPageView() {
        return pageView;
    }

    /**
     * Returns the range of shifts that keep the page covering the view. Any dx in [left, right]
     * keeps the page's left edge at or below 0 and its right edge at or beyond the view width.
     * When the page is smaller than the view, the range shrinks to the single centring shift.
     */
    private Rect getScrollBounds(int left, int top, int right, int bottom) {

        int x, y;

        x = -left;
        y = -top;

        int xMin = getWidth() - right;
        int xMax = x;
        int yMin = getHeight() - bottom;
        int yMax = y;

        // Center the bounds when the page is smaller than the view
        if (xMin > xMax) {
            xMin = xMax = (xMin + xMax) / 2;
        }
        if (yMin > yMax) {
            yMin = yMax = (yMin + yMax) / 2;
        }
        return new Rect(xMin, yMin, xMax, yMax);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        setScaleParams(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), 0);
        return true;
    }

    /**
     * A scaleFactor of -1 marks an explicit target, and maxZoomFactor is that target. Any other
     * factor is a pinch step multiplied onto the current scale.
     */
    private void setScaleParams(final float scaleFactor, final float focusX, final float focusY, float maxZoomFactor) {


        if (pageView == null) {
            return;
        }

        isUserScaling = true;
        if (scale() > 1 || previousScale > 1 || maxZoomFactor > 0) {
            pageView.layerManager().removeViews();
        }

        final float oldScale = scale();

        // The page width at scale 1.
        float width = pageView.getWidth() / oldScale;

        float scaleToViewWidth = getWidth();

        float minZoomFactor = 1f;

        // In landscape, a panorama narrower than the view gets a minimum zoom that fills the
        // width. For an unscaled width of 600 in a 1200 view, pinches are clamped to [2, max zoom]
        // and a lower target is raised to 2.
        if ((scaleToViewWidth > 0 && width < scaleToViewWidth) && descriptor.isPanorama() &&
                Device.getInstance().isLandscape()) {

            final float newZoomFactor = scaleToViewWidth / width;

            minZoomFactor = newZoomFactor;

            if (maxZoomFactor < newZoomFactor) {
                maxZoomFactor = newZoomFactor;
            }
        }

        final float scaleLimit = MuPDFSettings.getInstance().getMaxZoom();

        if (isDoubleTapZoom(scaleFactor)) {
            setScale(maxZoomFactor);
            isUserScaling = false;
        } else {
            setScale(Math.min(Math.max((scale() * scaleFactor), minZoomFactor), scaleLimit));
        }
        pagingController().refresh();

        // Keeps the point under the focus fixed. With a focus 300 px into the page and a scale
        // change from 1 to 2, multFactor is 2 and mXScroll changes by 300 - 600 = -300.
        final float multFactor = scale() / oldScale;

        final int viewFocusX = (int) focusX - (pageView.getLeft() + mXScroll);
        final int viewFocusY = (int) focusY - (pageView.getTop() + mYScroll);

        mXScroll += viewFocusX - multFactor * viewFocusX;
        mYScroll += viewFocusY - multFactor * viewFocusY;

        getLogger().verbose("::setScaleParams -> clearPatchViewController");
        // Passes the full clear through EventOmitter under the "ZoomStart" key. The "Zoom" block
        // below follows under its own key after INTERACTION_END_DELAY.
        runFirstOnEventOmitter("ZoomStart", () -> pageView.clearPatchViewController(true), 500);

        runLastOnEventOmitter("Zoom", () -> {

            float newScaleValue = scale();

            // Back at or below the original size, the patch views are cleared again, this time
            // without the true flag.
            if (newScaleValue <= 1.0f) {
                pageView.clearPatchViewController(false);
                getLogger().verbose("::setScaleParams, runLast if scale <= 1 -> clearPatchViewController");
            }

            isUserScaling = false;

            previousScale = newScaleValue;
        }, INTERACTION_END_DELAY);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isUserScaling = true;
        // Drops pending offsets so the pinch's focus math starts from the laid-out position.
        mYScroll = 0;
        mXScroll = 0;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        isUserScaling = false;
    }

    @Override
    public void setPageDoubleTap(MotionEvent motionEvent) {
        // -1 selects the target path in setScaleParams, with the toggle value as the target.
        setScaleParams(-1, motionEvent.getX(), motionEvent.getY(), getZoomFactorForDoubleTap());
    }

    /**
     * Toggles between two levels. The zoom-in level is half the maximum zoom, doubled for a
     * panorama in landscape. With a maximum of 4: scale 1 goes to 2, and scale 2 or above goes
     * back to 1.
     */
    private float getZoomFactorForDoubleTap(){
        Logger.getLogger(this).debug("getZoomfactorForDoubleTab");

        float defaultZoomFactor = 0.5f * MuPDFSettings.getInstance().getMaxZoom() * (descriptor.isPanorama() && Device.getInstance().isLandscape() ? 2 : 1);

        if ( scale() < defaultZoomFactor) {
            return defaultZoomFactor;
        } else {
            return 1f;
        }
    }

    @Override
    public void setPageClick(MotionEvent motionEvent) {

        if ( pageView == null || ereader == null){
            return;
        }

        if ( ereader.get() == null){
            return;
        }

        // Taps are ignored while a fling is still animating.
        if (!scroller.isFinished()) {
            return;
        }

        if ( getPageDescriptor() == null){
            return;
        }

        if ( InteractiveLayerManager.isLayerOn(getContext())){

            PointF pageSize = getPageDescriptor().getPageSizeF();

            if (pageSize != null) {
                float widthOnScreen = pageView.getWidth();
                // Converts screen coordinates to page units. A page 600 wide shown at 1200 gives
                // drawScale 2, so a tap at x 500 with the page's left at -100 maps to (500 + 100)
                // / 2 = 300.
                float drawScale = widthOnScreen / pageSize.x;

                float x = (motionEvent.getX() - pageView.getLeft()) / drawScale;
                float y = (motionEvent.getY() - pageView.getTop()) / drawScale;

                PointF point = new PointF(x, y);

                pageView.onPageClick(point);

            }
        }
    }



    @Override
    public void run() {
        getLogger().verbose("::run");
        // Drives fling frames by reposting itself until the scroller has finished and both flags
        // have cleared.
        if (!isStable()) {

            performRun();
            post(this);
        } else {
            if ( getPageDescriptor() != null && ereader != null && ereader.get() != null) {
                // held here, since destroy() may clear the reference before the event runs
                final Ereader reader = ereader.get();
                // Delivered 100 ms later through EventOmitter under the "Scrolled" key, using the
                // reader captured above.
                runLastOnEventOmitter("Scrolled", () -> {
                    reader.onScrolled(getPageDescriptor());
                },100);

            }
            onSettle();
        }
    }

    private void performRun() {
        // compute new scroller offsets
        scroller.computeScrollOffset();
        int dx = scroller.getCurrX();
        int dy = scroller.getCurrY();
        // Adds only the movement since the last frame, because the fling started at 0,0.
        mXScroll += (dx - scrollerLastX);
        mYScroll += (dy - scrollerLastY);
        scrollerLastX = dx;
        scrollerLastY = dy;
        requestLayout();
    }

    private Logger getLogger() {
        return Logger.getLogger(this);
    }

    public PageDescriptor getPageDescriptor() {
        return descriptor;
    }

    private void onSettle() {
        getLogger().debug("::onSettle");
        if ( !isStable()){
            return;
        }

        pagingController().refresh();

        if (pageView != null) {
            if (scale() > 1) {
                pageView.onZoomedIn(scale());
                pageView.layerManager().hide();
            } else {
                pageView.onZoomedOut();
            }
        }
    }

    private void runFirstOnEventOmitter(String identifier, Runnable runnable, long delay) {
        EventOmitter.get().runFirst(identifier, runnable, delay);
    }

    private void runLastOnEventOmitter(String identifier, Runnable runnable, long delay) {
        EventOmitter.get().runLast(identifier, runnable, delay);
    }

    public boolean isStable() {
        // A cancelled touch counts as stable on its own. Otherwise the scroller must exist and be
        // finished, and neither interaction nor scaling may be in progress.
        return lastTouchEventAction == MotionEvent.ACTION_CANCEL || (scroller != null && scroller.isFinished() && !isUserInteracting && !isUserScaling);
    }

    public float scale() {

        // Defaults to 1 when there is no page view.
        float scaleValue = 1f;
        if (pageView != null) {
            scaleValue = pageView.scale();
        }

        return scaleValue;
    }

    public void reset() {

        // rescale() aims for scale 1, or for the panorama minimum zoom if that is larger.
        rescale();

        if (pageView != null) {
            scrollToTop();
            pageView.clearPatchViewController(true);
            getLogger().verbose("::reset -> clearPatchViewController");
            pageView.hideInteractiveLayers();
        }

        getLogger().info("Page " + getPage() + " reset.");

    }

    /**
     * Posted so it runs after the work already queued on the UI thread. The huge positive velocity
     * sends the fling to its maximum x and y shifts, which bring the page's left and top edges to
     * the view's edges. performRun 200 ms later applies the scroller position.
     */
    private void scrollToTop() {
        post(() -> {
            fling(100000, 100000);
            postDelayed(this::performRun, 200);
        });
    }

    public void rescale() {
        // The -1 target path with focus 0,0 and target 1.
        setScaleParams(-1, 0, 0, 1f);
    }

    /**
     * Tears down only when the page is not the reader's current page, or when there is no
     * descriptor. After the posted block, pageView and the reader reference are null, and the null
     * checks elsewhere make later calls return early.
     */
    public void destroy() {

        if ( pageView != null && ereader != null && ereader.get() != null){

            if ( descriptor == null || descriptor.getPage() != ereader.get().getCurrentPage()) {

                Poster.post(() -> {
                    try {

                        pageView.destroy();
                        pageView = null;
                        ereader.clear();

                    } catch (Exception e) {
                        getLogger().error(e);
                    }
                });

            }
        }

    }

    private void setScale(float scaleFactor) {

        if ( pageView != null) {
            pageView.setScale(scaleFactor);
        }
    }

    public void onPageChanged(PageDescriptor descriptor) {
        // The descriptor must be set first, because updatePageView passes it to the PageView.
        setPageDescriptor(descriptor);
        updatePageView();
        reset();
    }

    public void setPageDescriptor(PageDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void updatePageView() {

        // Reuses the existing PageView, refreshing its bitmap, patches, layers and search boxes. A
        // new one is built only when none exists, as in the constructor.
        if (pageView != null) {

            pageView.setDescriptor(descriptor);
            pageView.setBackgroundBitmap();
            pageView.clearPatchViewController(true);
            getLogger().verbose("::updatePageView -> clearPatchViewController");
            pageView.refreshLayerManager();
            pageView.deleteSearchBoxes();
        } else {
            pageView = new PageView(descriptor, ereader.get());
        }
        getLogger().debug("::updatePageView: " + getPage());
    }

    public void onViewDisappeared() {
        // Queues the return to the top-left before the page view is told it disappeared.
        scrollToTop();
        if (pageView != null) {
            pageView.onViewDisappeared();
        }
    }


    /**
     * Pinch factors from the detector are positive, so -1 marks an explicit target.
     */
    private boolean isDoubleTapZoom(float scaleFactor) {
        return scaleFactor == -1;
    }
}
