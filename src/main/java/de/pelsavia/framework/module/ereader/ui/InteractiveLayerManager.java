package de.pelsavia.framework.module.ereader.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.nativeApi.IPageViewLayer;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.webapp.mdv.aaz.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The interactive areas of one page (links, media), as the e-paper's description lists them: drawn
 * over the page while the user's setting is on; a tap on one opens its content, in a layer over
 * the reader or (display mode 1) outside the app.
 */
public class InteractiveLayerManager {

    private final IPageViewLayer pageView;
    private final List<View> views = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();
    private BaseWebView urlContentLayer = null;

    public InteractiveLayerManager(IPageViewLayer pageView) {
        this.pageView = pageView;
    }

    public static boolean isLayerOn(Context context) {
        return "true".equals(SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER));
    }

    /** Builds the page's layers and puts them on the page. */
    public void draw() {
        removeViews();
        JSONArray entries = isLayerOn(pageView.getContext()) ? layersOfPage() : null;
        for (int i = 0; entries != null && i < entries.length(); i++) {
            try {
                JSONObject entry = entries.getJSONObject(i);
                Layer layer = new Layer(pageView.getContext());
                layer.extractCoordinates(entry);
                layer.setUrlIcons(entry.optJSONArray("urlIcons"));
                layer.setUrlContent(entry.optString("urlContent"));
                layer.setDisplayMode(entry.optInt("displayMode"));
                layer.generateLayout(views, pageView, false);
                layers.add(layer);
            } catch (Exception e) {
                Logger.getLogger(this).error(e);
            }
        }
        // generateLayout fills views on the main thread; this runs after it
        pageView.post(() -> {
            for (View view : views) {
                if (view.getParent() == null) {
                    pageView.addView(view);
                }
            }
            layout(pageView.getWidth(), pageView.getHeight());
        });
    }

    /** The areas of this page in the description of the e-paper on screen. */
    private JSONArray layersOfPage() {
        return pageView.ereader().getCreator().getEpaper().getEpaperData().getLayers(pageView.getPageDescriptor().getPage());
    }

    /** Places the layers (and each icon in its layer's lower right corner) on the page as shown. */
    public void layout(int width, int height) {
        if (layers.isEmpty() || pageView.getPageDescriptor().getPageSizeF().x <= 0) {
            return;
        }
        float scale = width / pageView.getPageDescriptor().getPageSizeF().x;
        int iconSize = (int) pageView.getContext().getResources().getDimension(R.dimen.epaper_icon_size);
        RectF area = null;
        for (View view : views) {
            if (view instanceof Layer) {
                area = ((Layer) view).getClickRectF();
                view.layout((int) (area.left * scale), (int) (area.top * scale), (int) (area.right * scale), (int) (area.bottom * scale));
            } else if (area != null) {
                view.layout((int) (area.right * scale) - iconSize, (int) (area.bottom * scale) - iconSize, (int) (area.right * scale), (int) (area.bottom * scale));
            }
        }
    }

    public void show() {
        if (!isLayerOn(pageView.getContext())) {
            return;
        }
        if (layers.isEmpty()) {
            draw();
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    private void setVisibility(int visibility) {
        pageView.post(() -> {
            for (View view : views) {
                view.setVisibility(visibility);
            }
        });
    }

    public void removeViews() {
        List<View> old = new ArrayList<>(views);
        views.clear();
        layers.clear();
        pageView.post(() -> {
            for (View view : old) {
                pageView.removeView(view);
            }
        });
    }

    /** A tap at this point of the page (in page units) opens the layer lying there. */
    public void checkClickPoint(PointF point) {
        for (Layer layer : layers) {
            if (layer.getClickRectF().contains(point.x, point.y)) {
                open(layer);
                return;
            }
        }
    }

    private void open(Layer layer) {
        Context context = pageView.getContext();
        if (layer.getDisplayMode() == 1) {
            BaseActivity.loadUrlInExternalBrowser(context, layer.getUrlContent());
            return;
        }
        ViewGroup wrapper = ((Activity) context).findViewById(R.id.epaper_url_content_wrapper);
        hideUrlContentLayer();
        urlContentLayer = new BaseWebView(context);
        wrapper.addView(urlContentLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrapper.setVisibility(View.VISIBLE);
        urlContentLayer.loadUrl(layer.getUrlContent());
    }

    public void hideUrlContentLayer() {
        if (urlContentLayer != null && urlContentLayer.getParent() instanceof ViewGroup) {
            ViewGroup wrapper = (ViewGroup) urlContentLayer.getParent();
            wrapper.removeView(urlContentLayer);
            wrapper.setVisibility(View.GONE);
            urlContentLayer.destroy();
        }
        urlContentLayer = null;
    }
}
