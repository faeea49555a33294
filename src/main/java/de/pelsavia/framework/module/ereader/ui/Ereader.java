/*
 * Shows an epaper as a swipeable page view and ties page navigation, page rendering, PDF
 * downloading and search results back to one view. Callers must set the creator and activity (and
 * optionally the start page and brochures) before openEreader. openEreader reads the per-page size
 * maps from the creator's Epaper, builds one PageDescriptor per page in descriptorMap, attaches
 * the pager adapter, and then creates the layers, slider and button controller before jumping to
 * the start page. The same descriptorMap is handed to rendering through renderPdf,
 * storeAndRenderPdf and renderMissingCacheFiles, and onPdfRendered writes the finished image paths
 * back into it. Pages are numbered from 1 while pager items start at 0, and finish stops downloads
 * and clears the shared render queues.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.bookmark.BookmarkActivityStarter;
import de.pelsavia.framework.module.brochure.Brochure;
import de.pelsavia.framework.module.brochure.BrochurePreviewMaker;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.Epaper;
import de.pelsavia.framework.module.ereader.data.EpaperCreator;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.data.PdfPageDownloadCallback;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFSettings;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.nativeApi.PageNavigationListener;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.module.ereader.nativeApi.PagingController;
import de.pelsavia.framework.module.ereader.nativeApi.RenderListener;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTaskListener;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTaskResult;
import de.pelsavia.framework.module.ereader.nativeApi.TouchView;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.module.ereader.render.RenderTaskCallback;
import de.pelsavia.framework.module.navigation.view.ereader.IEreaderView;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.module.tracking.core.BaseTracker;
import de.pelsavia.framework.module.tracking.core.TrackerManager;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.Weaver;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import needle.Needle;

public class Ereader extends RelativeLayout implements SearchTaskListener, RenderListener, PageNavigationListener, BrochurePreviewMaker.IBrochurePreviewCallback, IEreaderView, ViewPager.OnPageChangeListener, RenderTaskCallback, PdfPageDownloadCallback {
    /**
     * Filled by ButterKnife in init. Code should go through viewPager(), which attaches an adapter
     * first if none is set.
     */
    @BindView(R.id.viewPager) DisengageableViewPager viewPager = null;
    /**
     * Copy of the last bounds reported by onPageVisibilityChange. It is reset to null on open and
     * on every configuration change.
     */
    private RectF visibleRect = null ;
    /**
     * Maps a 1-based page number to the page height as a string. initPageDescriptor parses it with
     * Float.valueOf, so a missing page entry throws.
     */
    private TreeMap<Integer, String> heightPdfs = null;
    private TreeMap<Integer, String> widthPdfs = null;
    /**
     * setZoomOnOrientation picks one of these four multipliers by device kind and orientation and
     * passes it to MuPDFSettings.
     */
    private float maxZoomOnPortraitTablet = 1.25F;
    private float maxZoomOnLandscapeTablet = 1.8F;
    private float maxZoomOnPortraitSmartphone = 1.25F;
    private float maxZoomOnLandscapeSmartphone = 0.7F;
    /**
     * Supplies the Epaper, downloads and rendering. Most methods dereference it without a null
     * check, so it must be set before openEreader.
     */
    private EpaperCreator creator = null;
    /**
     * Held weakly so this view does not keep the activity alive. It stays null until setActivity
     * runs, and openEreader's posted block calls get() on it.
     */
    private WeakReference<EreaderActivity> activity = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EreaderLayers ereaderLayers = null;
    /**
     * Created anew by each openEreader call. renderMissingCacheFiles reports progress to it and
     * hides it, so that method needs openEreader to have run.
     */
    private Loader loader = null;
    private EreaderButtonController buttonController = null;
    private List<String> brochures = null;
    /**
     * Requested start page, counted from 1. getInitPage checks it against the valid page range
     * before use.
     */
    private Integer initPage = 0 ;
    private boolean fadeOut = false;
    private boolean isLayer = false;
    /**
     * True between the onScroll and onScrolled callbacks of the rendering side.
     */
    private boolean isScrolling = false;
    /**
     * Keyed by 1-based page number and shared with the render calls. getPageDescriptor fills a gap
     * on demand.
     */
    private Map<Integer, PageDescriptor> descriptorMap = new HashMap<>();
    private UiHelperClass uiHelperClass = new UiHelperClass();
    private EpaperPageHelper epaperPageHelper = new EpaperPageHelper();
    @BindView(R.id.menuEpaper) ImageView menuOpener;
    /**
     * Page handled by the last onPageSelected call. The value 0 means no earlier page, so no view
     * is told it disappeared.
     */
    private int lastPage = 0;
    /**
     * Cached frame size. pageFrameSize() fills it lazily while either side is 0, and
     * onConfigurationChanged refreshes it.
     */
    private final Point pageFrameSize = new Point();
    /**
     * Set by finish. Late download callbacks then stop the downloader instead of rendering.
     */
    private boolean isClosed = false;
    /**
     * Kept so a new low-memory toast first cancels the previous one rather than queueing behind
     * it.
     */
    private Toast memoryCriticalToast = null;
    /**
     * Render progress in percent (0 to 100). Once it reaches 100, renderMissingCacheFiles returns
     * without asking the creator again.
     */
    private int renderProgress = 0;
    /**
     * Held weakly; slider() builds a new Slider whenever the reference is null or has been
     * cleared.
     */
    private WeakReference<Slider> slider;

    //region Android System

    public Ereader(Context context) {
        super(context);
        // Views are inflated and bound before the Slider is built with this view.
        init();
        slider = new WeakReference<>( new Slider(this) );
    }
    public Ereader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        slider = new WeakReference<>( new Slider(this) );
    }
    public Ereader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        slider = new WeakReference<>( new Slider(this) );
    }
    /**
     * Prüft ob es nach der letzten Seite einen weiteren Seitenwechsel in die rechte Richtung geben darf.
     */
    public boolean canGoRightOnFinalPage() {
        // The property hides the flip buttons on the first and last page. When it is true,
        // flipping right past the last page is not allowed.
        return !FcmsProperties.getInstance().getBool("ereader.hideFlipButtonOnFirstAndLastPage");
    }
    private void init() {
        // Inflates R.layout.ereader into this layout and binds the annotated fields. This must
        // happen before any use of viewPager or progressBar.
        View inflateView	= SystemInterface.inflateLayout(getContext(), R.layout.ereader, this);
        ButterKnife.bind(inflateView);
    }
    public void openEreader() {
        getLogger().debug("openEreader()");
        // Records this epaper's id as the current one; finish clears the record again.
        new CurrentEpaper().set( String.valueOf(creator.getEpaper().getId()) );
        // Layers start as null, so closeLayers, toggleSlider and onConfigurationChanged do nothing
        // useful until the posted block below recreates them.
        ereaderLayers        = null;
        loader               = new Loader();
        visibleRect          = null;
        // Zoom is set before any page is rendered, because the multiplier is global in
        // MuPDFSettings.
        setZoomOnOrientation();
        // The rest of the setup runs later on the main looper. Until it runs, ereaderLayers and
        // buttonController are null or left from a previous open.
        handler.post(()->{
            setVisibility(View.VISIBLE);
            // Missing size maps, or an exception while building descriptors, make initializePdfs
            // return false, and the view is then torn down.
            if (!initializePdfs()) {
                finish();
                return;
            }
            initViewPager();
            try {
                // A slider error only shows a toast; setup continues without a working slider.
                if (slider()==null) {
                    slider = new WeakReference<Slider>(new Slider(this));
                }
                if (slider()!=null) {
                    slider().initLayout();
                }
            }
            catch(Exception ex) {
                SystemInterface.showToast(getContext(), getContext().getResources().getString(R.string.slider_error), Toast.LENGTH_SHORT);
            }
            // Layers and the button controller are created after the slider because toggleSlider
            // refuses to act unless all three exist.
            ereaderLayers = new EreaderLayers(getContext());
            ereaderLayers.setEreader(this);
            buttonController = new EreaderButtonController(this);
            hideLoadingDialog(activity.get());
            // Removes temporary files left in this epaper's PDF directory before rendering starts.
            creator.clearTempFiles(new File(new EpaperDirFactory(getContext()).getEpaperPdfDir(creator.getEpaper().getId())));
            renderMissingCacheFiles();
            // An invalid start page becomes 0 in getInitPage. goToPage rejects 0, logs an error
            // and leaves the pager on its current item.
            goToPage( getInitPage() );
            PagingController.instance().onPageSelected( getCurrentPageView() );
            // lastPage matches the shown page, so a following onPageSelected for the same page is
            // skipped.
            lastPage = getCurrentPage();
            showBrowseButtons();
        });
    }
    void setViewPagerItem(int page) {
        // Converts the 1-based page to a pager item; page 5 selects item 4.
        viewPager().setCurrentItem(page - 1);
    }

    //endregion

    //region Getter/Setters

    public DisengageableViewPager viewPager() {
        if (viewPager.getAdapter() == null) { // there is no adapter so we set it for initial rendering of the ereader
            initViewPager();
        }
        return viewPager;
    }
    private void initViewPager() {
        // Registers this view as the page change listener, so adapter changes reach onPageSelected
        // and onPageScrollStateChanged.
        viewPager.setAdapter(new ViewPagerAdapter(this));
        viewPager.addOnPageChangeListener( this );
    }
    public boolean isFirstPage() {
        return 1 == getCurrentPage();
    }
    public boolean isFinalPage() {
        // finalPageNumber returns -1 when there is no creator or epaper, so this is then false for
        // every real page.
        return getCurrentPage() == finalPageNumber();
    }
    public void hideLoadingDialog(final Activity activity) {
        // A null activity is ignored. Otherwise the dialog wrapper is hidden on the main thread,
        // if the activity has one.
        if (activity==null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(()->{
            View wrapper = activity.findViewById(R.id.fragment_dialog_wrapper);
            if (wrapper!=null) {
                wrapper.setVisibility(View.GONE);
            }
        });
    }

    //endregion

//  ###################################################
//  private methods
//  ###################################################

    //region private methods

    private void setMultiplierForZoom(float zoom) {
        getLogger().debug("set MultiplierForZoom - rufe  MuPDFSettings.getInstance().setAdditionalZoomMultiplier mit Wert "+zoom+" auf.");
        // MuPDFSettings is a singleton, so the multiplier applies to every later render, not only
        // this view's.
        MuPDFSettings.getInstance().setAdditionalZoomMultiplier(zoom);
    }
    /**
     * Je nach Gerät den Landscape-Zoom setzen
     */
    private void setZoomForLandscape() {
        // Every device that does not report as a phone is treated as a tablet.
        if (!Device.getInstance().isPhone() ) { // Tablet
            setMultiplierForZoom(maxZoomOnLandscapeTablet);
        }
        else { // Smartphone
            setMultiplierForZoom(maxZoomOnLandscapeSmartphone);
        }
    }
    /**
     * Je nach Gerät den Portrait-Zoom setzen
     */
    private void setZoomForPortrait() {
        if (!Device.getInstance().isPhone() ) { // Tablet
            setMultiplierForZoom(maxZoomOnPortraitTablet);
        }
        else { // Smartphone
            setMultiplierForZoom(maxZoomOnPortraitSmartphone);
        }
    }
    /**
     * Je nach Orientation den Zoom setzen
     */
    private void setZoomOnOrientation() {
        // Orientation comes from Device, while isLandscape uses this view's own aspect ratio; the
        // two are computed independently.
        if (Device.getInstance().isLandscape()) {
            getLogger().debug("das Gerät ist landscape, setze maxZoom");
            setZoomForLandscape();
        }
        else {
            getLogger().debug("das Gerät ist portrait, setze maxZoom");
            setZoomForPortrait();
        }
    }
    private boolean initializePdfs() {
        boolean isSuccess = false;
        try {
            heightPdfs = creator.getEpaper().getEpaperData().getPdfHeight();
            widthPdfs  = creator.getEpaper().getEpaperData().getPdfWidth();
            if (heightPdfs != null && widthPdfs != null) {
                // Builds descriptors for pages 1 through the final page. With a final page of 12,
                // pages 1 to 12 are added; with -1 the loop is skipped and the method still
                // reports success.
                for (int i = 1 ; i <= finalPageNumber() ; i++) {
                    initPageDescriptor(i);
                }
                isSuccess = true;
            }
        }
        catch (Exception ce) {
            // Any exception ends in false, for example a page missing from the width map, which
            // makes Float.valueOf fail.
            Logger.getLogger(UiHelperClass.class).panic(ce);
        }
        return isSuccess;
    }
    private void initPageDescriptor(int pageNumber) {
        int epaperId = creator.getEpaper().getId();
        File epaperPdf = new EpaperDirFactory(getContext()).getEpaperPdf(epaperId, pageNumber);
        // Thumbnail path is the thumbnail directory plus the page number and ".jpg".
        String thumbnailPath = new EpaperDirFactory(getContext()).getEpaperThumbnailDir(epaperId) + pageNumber + ".jpg";
        ImagePaths imagePaths = new ImagePaths(thumbnailPath);
        imagePaths.setPage(pageNumber);
        PointF size = new PointF(Float.valueOf(widthPdfs.get(pageNumber)), Float.valueOf(heightPdfs.get(pageNumber)));
        // The PDF path is set only if the file is already on disk; otherwise the empty string is
        // stored and renderPdf later sets the URI.
        String pdfUri = epaperPdf.exists() ? epaperPdf.getAbsolutePath() : "";
        PageDescriptor descriptor = new PageDescriptor(pdfUri, pageNumber, imagePaths, size);
        // After construction the image path points at the render cache, for example page 7 becomes
        // cacheDir plus "7.jpg".
        descriptor.imagePaths().setPath(new EpaperDirFactory(getContext()).getEpaperCacheDir(epaperId) + pageNumber + ".jpg");
        // Boolean.parseBoolean yields true only for "true" in any case, so a missing or null entry
        // means not panorama.
        descriptor.setPanorama(Boolean.parseBoolean(creator.getEpaper().getEpaperData().getIsPanorama().get(pageNumber)));
        descriptorMap.put(pageNumber, descriptor);
    }

    //endregion

//  ###################################################
//  Utility methods
//  ###################################################

    public void finish() {
        // Set first so download callbacks arriving during teardown stop the downloader.
        isClosed = true;
        new CurrentEpaper().clear();
        if (ereaderLayers!=null) {
            ereaderLayers.finish();
        }
        // viewPager() attaches an adapter first if none exists, so finish also works on a view
        // that never opened.
        viewPager().getAdapter().finish(getContext());
        if (slider()!=null) {
            slider().finish();
        }
        if (creator!=null && creator.getEpaper()!=null) {
            int id = creator.getEpaper().getId();
            // A missing id is only logged; teardown continues.
            if (id <= 0) {
                getLogger().panic("Hier fehlt die ePaperId");
            }
            final String path = SharedPrefsController.getInstance().readEpaperPath(id);
            File epaperFolder = new File( new EpaperDirFactory(getContext()).getEpaperBasePath(id) );
            // A directory without a stored path in the preferences is removed, since nothing
            // refers to it.
            if (TextUtils.isEmpty(path) && epaperFolder.isDirectory()) {
                getLogger().error("Das Epaper (" + id + ") war nicht in den Prefs vorhanden, das Verzeichnis wurde aber angelegt. Daher löschen");
                new FileSystemHelper().deleteFolder(epaperFolder);
            }
        }
        if (creator!=null) {
            getLogger().debug("Downloader für die restlichen Pdfs stoppen");
            // Stops remaining PDF downloads and clears temporary files in the render cache
            // directory.
            creator.stopPdfDownloader();
            creator.clearTempFiles(new File(new EpaperDirFactory(getContext()).getEpaperCacheDir( creator.getEpaper().getId())));
        }
        if (creator!=null && creator.getEpaper().getDownloadTask()!=null) {
            // Interrupts a running full-PDF download thread started by startFullPdfDownload.
            creator.getEpaper().getDownloadTask().interrupt();
        }
        SystemInterface.deleteAllNotifications(getContext());
        uiHelperClass.hide(findViewById(R.id.loader));
        // Clears the shared render queue that renderPdf fills and the shared EventOmitter state.
        Weaver.clear();
        EventOmitter.get().clear();
    }

    /**
     * Prüft die Orientation des Tablets auf landscape und passt den Zoom entsprechend an.
     */
    public void onConfigurationChanged() {
        // Zoom is updated first and the stale visible bounds are dropped before the layout is
        // redone.
        setZoomOnOrientation();
        visibleRect = null;
        getLogger().debug("refresh ereader für die Seite: " + getCurrentPage());

        // Before openEreader's posted block has run there are no layers, so there is nothing to
        // refresh yet.
        if (ereaderLayers==null) {
            getLogger().error("Konnte nicht refreshen, da mainEreaderLayer -> " + ereaderLayers + ". Das kann schon mal passieren, wenn der Ereader gerade geöffnet wird.");
            return;
        }

        TouchView shownTouchView = getTouchView(getCurrentPage());
        if (shownTouchView!=null) {
            // Resets the current page's touch view before the new layout is measured.
            shownTouchView.reset();
        }

        // Stores the current size in the frame cache and asks for a new layout of this view and
        // its layers.
        pageFrameSize.x = getWidth();
        pageFrameSize.y = getHeight();
        requestLayout();
        ereaderLayers.requestLayout();

        if (slider()!=null) {
            slider().hideSlider();
        }

        // After 300 ms the interactive layers on other pages are hidden, drawn on the current
        // page, and shown 100 ms later. Then paging is refreshed and a high-resolution background
        // is set.
        postDelayed(()-> {
            Map<Integer, TouchView> views = viewPager().getAdapter().getViews();
            PageView pageView = getCurrentPageView();
            Stream.of(views.values()).forEach(v-> {
                if (v!=null && v.getPageView() != null  &&  v.getPageView().getPage() != pageView.getPage()) {
                    v.getPageView().hideInteractiveLayers();
                }
            });
            pageView.drawInteractiveLayers();
            postDelayed(pageView::showInteractiveLayers, 100L);
            PagingController.instance().refresh();
            pageView.setHighResBackgroundBitmap();
        }, 300L);
    }
    public int getCurrentPage() {
        // Pager item 0 is page 1. This goes through viewPager(), so the call may attach an
        // adapter.
        return viewPager().getCurrentItem() + 1;
    }
    int finalPageNumber() {
        // Returns -1 as a sentinel when no epaper is available.
        if (creator==null || creator.getEpaper()==null) {
            getLogger().error("Kann keine letzte Seite bestimmen: entweder eController oder das ePaper sind null!");
            return -1;
        }
        // pageListIndex is used as the number of the last page.
        return creator.getEpaper().getEpaperData().getPageListIndex();
    }

//  ###################################################
//  Listener
//  ###################################################

    @Override
    public void onRenderBackground(PageDescriptor descriptor) {
        if (descriptor!=null) {
            Logger.getLogger(this).debug("onBackgroundRenderStart " + descriptor.getUri());
        }
    }
    @Override
    public void onBackgroundRendered(PageDescriptor descriptor) {
        getLogger().debug("onBackgroundRenderEnd " + descriptor.getUri());
        if ( creator.getEpaper()==null ) {
            getLogger().panic("ePaper ist null: wir haben ein Problem ... ");
            return;
        }
        final TouchView currentTouchView = getCurrentTouchView(); //this view contains the current page, for the current Pdf
        // A panorama page in a landscape view that has not been zoomed (scale 1) is rescaled to
        // fit.
        if (descriptor.isPanorama() && isLandscape()  &&  currentTouchView!=null  &&  currentTouchView.scale() == 1f) {
            currentTouchView.rescale();
        }
        hideProgressBar();
        // Interactive layers of the current page appear 350 ms after the background render
        // finishes.
        postDelayed(
                ()-> {
                    PageView currentPageView = getCurrentPageView(); //this view contains the current page, for the current Pdf
                    if (currentPageView!=null) {
                        currentPageView.showInteractiveLayers();
                    }
                }
                ,350
        );
        // Each finished background render continues rendering pages not yet in the cache.
        renderMissingCacheFiles();
    }
    @Override
    public void onScroll(PageDescriptor descriptor) {
        isScrolling = true;
    }
    @Override
    public void onScrolled(PageDescriptor descriptor) {
        isScrolling = false;
    }
    @Override
    public void onPageVisibilityChange(RectF bounds, float visibleRatio) {
        // Stores a copy so later changes to the caller's rectangle do not affect it.
        this.visibleRect = new RectF(bounds);
    }
    @Override
    public void onPageClick(PageDescriptor descriptor, PointF event, MotionEvent androidMotionEvent) {
        // Clicks reach the page only while interactive layers are switched on.
        if ( !InteractiveLayerManager.isLayerOn(getContext()) ) {
            getLogger().info("Es sind keine interaktiven Layer an, daher werden die Klicks nicht weitergereicht.");
            return;
        }
        getCurrentPageView().onPageClick(event);
    }
    private boolean canChangePage(int page) {
        // Valid pages are 1 to pageListIndex. With 24 pages, both 0 and 25 are rejected.
        return page <= creator.getEpaper().getEpaperData().getPageListIndex() && page >= 1;
    }
    public PageDescriptor getPageDescriptor(int pageNumber) {
        // Builds a missing descriptor on demand. If that fails, the error is logged and null is
        // returned.
        if ( !descriptorMap.containsKey(pageNumber) ) {
            try {
                initPageDescriptor(pageNumber);
            }
            catch (Exception e) {
                getLogger().error(e);
            }
        }
        return descriptorMap.get(pageNumber);
    }
    public PageDescriptor getCurrentPageDescriptor() {
        return getPageDescriptor( getCurrentPage() );
    }
    public boolean isLandscape() {
        // Aspect ratio of this view: 800 by 600 gives 1.33, which is landscape, while a square
        // view is not. With height 0, float division gives Infinity (true) or NaN for 0/0 (false).
        return ((float)getWidth() / (float)getHeight()) > 1.0f;
    }
    @Override
    public void showIndex() {
        // Closes other layers and an open slider before the index layer is shown with the section
        // map.
        closeLayers();
        if (slider()!=null && slider().isShown()) {
            toggleSlider();
        }
        ereaderLayers.showIndex(this, creator.getEpaper().getEpaperData().getRessortIndexMap());
    }
    @Override
    public void showSlider() {
        closeLayers();
        toggleSlider();
    }
    public void openSearchLayer(String term, Integer currentPage) {
        new EreaderSearcher().openSearchLayer(this, term, currentPage);
    }
    public void toggleSlider() {
        // Needs openEreader's posted block to have run; otherwise nothing happens.
        if (ereaderLayers == null || slider() == null || buttonController == null) {
            return;
        }
        // Opening the slider hides the flip buttons and closing it shows them again, so they never
        // overlap.
        if (!slider().isShown()) {
            slider().open();
            hideBrowseButtons();
        } else {
            slider().hideSlider();
            showBrowseButtons();
        }
    }
    public void goToPage(final int targetPage) {
        // The progress bar appears only if no hideProgressBar call comes within 500 ms.
        showProgressBar(500);
        int currentPage = getCurrentPage();
        getLogger().debug("goToPage(" + currentPage + ", " + targetPage + ")");
        fadeOut = false;
        if (canChangePage(targetPage)) {
            try {
                // When the item changes, ViewPager calls onPageSelected, which does the per-page
                // work.
                setViewPagerItem(targetPage);
            }
            catch (Exception e) {
                getLogger().error(e);
            }
            showBrowseButtons();
        }
        else {
            getLogger().error("Konnte nicht auf diese Seite wechseln: targetPage -> "+targetPage);
        }
    }

    private void logNativeEvent() {
        try {
            // Sends the epaper's external tracking pixel with the view-appeared event; any failure
            // is only printed.
            String pixel = creator.getEpaper().getEpaperData().getExtPixel();
            TrackerManager.logNativeEvent(BaseTracker.NativeEvent.EreaderViewAppeared, pixel, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onSearchResult(SearchTaskResult result, boolean isLastResult) {
        PageView pageView = getCurrentPageView(); //this view contains the current page, for the current Pdf
        if (pageView!=null && result!=null) {
            // Search boxes are drawn only when the result belongs to the page currently shown.
            if (pageView.getPage() == result.getPageNumber()) {
                pageView.setHighlightColor( getResources().getString(R.color.highlightingColor) );
                pageView.setHighlightMargin( (int)getResources().getDimension(R.dimen.margin_search_result) );
                ereaderLayers.drawSearchBoxes(result, pageView);
            }
        }
    }
    @Override
    public void onPdfPageDownloaded(int page) {
        Logger.getLogger(Ereader.class).debug("onPdfPageDownloaded (" + page + ")");
        if (isClosed) {
            // After finish, a download callback only stops the downloader.
            creator.stopPdfDownloader(); //stop it, the ereader is no longer there
        }
        else {
            int ePaperId = creator.getEpaper().getId();
            File pdfToRender = new EpaperDirFactory(getContext()).getEpaperPdf(ePaperId, page);
            // Renders the downloaded page only when the creator reports no finished render for it.
            if (!creator.isRendered(getContext(), page, pdfToRender.getAbsolutePath())) {
                renderPdf(this, page);
            }
        }
    }
    public void closeLayers() {
        if (ereaderLayers==null) {
            getLogger().panic("konnte Layers nicht schließen, da mainEreaderLayer == null");
            return;
        }
        ereaderLayers.closeAllLayers();
    }
    protected void showBrowseButtons() {
        if (buttonController == null) {
            getLogger().error("Konnte Blätterbuttons nicht anzeigen.");
        }
        else {
            buttonController.show();
        }
    }
    protected void hideBrowseButtons() {
        if (buttonController == null) {
            getLogger().error("Konnte Blätterbuttons nicht ausblenden.");
        }
        else {
            buttonController.hide();
        }
    }
    @Override
    public void enableInteractiveLayer() {
        try {
            if (ereaderLayers==null) {
                getLogger().error("Fehler beim Einschalten der interaktiven Bereich, da mainEreaderLayer == null");
                return;
            }

            // Layers are drawn only while the slider is closed.
            if ( slider()!=null  &&  !slider().isShown() ) { //the slider is not opened, enable the interactive layers
                getCurrentPageView().drawInteractiveLayers();
            }
        }
        catch (Exception e) {
            getLogger().error(e);
        }
    }
    @Override
    public void disableInteractiveLayer() {
        try {
            if (ereaderLayers==null) {
                getLogger().error("Fehler beim Ausschalten der interaktiven Bereich, da mainEreaderLayer == null");
                return;
            }
            getCurrentPageView().hideInteractiveLayers();
        }
        catch (Exception e) {
            getLogger().error(e);
        }
    }
    public void onGoRightOnFinalPage() {
        String backUrl = FcmsProperties.getInstance().getString("ereader.gotoLastPageUrl");
        // The property may return the literal string "null", which is treated as an empty path, so
        // the base URL is used alone.
        if ("null".equals(backUrl)) {
            backUrl = "";
        }
        if (activity.get()!=null) {
            // Returns to the parent activity with the built URL; nothing happens if the activity
            // is gone.
            activity.get().getBackToParentActivity(BaseClass.getInstance().buildBaseUrl(backUrl));
        }
    }

//  ###################################################
//  getters + setters
//  ###################################################

    public void setActivity(EreaderActivity activity) {
        this.activity = new WeakReference<>(activity);
    }
    public EreaderLayers getEreaderLayers() {
        return ereaderLayers;
    }
    public void setCreator(EpaperCreator creator) {
        this.creator = creator;
    }
    public EpaperCreator getCreator() {
        return creator;
    }
    public Slider slider() {
        // Creates a new Slider when the reference is missing or its Slider has been collected.
        if (slider==null || slider.get()==null) {
            slider =new WeakReference<>( new Slider(this) );
        }
        return slider==null ? null : slider.get();
    }
    public EreaderActivity getActivity() {
        return activity.get();
    }
    public Loader getLoader() {
        return loader;
    }
    public void setBrochures(List<String> brochures) {
        this.brochures = brochures;
    }
    public List<String> getBrochures() {
        return brochures;
    }

//  ###################################################
//  implementation
//  ###################################################

    @Override
    public void finished(Brochure brochure) {
        // Recycles the brochure's preview bitmap once the brochure is finished.
        brochure.getPreview().recycle();
    }
    @Override
    public void notifyUser() {
        String labelName = getResources().getString(R.string.final_name_bibliothek);
        String toastMessage = getResources().getString(R.string.brochure_notify_toast);
        final StringUtilities stringUtilities = new StringUtilities();
        // Puts the library label into the toast text at the placeholder "bibliothek_reg".
        toastMessage = stringUtilities.replaceStringPattern(toastMessage, "bibliothek_reg", labelName);
        SystemInterface.showToast(getContext(), toastMessage, Toast.LENGTH_LONG);
    }
    private Logger getLogger() {
        return Logger.getLogger(this);
    }
    public void setInitPage(Integer initPage) {
        this.initPage = initPage;
    }
    private Integer getInitPage() {
        // Returns 0 for a start page outside 1 to the last page.
        return canChangePage(initPage) ? initPage : 0;
    }
    public Map<Integer, PageDescriptor> getDescriptorMap() {
        return descriptorMap;
    }
    public boolean isFadeOut() {
        return fadeOut;
    }
    public void setFadeOut(boolean fadeOut) {
        this.fadeOut = fadeOut;
    }
    public boolean isLayer() {
        return isLayer;
    }
    public void setIsLayer(boolean isLayer) {
        this.isLayer = isLayer;
    }
    public boolean isScrolling() {
        return isScrolling;
    }
    public void storeAndRenderPdf(final RenderTaskCallback renderCallback, final int pageNumber) {
        if (creator != null) {
            // Does nothing without a creator. It stores the page's PDF first; the callback below
            // then renders the page and continues the downloads.
            final int id = creator.getEpaper().getId();
            String pdfDir = new EpaperDirFactory(getContext()).getEpaperPdfDir(id);
            ICallback storePdfCallback = result -> {
                // Builds the local file path: pdfDir with any trailing slash removed, then "/",
                // the page number and ".pdf"; page 3 gives ".../3.pdf".
                final String pdfUri = FcmsUri.removeTrailingSlash(pdfDir)  +  "/"  +  pageNumber  +  ".pdf";

                getLogger().debug("::storeAndRenderPdf -> storePdfCallback called for page "+pageNumber+", pdfExists:"+(new File(pdfUri).exists()));
                // An already rendered page reports at once with a null image path instead of
                // rendering again.
                if (creator.isRendered(getContext(), pageNumber, pdfUri)) {
                    if (renderCallback != null) {
                        getLogger().debug("::storeAndRenderPdf, storePdfCallback -> Calling renderCallback.onPdfRendered for page " + pageNumber);
                        renderCallback.onPdfRendered(pageNumber, null);
                    }
                }
                else {
                    getLogger().debug("::storeAndRenderPdf, storePdfCallback -> starting to render page " + pageNumber);
                    renderPdf(renderCallback, pageNumber);
                }
                //we want the next pdf that has to be downloaded and the calculation takes the initial page into account (normal downloading, or downloading first the initial page and then from the beginning to the end)
                int nextPageToDownload = epaperPageHelper.calcNextPageNumToDownload(pageNumber + 1, getInitPage(), finalPageNumber());
                // Chains the downloads: each stored page asks for the remaining PDFs, starting at
                // the next page the helper picks up to the final page.
                creator.getRemainingPdfs(this, pdfDir, nextPageToDownload, finalPageNumber());
            };
            // The download URL is looked up by page number in the epaper's URL map.
            String pdfUrl = creator.getEpaper().getEpaperData().getPdfUrl().get(pageNumber);
            creator.storeCurrentPdf(pdfUrl, pdfDir, pageNumber, this, storePdfCallback);

        }
    }
    public void renderPdf(final RenderTaskCallback renderCallback, final int pageNumber) {
        getLogger().debug("::renderPdf, page " + pageNumber);
        int epaperId = creator.getEpaper().getId();
        File pdfFile = new EpaperDirFactory(getContext()).getEpaperPdf(epaperId, pageNumber);
        // Updates the descriptor in descriptorMap so it points at the downloaded file before the
        // task is built.
        PageDescriptor descriptor = PageDescriptor.setUri(descriptorMap, pageNumber, pdfFile);
        RenderTask renderTask = new RenderTask(epaperId, renderCallback, descriptor, getContext());
        // The page currently shown goes to the render queue with push, and every other page with
        // add.
        if (descriptor.getPage() == getCurrentPage()) {
            Weaver.push(renderTask);
        } else {
            Weaver.add(renderTask);
        }
    }
    @Override
    public void startFullPdfDownload(ProgressListEntry entry) {
        Context context = getContext();
        // Without storage permission, an explaining dialog is shown and its OK button requests the
        // permission with code 1001. The method then returns, so no download starts on this call.
        if (!BaseActivity.isPermissionGranted(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            BaseActivity.requestPermission((Activity) context, "android.permission.WRITE_EXTERNAL_STORAGE", AlertDialogHandler.getSimpleAlertDialog(context, context.getResources().getString(R.string.label_name) + " informiert:","Sie wollen die PDF-Datei der Ausgabe speichern, dafür braucht die App im nächsten Schritt Ihre Erlaubnis.", "OK", (dialog, which) ->{
                 dialog.dismiss();
                 BaseActivity.doPermissionRequest((Activity)context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1001);
            }), 1001);
            return;
        }
        Epaper epaper = getCreator().getEpaper();
        if (epaper==null) {
            getLogger().panic("Fehler beim Start des kompletten PDFs: epaper == null");
            return;
        }
        // A thread still alive (running, waiting or sleeping) counts as a download in progress; a
        // finished one lets a new download start.
        if (epaper.getDownloadTask()!=null  &&  epaper.getDownloadTask().isAlive()) {
            SystemInterface.showToast(context, "Download-Vorgang läuft bereits", Toast.LENGTH_SHORT);
        }
        else {
            // A false result from downloadFullPDF is reported to the user as an error toast.
            if (!epaper.downloadFullPDF(creator, getContext(), entry)) {
                SystemInterface.showToast(context, context.getResources().getString(R.string.open_ePaper_error_not_from_disk), Toast.LENGTH_SHORT);
            }
        }
    }
    @Override
    public void reloadPdfPage() {
        new PageReloader().doReload(this);
    }
    @Override
    public void search() {
        new EreaderSearcher().showSearchInputDialog(this);
    }
    @Override
    public void goToBookmarks() {
        new BookmarkActivityStarter().start(this);
    }
    @Override
    public void goToOfflineLib() {
        String url = FcmsProperties.getInstance().getString("offlineCache.urls.epaper");
        // Leaves for the offline library only while the activity still exists.
        if (!isDestroyed()) {
            getActivity().getBackToParentActivity(BaseClass.getInstance().buildBaseUrl(url));
        }
    }
    @Override
    public void close() {
        // Lets the creator check the PDFs before the activity goes back to its parent.
        getCreator().checkPdfs(getContext());
        if (!isDestroyed()) {
            getActivity().getBackToParentActivity("");
        }
    }
    void goToPreviousPage() {
        // On the first page nothing happens. Otherwise goToPage moves one page back.
        if ( !isFirstPage() ) {
            showProgressBar(500);
            goToPage(getCurrentPage() - 1);
        }
    }
    void goToNextPage() {
        if ( !isFinalPage() ) {
            showProgressBar(500);
            goToPage(getCurrentPage() + 1);
        }
        else {
            // On the last page the reader either leaves through onGoRightOnFinalPage or only hides
            // the progress bar.
            if (canGoRightOnFinalPage()) {
                onGoRightOnFinalPage();
            }
            else {
                hideProgressBar();
            }
        }
    }
    public void hideProgressBar() {
        // progressBar stays null until binding, so calls before init are ignored.
        if (progressBar == null)
            return;

        // Hiding works in two steps. A show task that already passed its flag check can post
        // VISIBLE after this hide, so the background check 500 ms later hides the bar again while
        // the flag is still false.
        post(() -> progressBar.setVisibility(View.GONE)); //immediately queue a task to hide it now

        shouldShowProgressBar = false;
        //let the background thread also wait and recheck the visibility again
        Needle.onBackgroundThread().execute(() -> {
            try {
                Thread.sleep(500);
                if ( !shouldShowProgressBar && progressBar().getVisibility()!= View.GONE) {
                    Logger.getLogger(this).verbose("hideProgressBar");
                    post(()-> progressBar().setVisibility(View.GONE));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }
    private View progressBar() {
        return progressBar;
    }
    @BindView(R.id.indeterminateBar) ProgressBar progressBar;
    private boolean shouldShowProgressBar;
    public void showProgressBar(int delayTime) {
        // The bar is shown after delayTime only if no hide cleared the flag meanwhile. For
        // example, showProgressBar(500) followed by hideProgressBar 200 ms later shows nothing.
        shouldShowProgressBar = true;
        Needle.onBackgroundThread().execute(() -> {
            try {
                Thread.sleep(delayTime);
                if (shouldShowProgressBar) {
                    Logger.getLogger(this).info("showProgressBar");
                    post(()-> progressBar().setVisibility(View.VISIBLE));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }
    public PageView getCurrentPageView() {
        TouchView tv = getCurrentTouchView();
        // Returns null while the adapter has no view for the current page.
        return tv==null ? null : tv.getPageView();
    }
    private TouchView getCurrentTouchView() {
        int page = viewPager().getCurrentItem() + 1;
        return getTouchView(page);
    }
    private TouchView getTouchView(int page) {
        // The adapter looks views up by 1-based page number.
        return viewPager().getAdapter().getView(page);
    }
    //region OnPageChangeListener methods
    @Override
    public void onPageSelected(int index) {


        // Pager item 2 is page 3.
        int page = index + 1;
        getLogger().debug("::onPageSelected: "+page);
        // Any page change closes the slider.
        if (slider()!=null) {
            slider().hideSlider();
        }
        try {
            // A repeated selection of the page already handled, such as right after openEreader,
            // is skipped apart from rendering.
            if (lastPage != page) {
                // A page beyond the last one means the user flipped past the end, which triggers
                // onGoRightOnFinalPage.
                if (page <= finalPageNumber()) {

                    TouchView tv = getTouchView(page);
                    if (tv != null) {

                        PageView pageView = tv.getPageView();

                        if (pageView != null) {
                            showProgressBar(500);
                            int pageOfView = pageView.getPage();
                            // A recycled view can still hold another page; it is given the
                            // selected page's descriptor.
                            if (pageOfView != page) {
                                getLogger().info("::onPageSelected. Triggering additional 'onPageChanged'. Page " + pageOfView + " set instead of " + page);
                                tv.onPageChanged( getPageDescriptor(page) );
                            }

                            buttonController.setArrowVisibilities();

                            PagingController.instance().onPageSelected(pageView);
                            logNativeEvent();

                            // Tells the previous page's view, if it still exists, that it is no
                            // longer shown.
                            if (lastPage != 0 && viewPager != null && viewPager.getAdapter() != null) {
                                TouchView last = viewPager.getAdapter().getTouchViewIfExists(lastPage);
                                if (last != null) {
                                    last.onViewDisappeared();
                                }
                            }

                            // lastPage only changes when the selected page has a page view, so a
                            // failed selection is retried the next time that page is selected.
                            lastPage = getCurrentPage();
                        }
                    } else {
                        getLogger().error("::onPageSelected → page changed, but touchView(" + page + ") == null");
                    }
                } else {
                    onGoRightOnFinalPage();
                }
            }
        } catch (Exception e) {
            getLogger().error(e);
        }

        // Every selection continues rendering pages that are missing from the cache.
        renderMissingCacheFiles();
    }
    private int pageBeforeScrollStateChange;
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING: //1 is user touching and sliding the ViewPager

                getLogger().verbose(1);
                // Remembers the page at drag start. If the pager settles on the same page, the
                // interactive layers hidden during the drag are shown again.
                pageBeforeScrollStateChange = getCurrentPage();
                break;

            case ViewPager.SCROLL_STATE_IDLE: //0 means the page is settled: either no interaction, or ViewPager finished its scroll
                getLogger().verbose(0);
                PageView pageView = getCurrentPageView();
                if (getCurrentPage()==pageBeforeScrollStateChange && pageView!=null) {
                    pageView.showInteractiveLayers();
                }
                break;

            case ViewPager.SCROLL_STATE_SETTLING:
                getLogger().verbose(2);
                //got released, but we still don't know the final position yet
                break;

        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
    }
    //endregion
    public Point pageFrameSize() {
        // Filled lazily, because the view has size 0 until it is laid out.
        if (pageFrameSize.x == 0  ||  pageFrameSize.y == 0) {
            pageFrameSize.x = getWidth();
            pageFrameSize.y = getHeight();
        }
        return pageFrameSize;
    }
    @Override
    public void onPdfRendered(int page, String imagePath) {
        
        // Each finished render starts the next missing one before the result is stored.
        renderMissingCacheFiles();
        getLogger().debug("::onPdfRendered → imagePath = "+imagePath);
        // Stores the rendered image path in the page's descriptor. The page must already be in
        // descriptorMap.
        descriptorMap.get(page).imagePaths().setPath(imagePath);

        if (getCurrentPageView()!=null) {
            // The current page view is notified after every render, even when a different page
            // finished.
            getCurrentPageView().onViewAppeared();
        }
    }
    public void releaseResources() {
        // Releases adapter resources; errors are only logged.
        if (viewPager.getAdapter() != null) {
            try {
                viewPager.getAdapter().releaseResources(getContext());
            }
            catch (Exception e) {
                getLogger().error(e);
            }
        }
    }
    public void showMemoryCriticalToast() {
        if (memoryCriticalToast!=null) {
            memoryCriticalToast.cancel();
        }
        memoryCriticalToast = Toast.makeText(getContext(), R.string.memory_low, Toast.LENGTH_SHORT);
        memoryCriticalToast.show();
    }
    public boolean isDestroyed() {
        // A missing or cleared activity reference counts as destroyed.
        if (activity == null  ||  activity.get() == null) {
            return true;
        }
        return activity.get().isDestroyed();
    }
    public void renderMissingCacheFiles() {
        // At 100 percent this returns at once. Otherwise it asks the creator for progress and
        // shows it in the loader only when downloading is finished or the creator's PDF check
        // passes.
        if (renderProgress < 100) {
            renderProgress = creator.getRenderProgress(getContext());
            if (loader.getDownloadProgress()==100 || creator.checkPdfs(getContext())) {
                loader.setRenderProgress(renderProgress);
            }
            if (renderProgress<100) {
                // Asks the creator to render the missing pages. An Integer progress value is
                // applied on the UI thread, and at 100 the loader is hidden.
                creator.startRendering(this, getContext(), descriptorMap, args-> {
                    if (args[0] instanceof Integer) {
                        post(()-> {
                            renderProgress = (Integer) args[0];
                            if (renderProgress == 100) {
                                loader.hide();
                            }
                        });
                    }
                });
            }
            else {
                // Everything is already rendered, so the loader is hidden straight away.
                loader.hide();
            }
        }
    }
}
