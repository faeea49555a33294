/*
 * Shows a full-text search result for the current e-paper in a layer that hosts a web view.
 * Building the layer inflates the layout and then starts a background request that posts the
 * query, the issue id and a flag to the given URL. The returned HTML is handed to the main thread
 * and rendered into the web view. Script in that page reaches the reader through a JavaScript
 * bridge. Closing the layer hides it, drops its view references and unregisters it from the
 * reader's layers.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.mdv.aaz.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays the searched result
 */
public class SearchLayer extends BaseLayer {

    /**
     * Used both as the target of the search POST and as the base for resolving relative links in
     * the rendered result; closeAndReset blanks it.
     */
    private String url = "";
    private String searchText = "";
    /**
     * Read once in the constructor, so the background request does not need to reach the reader.
     */
    private int epaperId = 0;

    private ImageView closeButton = null;
    private BaseWebView webView = null;
    /**
     * Held weakly so an open layer does not keep the reader alive; every use checks get() for
     * null.
     */
    private final WeakReference<Ereader> ereader;


    /**
     * In this layer, a search result is displayed.
     *
     * @param url        the url to the search results
     * @param searchText used to identify the current search request
     * @param ereader    needed to access the right parameter from the server
     */
    public SearchLayer(Context context, String url, String searchText, Ereader ereader) {
        super(context);
        this.url = url;
        this.searchText = searchText;
        // The issue id is read before the reader is wrapped in the weak reference; it is sent as
        // the epaperissue parameter.
        this.epaperId = ereader.getCreator().getEpaper().getId();
        this.ereader = new WeakReference<>(ereader);
        // Called with no attributes and style -1 because the layer is built in code; the fields
        // above must already be set, since init starts the request with them.
        init(context, null, -1);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            setTag(getResources().getString(R.string.layer_search));
            // The layer id is a string resource parsed as an integer; a non-numeric value lands in
            // the NumberFormatException branch and the rest of init is skipped.
            setId(Integer.parseInt(getContext().getResources().getString(R.string.layer_search_id)));
            inflateLayout(R.layout.epaper_search_layer);
            // Must follow inflateLayout, which assigns webView; a response that arrives while
            // webView is null is dropped.
            doSearchRequest();
        } catch (NumberFormatException e) {
            getLogger().error(e);
        } catch (Resources.NotFoundException e) {
            getLogger().error(e);
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    private void doSearchRequest() {
        try {
            // Runs the blocking HTTP call off the caller's thread; the surrounding try only covers
            // scheduling, not failures inside the lambda.
            new ThreadFactory().trigger(() -> {
                Map<String, String> searchRequestParams = new HashMap<>();
                searchRequestParams.put("gs[parameter][searchfield]", searchText);
                searchRequestParams.put("gs[parameter][epaperissue]", String.valueOf(epaperId));
                searchRequestParams.put("gs[plugin-settings][settings_default][iappsearch]", "true");

                HttpRequest request = new HttpRequest();
                // A null, empty or "403" body leads to the toast below instead of a load.
                String result = request.getHtmlString(url, searchRequestParams);

                // a body of "403" signals a forbidden request
                if (result == null || result.isEmpty() || String.valueOf(403).equals(result)) {
                    SystemInterface.showToast(getContext(), "Fehler beim Laden der Suchergebnisse", Toast.LENGTH_SHORT);
                } else {
                    loadUrlStuff(result);
                }
            });
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    private void loadUrlStuff(String result) {
        // If the layer was closed before the response arrived, webView is null and the result is
        // discarded. The posted load keeps the view it was given, as a close nulls the field.
        BaseWebView view = webView;
        if (view != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The web view is touched only on the main looper; the HTML is loaded with url as its
            // base, so relative links and resources resolve against the search address.
            handler.post(() -> view.loadDataWithBaseURL(url, result, "text/html", "UTF-8", ""));
        }
    }

    @Override
    protected void inflateLayout(int layout) {
        super.inflateLayout(layout);
        try {
            webView = findViewById(R.id.searchWebView);
            closeButton = findViewById(R.id.epaper_layer_header_closebutton);
            closeButton.setOnClickListener(v -> closeAndReset());

            TextView headline = findViewById(R.id.epaper_layer_header_title);
            String stripTitle = headline.getResources().getString(R.string.layer_search_header);
            // For a query of Wahl, the header string is followed by " für 'Wahl'".
            String userQuery = stripTitle + " für '" + searchText + "'";
            headline.setText(userQuery);

            uiHelperClass.showView(headline);
            initWebView(webView);
            // Registered under the name "Android", so script in the result page calls
            // Android.openSearchItem(page, anchor).
            webView.addJavascriptInterface(new SearchLayerJavaScriptInterface(webView), "Android");
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Releases the reader and the views without hiding or unregistering the layer, unlike
     * closeAndReset.
     */
    public void clearReferences() {
        this.ereader.clear();
        this.webView = null;
        this.closeButton = null;
    }

    @Override
    public void closeAndReset() {
        setVisibility(View.GONE);
        // If the reader is already gone, only the visibility changes and the fields stay set.
        if (ereader.get() != null) {
            uiHelperClass.requestLayoutOnGlobalLayoutEvent(ereader.get().getEreaderLayers());
            ereader.get().enableInteractiveLayer();
            try {
                webView = null;
                closeButton = null;
                url = "";
                // Unregisters this layer from the reader's layers before the base reset runs.
                ereader.get().getEreaderLayers().setSearchLayer(null);
                super.closeAndReset();
            } catch (Exception e) {
                getLogger().error(e);
            }
        }

    }

    @Override
    public void initLayoutToAdd() {
        if (ereader.get() != null) {
            // Inserts this layer into the reader's search wrapper; nothing happens once the reader
            // has been collected.
            addLayoutToParent(ereader.get(), R.id.epaper_search_wrapper);
        }
    }

    private class SearchLayerJavaScriptInterface extends BaseJavascriptInterface {

        public SearchLayerJavaScriptInterface(FcmsBrowser mainBrowser) {
            super(mainBrowser);
        }

        @JavascriptInterface
        public void openSearchItem(int page, String anchor) {
            getLogger().debug("openSearchItem ( " + page + ", " + anchor);

            if (ereader.get() != null) {
                // The arguments are passed as anchor, then page, the reverse of the JavaScript
                // call's order.
                ereader.get().openSearchLayer(anchor, page);
            }
        }

    }
}
