/*
 * Handles page events and offline loading for the main browser WebView. Page start shows the
 * progress layout and page finish hides it. On finish, IOLTracker.requestMultiIdentifier is called
 * and cookie state is inspected, through events when the view sits in a MainBrowserActivity. While
 * GlobalState reports offline, each request is answered from files under the offline cache's HTML
 * directory, with a MIME type taken from the URL. Link navigation is handed to UrlLoader.
 */
package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.module.tracking.szm.IOLTracker;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BaseWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        getLogger().debug("onPageStarted(" + url + ")");
        super.onPageStarted(webview, url, favicon);


        BaseWebView.showLoadingAnim(webview.getContext(), R.id.layout_progressBar);
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        getLogger().debug("onPageFinished(" + url + ")");
        super.onPageFinished(view, url);


        BaseWebView.hideLoadingAnim(view.getContext(), R.id.layout_progressBar);
        IOLTracker.getInstance().requestMultiIdentifier(view);
        try {
            // Only a MainBrowserActivity can receive the events. Any other context throws
            // ClassCastException; then the cookies for the base domain are inspected directly and
            // no ContentLoaded event is raised.
            MainBrowserActivity context = (MainBrowserActivity) view.getContext();
            context.triggerEvent(IEventDistributor.Event.InspectCookieState);
            context.triggerEvent(IEventDistributor.Event.ContentLoaded);
        } catch (ClassCastException ce) {
            new CookieStateInspector().inspect(null,
                    CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()));
        }


    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets the WebView fetch the resource normally. This happens when online,
        // and also when the offline lookup finds no usable file.
        if (GlobalState.getInstance().isOnline()) {
            return null;
        } else {
            return constructResponse(view, url);
        }
    }

    private WebResourceResponse constructResponse(WebView view, String url) {
        if (url != null && view != null) {

            // URLs containing "index" are used as file paths as they stand; all others are encoded
            // and appended to the offline HTML directory. Either way, the file must lie inside
            // that directory to be served.
            String encoded = url.contains("index") ?  url : MainBrowserOfflineCache.encodePath(url);
            String htmlDirPath = MainBrowserOfflineCache.getHtmlDirPath(view.getContext());
            File file = url.contains("index") ? new File(url) : new File(htmlDirPath + encoded);

            if (!isInsideDir(file, new File(htmlDirPath))) {
                getLogger().error("Die File liegt nicht im Offline-Verzeichnis: " + encoded + ", Url: " + url);
                return null;
            }

            if (!file.exists()) {
                getLogger().error("Die File, welche aufgerufen wird, gibt es nicht: " + encoded + ", Url: " + url);
                return null;
            }

            try {
                // The stream is handed to the WebResourceResponse, which reads the body from it;
                // the encoding argument is null.
                FileInputStream inputStream = new FileInputStream(file);

                return new WebResourceResponse(
                        getMimeTyp(url), // You can set something other as text/html, it will be used for populating the HTTP Content-Type header.
                        null,
                        inputStream
                );

            } catch (FileNotFoundException e) {
                getLogger().error("Fehler: " + e + "Die File, welche aufgerufen wird, gibt es nicht: " + encoded + ", Url: " + url);
                return null;
            }
        }
        return null;
    }

    private boolean isInsideDir(File file, File baseDir) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison. The separator
            // is appended so that a base of /x/html accepts /x/html/a.css but not
            // /x/htmlold/a.css.
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private String getMimeTyp(String url) {
        // The checks run in order on substrings anywhere in the URL, and the first match wins. For
        // example, "a.css?v=1.js" gives text/css, and "data.json" matches ".js" and gives
        // text/javascript. Anything unmatched falls back to application/octet-stream.
        if (url.contains(".css")) {
            return "text/css";
        }
        if (url.contains(".js")) {
            return "text/javascript";
        }
        if (url.contains(".html")) {
            return "text/html";
        }
        if (url.contains(".png")) {
            return "image/png";
        }
        if (url.contains(".jpg") || url.contains(".jpeg")) {
            return "image/jpeg";
        }
        if (url.contains(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    protected Logger getLogger() {
        return Logger.getLogger(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // UrlLoader's result is returned unchanged; true means the WebView does not load the URL
        // itself.
        return new UrlLoader().handleUrl(view, url);
    }
}
