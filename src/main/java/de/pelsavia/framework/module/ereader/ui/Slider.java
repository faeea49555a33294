/*
 * Builds and drives the strip of page thumbnails shown at the bottom of the reader. initLayout
 * must run first: it looks up the scroller, gallery and background views in the reader and wires
 * the toggle button. The first open reads the sorted thumbnail files from the issue's thumbnail
 * directory. Each file is decoded into a bitmap and added to the gallery as a wrapper holding the
 * image plus page-number and section labels; later opens reuse these. Opening highlights and
 * centres the reader's current page and moves the toggle above the strip, and tapping a thumbnail
 * jumps to its page and closes the strip. finish recycles the bitmaps and drops the references.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;

import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BitmapUtils;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.device.Density;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Slider extends BasicClass {
    /**
     * True while the strip is open; the toggle button uses it to choose between opening and
     * closing.
     */
    private boolean isShown = false;
    private TextViews textViews = null;
    private RelativeLayout toggleButton = null;
    private int colorBackgroundActive = 0;
    private int colorBackgroundInactive = 0;
    /**
     * Guards the one-time filling of the text view map in setHighlighting.
     */
    private boolean initialLoad = true;
    /**
     * Supplies view ids for thumbnails so the labels can be positioned relative to them.
     */
    private Random random = new Random();
    private UiHelperClass uiHelperClass = new UiHelperClass();
    /**
     * Holds every decoded thumbnail bitmap, so clearThumbnails can recycle them when the gallery
     * is rebuilt or finished.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();


    private HorizontalScrollView scrollView = null;
    /**
     * Set only once the gallery has a measured height, so show keeps retrying the background
     * sizing until then.
     */
    private boolean sliderHeightIsCalculated = false;
    private LinearLayout sliderBackgroundLayer = null;
    private LinearLayout sliderGallery = null;
    /**
     * Set only after thumbnails were added; a failed load leaves it false, so the next open tries
     * again.
     */
    private boolean isInitialized = false;


    /**
     * Weak, so the slider does not keep the reader alive; getEreader may return null.
     */
    private final WeakReference<Ereader> ereader;

    public Slider(Ereader ereader) {
        this.ereader = new WeakReference<>(ereader);
    }

    void open() {
        try {
            getLogger().debug("showSlider");
            // Thumbnails are built lazily on the first open, which requires initLayout to have
            // run.
            if (!isInitialized) {
                initThumbs();
            }
            isShown = true;
            if (getEreader() != null) {
                // Reader pages are 1-based; setHighlighting maps page n to gallery child n-1.
                setHighlighting(getEreader().getCurrentPage());
            }
            initToggleButton(true);
            show();
        } catch (Exception e) {
            getLogger().error(e);
            getLogger().error("Konnte den Slider nicht öffnen, lag es am creator-Objekt? creator -> " + this);
        }
    }

    void hideSlider() {
        try {
            getLogger().debug("hideSlider");
            isShown = false;
            doClosingOperations();
            showBrowseButtons();
        } catch (Exception e) {
            getLogger().error(e);
            getLogger().error("Konnte den Slider nicht schließen, lag es am creator-Objekt? creator -> " + this);
        }

    }

    public boolean isShown() {
        return isShown;
    }

    public Ereader getEreader() {
        return ereader.get();
    }

    public void initThumbs() {
        File[] thumbFiles = getSliderContent();
        // A null result means the directory or the file list could not be determined;
        // isInitialized stays false.
        if (thumbFiles == null) {
            if (getEreader() != null) {
                SystemInterface.showToast(getEreader().getContext(), "Fehler bei Erstellung des Klaviers", Toast.LENGTH_LONG);
            }
            return;
        }

        addThumbsToLayout(thumbFiles);
        isInitialized = true;
    }

    /**
     * Must run before open, show or any gallery access, because it assigns scrollView,
     * sliderGallery and sliderBackgroundLayer; it does nothing if the reader is gone.
     */
    public void initLayout() {

        if (getEreader() == null) {
            return;
        }

        scrollView = getEreader().findViewById(R.id.scroller);
        sliderGallery = getEreader().findViewById(R.id.slider_gallery);
        sliderBackgroundLayer = getEreader().findViewById(R.id.slider_background_layer);
        setEmbeddedLayout(sliderGallery);
        setBackgroundLayout(sliderBackgroundLayer);
        textViews = new TextViews();
        toggleButton = getEreader().findViewById(R.id.closeButton);
        colorBackgroundActive = uiHelperClass.getColor(getEreader().getContext(), R.color.slider_background_aktiv);
        colorBackgroundInactive = uiHelperClass.getColor(getEreader().getContext(), R.color.slider_background);

        try {
            // A failure here is only logged, and the rest of the setup continues with the layout's
            // own size.
            new UiHelperClass().setWidthAndHeight(sliderGallery, ViewGroup.LayoutParams.MATCH_PARENT, (int) getEreader().getContext().getResources().getDimension(R.dimen.slider_height_smartphone));
        } catch (Exception e) {
            getLogger().panic("Fehler Klaviererstellung - Anpassung an Smartphones ist fehlgeschlagen.");
        }
        setOnClickListenerForToggleButton();
        // Starts in the closed position at the bottom edge.
        initToggleButton(false);
    }

    private void setOnClickListenerForToggleButton() {
        // Closing through the toggle also re-enables the reader's interactive layer, which closing
        // by tapping a thumbnail does not do.
        toggleButton.setOnClickListener(v -> {
            try {
                if (!isShown()) {
                    open();
                } else {
                    hideSlider();
                    showBrowseButtons();
                    if (getEreader() != null) {
                        getEreader().enableInteractiveLayer();
                    }
                }
            } catch (Exception e) {
                getLogger().error(e);
            }
        });
    }

    private void initToggleButton(boolean isOpen) {

        // Looks the button up again if initLayout has not yet assigned it.
        if (toggleButton == null) {
            if (getEreader() != null) {
                toggleButton = getEreader().findViewById(R.id.closeButton);
            }
        }

        if (toggleButton != null) {
            // The button is hidden while its rules, icon and text change, and is shown again at
            // the end.
            toggleButton.setVisibility(RelativeLayout.GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // geschlossen: am unteren Rand, geöffnet: oberhalb des Scrollers
        if (isOpen == false) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        else {
            params.addRule(RelativeLayout.ABOVE, R.id.scroller);
        }


        setImageViewSrc(isOpen);
        setTextContent(isOpen);

        // poisioniere details
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Both positions are right-aligned, with the right margin taken from resources.
        int marginRight = (int) toggleButton.getContext().getResources().getDimension(R.dimen.slider_closeButton_marginRight);
        params.setMargins(0, 0, marginRight, 0);
        int colorBackground = uiHelperClass.getColor(toggleButton.getContext(), R.color.slider_closebutton_background);

        toggleButton.setBackgroundColor(colorBackground);
        toggleButton.setClickable(true);
        toggleButton.setLayoutParams(params);
        toggleButton.setVisibility(RelativeLayout.VISIBLE);
    }

    private File[] getSliderContent() {
        String myPathToThumbs = null;
        File[] sortedFiles = null;

        try {

            Ereader reader = getEreader();
            if (reader != null) {
                // The directory is derived from the issue id of the reader's e-paper; an absent
                // reader leaves the path null.
                myPathToThumbs = new EpaperDirFactory(reader.getContext()).getEpaperThumbnailDir(reader.getCreator().getEpaper().getId());
            }

            if (myPathToThumbs == null || myPathToThumbs.isEmpty()) {
                getLogger().error("Fehler Klaviererstellung - myPathToThumbs");
                return null;
            } else {
                // Any exception in this block is logged and turns into a null result.
                sortedFiles = new FileSystemHelper().getSortedThumbFileList(myPathToThumbs);
                if (sortedFiles == null) {
                    getLogger().error("Fehler Klaviererstellung - sortedFiles");
                    return null;
                }
                return sortedFiles;
            }

        } catch (Exception e) {
            getLogger().error("Fehler Klaviererstellung - ePaperPreparation.");
        }

        return null;
    }


    private void addThumbsToLayout(File[] sortedFiles) {
        // remove (eventually) existing children
        if (childCount() > 0) {
            recycleChildren();
            clearThumbnails();
        }

        for (int i = 0; i < sortedFiles.length; i++) {
            String path = sortedFiles[i].getAbsolutePath();
            // Page numbers are 1-based: the first sorted file becomes page 1.
            RelativeLayout thumb = integrateThumbnail(path, i + 1);
            if (thumb == null) {
                getLogger().error("Fehler Klaviererstellung - ein Layout konnte nicht geadded werden.");
                continue;
            }
            addView(thumb);
        }
    }

    private void clearThumbnails() {
        Stream.of(thumbnails).forEach(thumb -> {
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
        });

        thumbnails.clear();
    }

    private RelativeLayout integrateThumbnail(String thumbToIntegrate, int pageNumber) {

        // Returns null without decoding when there is no path or no reader; addThumbsToLayout then
        // skips that entry.
        if (thumbToIntegrate == null || thumbToIntegrate.isEmpty() || getEreader() == null) {
            getLogger().error("Fehler Klaviererstellung - kein Pfad zum Thumbnail vorhanden, oder Ereader null");
            return null;
        }

        Bitmap bitmap_thumbnail = null;
        Context context = getEreader().getContext();

        // The descriptor map is keyed by the 1-based page number; a missing descriptor counts as
        // not panoramic.
        PageDescriptor descriptor = getEreader().getDescriptorMap().get(pageNumber);
        boolean isPanorama = (descriptor != null && descriptor.isPanorama());
        // Maps the slider position to the page number printed in the e-paper, which is what the
        // labels show.
        int epaperPage = getEreader().getCreator().getEpaper().getEpaperData().getEpaperPage(pageNumber);
        bitmap_thumbnail = new BitmapUtils().getBitmapFromDisk(thumbToIntegrate);

        // Sizes come from the decoded bitmap, scaled by the device factor in getScaledValue.
        int scaledWidth = getScaledValue(bitmap_thumbnail.getWidth());
        int scaledHeight = getScaledValue(bitmap_thumbnail.getHeight());

        // Recorded here so clearThumbnails can recycle the bitmap later.
        thumbnails.add(bitmap_thumbnail);
        RelativeLayout thumbnailWrapper = getThumbnailWrapper(context, pageNumber);
        ImageView thumb = getImageView(context, bitmap_thumbnail, scaledWidth, scaledHeight, pageNumber);

        TextView leftView = new TextView(context);
        TextView centerView = new TextView(context);
        TextView rightView = new TextView(context);

        textViews.configureTextViews(leftView, centerView, rightView, epaperPage, isPanorama);

        String ressortString = getEreader().getCreator().getEpaper().getEpaperData().getRessortTitle().get(pageNumber);
        textViews.setRessortString(ressortString, rightView);

        // The label layout rules refer to the thumbnail's id, which getImageView assigns.
        rightView.setLayoutParams(textViews.getLPForRessortName(rightView, isPanorama, thumb.getId()));
        leftView.setLayoutParams(textViews.getLPForPageNumber(thumb.getId()));
        centerView.setLayoutParams(textViews.getLPForPanoramaPageNumber(thumb.getId()));
        thumbnailWrapper.addView(rightView);

        // Panoramic pages get both the page-number label and the centred panorama label; other
        // pages get only the page number.
        if (isPanorama) {
            thumbnailWrapper.addView(leftView);
            thumbnailWrapper.addView(centerView);
        } else {
            thumbnailWrapper.addView(leftView);
        }

        thumbnailWrapper.addView(thumb);

        return thumbnailWrapper;
    }


    /*
    close gibt an, ob der Slider geöffnet ist:
    dann wird der Schließen-Text gesetzt, sonst der Öffnen-Text.
     */
    private void setTextContent(boolean close) {
        TextView textView = toggleButton.findViewById(R.id.closeButton_text);
        textView.setText("");

        if (close == false) {
            textView.setText(R.string.epaper_slider_closeButton_open);
        } else {
            textView.setText(R.string.epaper_slider_closeButton_close);
        }

    }


    private void setImageViewSrc(boolean close) {
        ImageView imageView = toggleButton.findViewById(R.id.closeButton_image);
        if (close == false) {
            // The closed state shows an up arrow and the open state a down arrow.
            imageView.setImageResource(R.drawable.ic_slider_arrow_up);
        } else {
            imageView.setImageResource(R.drawable.ic_slider_arrow_down);
        }
    }

    void doClosingOperations() {
        // Moves the toggle back to the closed position before hiding the strip.
        initToggleButton(false);
        hide();
    }

    void clear() {
        // Errors are logged, so finish still goes on to release the remaining references.
        try {
            clearThumbnails();
            recycleChildren();
            sliderGallery = null;
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    private void setBackgroundColor(RelativeLayout current, int count) {

        // Every child, the current one included, first gets the inactive border with a fully
        // transparent background. The current wrapper then gets the active colour, which replaces
        // that background.
        for (int i = 0; i < count; i++) {
            RelativeLayout child = getChildOfGallery(i);
            child.setBackgroundColor(colorBackgroundInactive);

            child.setBackgroundResource(R.drawable.epaper_inactive_thumb_border);
            child.getBackground().setAlpha(0);
        }
        current.setBackgroundColor(colorBackgroundActive);
    }


    private void setHighlighting(int currentPage) {
        try {
            int count = childCount();

            if (initialLoad) {
                // Filled once, using the child count present at the first open.
                textViews.fillMapOfTextViews(count, this);
                initialLoad = false;
            }

            textViews.setAllTextviewsToInactive();
            textViews.setCertainTextviewsToActive(currentPage);

            // For example, current page 3 selects child index 2; a page beyond the gallery gives
            // null.
            RelativeLayout layoutOfCurrentPage = getChildOfGallery(currentPage - 1);
            adjustScroller(layoutOfCurrentPage);
            setBackgroundColor(layoutOfCurrentPage, count);
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    private RelativeLayout getThumbnailWrapper(Context context, int page) {
        RelativeLayout thumbnailWrapper = new RelativeLayout(context);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapperParams.gravity = Gravity.CENTER;
        Density density = Density.getInstance();
        // 30 dp is converted to pixels. The first wrapper gets this margin on both sides and every
        // later one only on the right, so neighbours sit 30 dp apart.
        int margin = density.getPixelAsIntBasedOnDensity(30);
        if (page == 1) {
            wrapperParams.setMargins(margin, 0, margin, 0);
        } else {
            wrapperParams.setMargins(0, 0, margin, 0);
        }
        thumbnailWrapper.setLayoutParams(wrapperParams);
        return thumbnailWrapper;
    }

    private int getScaledValue(int dValue) {
        // A zero or negative size yields 0 instead of a scaled value.
        if (dValue <= 0) {
            getLogger().error("Input-Value war 0 oder kleiner, gebe 0 zurück");
            return 0;
        }

        // For example, with a scale factor of 0.5 a 300 pixel wide bitmap becomes 150; the cast
        // truncates any fraction.
        return (int) (dValue * Density.getInstance().getScaleFactorForThumbnail());
    }

    private ImageView getImageView(Context context, Bitmap bitmap_thumbnail, int scaledWidth, int scaledHeight, int pageNumber) {
        ImageView thumb = new ImageView(context);
        RelativeLayout.LayoutParams thumb_params = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        thumb_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The margins are given in dp and converted to pixels for the current device.
        int topMargin = Density.getInstance().getPixelAsIntBasedOnDensity(40);
        int bottomMargin = Density.getInstance().getPixelAsIntBasedOnDensity(5);
        int sideMargin = Density.getInstance().getPixelAsIntBasedOnDensity(3);
        thumb_params.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
        // The random id serves the labels as an anchor inside the wrapper's relative layout.
        thumb.setId(random.nextInt());
        // attribute fürs thumbnail
        thumb.setLayoutParams(thumb_params);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setImageBitmap(bitmap_thumbnail);
        thumb.setBackgroundResource(R.drawable.epaper_slider_border_thumb);
        setOnClickListener(thumb, pageNumber);
        return thumb;
    }

    private void setOnClickListener(ImageView myThumb, final int page) {
        if (myThumb == null) {
            getLogger().error("Konnte für Thumbnail " + page + " nicht setzen");
            return;
        }

        myThumb.setOnClickListener(v -> {
            if (getEreader() != null) {
                // Jumps to the thumbnail's 1-based page, then closes the strip.
                getEreader().goToPage(page);
            }
            hideSlider();
            showBrowseButtons();
        });
    }

    void showBrowseButtons() {
        if (getEreader() != null) {
            getEreader().showBrowseButtons();
        }
    }

    protected void adjustScroller(final RelativeLayout adjustTo) {
        // A page without a thumbnail in the gallery (e.g. an empty one) leaves nothing to scroll to.
        if (adjustTo == null) {
            return;
        }
        // Delayed by 100 ms so the child has been laid out and its getLeft and getWidth values are
        // valid.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int scrollViewCenter = scrollView.getWidth() / 2;
                // Centres the child. With a scroller width of 1000 the centre is 500; a child at
                // left 1200 with width 300 gives 1200 - 500 + 150 = 850, which puts its midpoint,
                // 1350, at 850 + 500.
                int scrollTo = adjustTo.getLeft() - scrollViewCenter + (adjustTo.getWidth() / 2);
                scrollView.scrollTo(scrollTo, 0);
            }
        }, 100);
    }

    protected void show() {
        scrollView.setVisibility(View.VISIBLE);
        if (sliderHeightIsCalculated == false) {
            // Waits 50 ms for the gallery to be measured, then sizes the background to the gallery
            // height plus a 1 dp border, anchored at the bottom.
            sliderBackgroundLayer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Density density = Density.getInstance();
                    int borderSize = density.getPixelAsIntBasedOnDensity(1);
                    int dividerCurrentHeight = sliderGallery.getHeight() + borderSize;
                    RelativeLayout.LayoutParams sliderBackgroundParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerCurrentHeight);
                    sliderBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    sliderBackgroundLayer.setLayoutParams(sliderBackgroundParams);
                    sliderBackgroundLayer.setBackgroundResource(R.drawable.epaper_slider_divider);
                    float alphaVal = 0.8f;
                    sliderBackgroundLayer.setAlpha(alphaVal);
                    // A zero height means layout had not finished; the flag stays false, so the
                    // next show recomputes.
                    if (sliderGallery.getHeight() > 0) {
                        sliderHeightIsCalculated = true;
                    }

                }
            }, 50);
        }
        sliderBackgroundLayer.setVisibility(View.VISIBLE);
    }

    protected void hide() {
        scrollView.setVisibility(View.GONE);
        sliderBackgroundLayer.setVisibility(View.GONE);
    }

    protected void addView(RelativeLayout layout) {
        sliderGallery.addView(layout);
    }

    void recycleChildren() {
        if (sliderGallery != null) {
            // Empties each wrapper before the wrappers themselves are removed from the gallery.
            for (int i = 0; i <= sliderGallery.getChildCount(); i++) {
                if (sliderGallery.getChildAt(i) instanceof RelativeLayout) {
                    ((RelativeLayout) sliderGallery.getChildAt(i)).removeAllViews();
                }
            }
            sliderGallery.removeAllViews();
        }
    }

    int childCount() {
        // Needs initLayout to have set the gallery.
        return sliderGallery.getChildCount();
    }

    protected RelativeLayout getChildOfGallery(int position) {
        // Returns null for an index outside the gallery; adjustScroller treats that as having no
        // thumbnail.
        return (RelativeLayout) sliderGallery.getChildAt(position);
    }

    protected void setEmbeddedLayout(LinearLayout myGallery) {
        sliderGallery = myGallery;
    }

    protected void setBackgroundLayout(LinearLayout myLayout) {
        sliderBackgroundLayer = myLayout;
    }


    public void finish() {
        // Releases the bitmaps and views first, then the reader reference and the label map;
        // thumbnails is nulled last, and no method here assigns it again.
        clear();
        this.ereader.clear();

        if (textViews != null) {
            textViews.clear();
        }

        thumbnails = null;
    }
}
