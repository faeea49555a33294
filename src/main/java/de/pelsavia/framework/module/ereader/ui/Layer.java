/*
 * Holds one interactive area of an eReader page, built from JSON coordinates and icon URLs and
 * placed on screen at the size of the displayed page. A caller first fills position and size
 * through extractCoordinates (or the setters) and the icon list through setUrlIcons. It then calls
 * generateLayout, which works out the page scale and queues the main-thread work: layout params,
 * the optional border, adding the layer and its icon to the caller's list, and triggerLayout.
 * triggerLayout positions both views once all values are positive. Coordinates stay in
 * page-descriptor units and are multiplied by scale only when laid out.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.nativeApi.IPageViewLayer;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Layer extends RelativeLayout
{
    /**
     * Position and size are in page-descriptor units and already include the 2-unit padding added
     * by the setters.
     */
    private String urlContent = "";
    private int width = 0;
    private int height = 0;
    private int xPos = 0;
    private int yPos = 0;
    private int displayMode = 0;
    private List<String> urlIcons = new ArrayList<>();
    private ImageView icon;

    private boolean isParent = false;
    private int childCount = 0;

    /**
     * Display pixels per descriptor unit, set by generateLayout; triggerLayout does nothing until
     * it is above zero.
     */
    private float scale;

    public Layer(Context context)
    {
        super(context);
        // Only this constructor assigns a generated view id; views inflated through the other two
        // keep the id from their attributes.
        this.setId(generateViewId());
    }

    public Layer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Layer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fills the Layer with a size and layout.
     */
    public synchronized void generateLayout(final List<View> viewList, final IPageViewLayer uiInterface, final boolean noBorder)
    {
        try
        {
            // With a null uiInterface nothing happens: scale stays unset and nothing is added to
            // viewList.
            if (uiInterface != null)
            {
                // Größe des Inhaltes im Layer (Grafik) ist im Verhältnis zur Anzeigegröße des eReaders unterschiedlich
                PointF descriptorSize = uiInterface.getPageDescriptor().getPageSizeF();  // Descriptor Größe
                // Example: a view 1080 px wide showing a descriptor page 2160 units wide gives
                // scale 0.5, so a padded width of 104 becomes 52 px.
                scale = uiInterface.getWidth() / descriptorSize.x;  //... Scale Faktor

                int l_width = (int) ((double) width * (double) scale);
                int l_height = (int) ((double) height * (double) scale);

                final RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(l_width, l_height);

                // Eigentlicher Inhalt (Grafik)
                Needle.onMainThread().execute(() ->
                {
                    setLayoutParams(layerParams);
                    createBorder(noBorder);
                    // Hinzufügen
                    viewList.add(Layer.this);
                    icon = initIcon();
                    if (icon != null)
                    {
                        viewList.add(icon);
                    }
                    triggerLayout();
                });
            }
        }
        catch (Exception e)
        {
            getLogger().panic(e);
        }
    }

    /**
     * Initialisiere Icon
     */
    public synchronized ImageView initIcon()
    {
        // Returns null when no icon URL was set or creation fails; callers must handle both.
        ImageView _icon = null;
        try
        {
            if (urlIcons.isEmpty() == false)
            {
                // Erzeuge Icon
                _icon = new ImageView(getContext());
                //... Lade Bild aus Liste
                String value = urlIcons.get(0);
                int size = (int) getContext().getResources().getDimension(R.dimen.epaper_icon_size);
                _icon.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                _icon.setAdjustViewBounds(true);
                ImageDownloader imageDownloader = new ImageDownloader();
                imageDownloader.load(getContext(), value, _icon, null);
            }
        }
        catch (Exception e)
        {
            getLogger().error(e);
        }
        return _icon;
    }

    /**
     * Try to display Icon Button, Layer.
     */
    void triggerLayout()
    {
        // Raw coordinates of 2 or less become 0 or negative after padding and fail this check, so
        // such layers are never laid out here.
        if (scale > 0 && xPos > 0 && yPos > 0 && width > 0 && height > 0)
        {
            Needle.onMainThread().execute(() ->
            {
                //... Layer
                if (getBottom() == 0)
                {
                    // Example: xPos 8, yPos 18, width 104, height 54 at scale 0.5 gives the box
                    // (4, 9, 56, 36).
                    layout((int) (xPos * scale), (int) (yPos * scale), (int) ((xPos + width) * scale), (int) ((yPos + height) * scale));
                }

                //... Icon
                if (icon != null && icon.getBottom() == 0)
                {
                    float size = getContext().getResources().getDimension(R.dimen.epaper_icon_size);
                    int imgSize = (int) size;
                    // In der rechten unteren Ecke des Layers positionieren
                    icon.layout((int) ((xPos + width) * scale) - imgSize, (int) ((yPos + height) * scale) - imgSize, (int) ((xPos + width) * scale), (int) ((yPos + height) * scale));
                }
            });
        }
    }

    /**
     * Draws a border only when the "ereader.layerBorder" setting is on and the caller did not ask
     * for noBorder; with "ereader.layerBorderFadeOut" the border is also faded out after a
     * resource-defined delay.
     */
    private void createBorder(boolean noBorder)
    {
        if (FcmsProperties.getInstance().getBool("ereader.layerBorder") && !noBorder)
        {
            if (!FcmsProperties.getInstance().getBool("ereader.layerBorderFadeOut"))
            {
                ShapeDrawable myShapeDrawable = getBorderDrawable();
                setBorderDrawable(myShapeDrawable);
            }
            else
            {
                // Progressiv blass werden
                final ShapeDrawable myShapeDrawable = getBorderDrawable();
                setBorderDrawable(myShapeDrawable);

                // Handler
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                {
                    try
                    {
                        // Android-Level
                        int level = new BuildInfo().getAndroidVersion();
                        // Below Android 4.2 the border is removed at once instead of faded.
                        if (level < Build.VERSION_CODES.JELLY_BEAN_MR1)
                        {
                            setBorderDrawable(null);
                        }
                        else
                        {
                            // Animates the drawable's alpha down to 0 over the resource-defined
                            // duration; the background stays set but becomes invisible.
                            PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofInt("alpha", 0);
                            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(myShapeDrawable, propertyValuesHolder);
                            animator.setTarget(myShapeDrawable);
                            animator.setDuration(getResources().getInteger(R.integer.interactive_layer_fadeout_duration));
                            animator.start();
                        }
                    }
                    catch (Exception e)
                    {
                        getLogger().error(e);
                    }
                }, getResources().getInteger(R.integer.interactive_layer_fadeout_delay));
            }
        }
    }

    private ShapeDrawable getBorderDrawable()
    {
        ShapeDrawable myShapeDrawable = new ShapeDrawable();
        Paint paint = myShapeDrawable.getPaint();
        // Color.parseColor throws on a missing or malformed "ereader.layerColor" value; in
        // generateLayout that exception happens inside the posted task, outside its try block.
        paint.setColor(Color.parseColor(FcmsProperties.getInstance().getString("ereader.layerColor")));
        paint.setStyle(Paint.Style.STROKE);
        // Paint.Style.STROKE draws only the outline, so the page content under the layer stays
        // visible.
        paint.setStrokeWidth(getStrokeWidth());
        return myShapeDrawable;
    }

    private void setBorderDrawable(final ShapeDrawable myShapeDrawable)
    {
        // Posted to the main thread because the delayed fade task and generateLayout can both
        // reach this method.
        Needle.onMainThread().execute(() ->
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                setBackground(myShapeDrawable);
            }
            else
            {
                setBackgroundDrawable(myShapeDrawable);
            }
        });
    }

    private int getStrokeWidth()
    {
        if (Device.getInstance().isPhone())
        {
            return (int) (getContext().getResources().getDimension(R.dimen.strokeWidth_smartphones));
        }

        return (int) (getContext().getResources().getDimension(R.dimen.strokeWidth_tablets));
    }

    public void extractCoordinates(JSONObject jData) throws JSONException
    {
        if (jData == null)
        {
            return;
        }

        // For input like [{10,20},{100,50}] the outer brackets are stripped and the text is split
        // on commas into "{10", "20}", "{100", "50}". Each piece loses its brace, which gives x
        // 10, y 20, width 100, height 50.
        String coordinatesString = jData.get("coordinates").toString();

        coordinatesString = coordinatesString.substring(1, coordinatesString.length() - 1);
        String[] coordinates = coordinatesString.split(",");

        List<String> coordinatesList = new ArrayList<>();
        for (String coordinate : coordinates)
        {
            // Pieces with no leading or trailing brace are dropped, so the list index is not the
            // same as the raw split index.
            if (coordinate != null)
            {
                if (coordinate.startsWith("{"))
                {
                    coordinate = coordinate.substring(1, coordinate.length());
                    coordinatesList.add(coordinate);
                }
                else if (coordinate.endsWith("}"))
                {
                    coordinate = coordinate.substring(0, coordinate.length() - 1);
                    coordinatesList.add(coordinate);
                }
            }
        }

        // Only the first four values are used; any missing ones leave that field unchanged.
        for (int i = 0; i < coordinatesList.size(); i++)
        {
            if (i == 0)
            {
                setXpos(Integer.parseInt(coordinatesList.get(i)));
            }
            if (i == 1)
            {
                setYpos(Integer.parseInt(coordinatesList.get(i)));
            }
            if (i == 2)
            {
                setWidth(Integer.parseInt(coordinatesList.get(i)));
            }
            if (i == 3)
            {
                setHeight(Integer.parseInt(coordinatesList.get(i)));
            }
        }
    }

    /**
     * Appends to the current list, so repeated calls add up rather than replace.
     */
    public synchronized void setUrlIcons(JSONArray jData) throws JSONException
    {
        if (jData != null)
        {
            // Alle Icons
            int length = jData.length();

            //... Einträge (Url)
            for (int i = 0; i < length; i++)
            {
                urlIcons.add(jData.get(i).toString());
            }
        }
    }

    private Logger getLogger()
    {
        return Logger.getLogger(this);
    }

    public String getUrlContent()
    {
        return urlContent;
    }

    public int getDisplayMode()
    {
        return displayMode;
    }

    public void setUrlContent(String urlContent)
    {
        this.urlContent = urlContent;
    }

    public void setDisplayMode(int displayMode)
    {
        this.displayMode = displayMode;
    }

    public void setWidth(int width)
    {
        // Adds 4 so the area reaches 2 units past each side, matching the 2 subtracted in setXpos
        // and setYpos.
        this.width = width + 4;
    }

    public void setHeight(int height)
    {
        this.height = height + 4;
    }

    public void setXpos(int xPos)
    {
        // Shifts the start 2 units outward; raw x 10 becomes 8.
        this.xPos = xPos - 2;
    }

    public void setYpos(int yPos)
    {
        this.yPos = yPos - 2;
    }

    /**
     * Returned in unscaled descriptor units, including padding; with the example above the
     * rectangle is (8, 18, 112, 72).
     */
    public RectF getClickRectF()
    {
        return new RectF(xPos, yPos,
                this.xPos + this.width,
                this.yPos + this.height);
    }

    public boolean isParent()
    {
        return isParent;
    }

    public void setParent(boolean parent)
    {
        isParent = parent;
    }

    @Override
    public int getChildCount()
    {
        return childCount;
    }

    public void setChildCount(int childCount)
    {
        this.childCount = childCount;
    }
}
