/*
 * Sets up a WebView subclass of FcmsBrowser for the main browser. Every constructor runs init,
 * which applies the shared default settings and attaches a BaseWebViewClient and a
 * BaseWebChromeClient. Loads with a null URL are refused. The page is paused when the window
 * becomes GONE and resumed when it becomes VISIBLE. Vertical scroll changes go to an
 * IMainBrowserView once one is set. Static helpers show and hide a progress layout in an Activity,
 * and BaseWebViewClient calls them at page start and page finish.
 */
package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.navigation.view.browser.IMainBrowserView;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.framework.utility.web.UserAgent;
import de.pelsavia.webapp.mdv.aaz.R;

public class BaseWebView extends FcmsBrowser {
    private IMainBrowserView browser;

    public BaseWebView(Context context) {
        super(context);
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        // Only API levels 11 through 15 get software rendering; on all other versions the default
        // layer type stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setDefaultSettings(getSettings(), getContext());

        setWebViewClient(new BaseWebViewClient());
        setWebChromeClient(new BaseWebChromeClient(getContext()));
    }

    /**
     * Static so that any WebSettings can get the same configuration. Multiple-window support
     * together with automatic window opening is what lets BaseWebChromeClient.onCreateWindow be
     * called for new tabs.
     */
    public static void setDefaultSettings(WebSettings settings, Context context) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(true);

        settings.setGeolocationDatabasePath("/data/data/fcmsWebapp");

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);

        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        settings.setSupportMultipleWindows(true);

        settings.setUserAgentString(UserAgent.getInstance().getUserAgent());
        settings.setSavePassword(false);
    }

    @Override
    public void reload() {
        // Reloading means loading the current URL again through this class's loadUrl; before any
        // URL is set nothing happens.
        if (getUrl() != null) {
            this.loadUrl(getUrl());
        }
    }
    @Override
    public void loadUrl(String url) {
        getLogger().debug("loadUrl(" + url + ")");
        // A null URL is logged and dropped, so it never reaches the superclass.
        if (url == null) {
            getLogger().error("Die Url ist null");
            return;
        }
        super.loadUrl(url);
    }

    protected Logger getLogger() {
        return Logger.getLogger(this);
    }

    protected BaseWebChromeClient webChromeClient;

    /**
     * These setters take the Base client types, so they overload rather than override WebView's
     * setters. A client typed as a plain WebChromeClient goes straight to WebView, and
     * webChromeClient is not updated.
     */
    public void setWebChromeClient(BaseWebChromeClient client) {
        this.webChromeClient = client;
        super.setWebChromeClient(client);
    }

    public void setWebViewClient(BaseWebViewClient client) {
        super.setWebViewClient(client);
    }

    // Bei PAUSE wird die WebView angehalten, sie muss bei wieder anzeigen neu gestartet werden.
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        getLogger().debug("onWindowVisibilityChanged : " + visibility);
        super.onWindowVisibilityChanged(visibility);

        // Only GONE pauses and only VISIBLE resumes; INVISIBLE leaves the state as it is. The
        // methods are looked up by name through reflection, and any failure, including a missing
        // method, is logged and not rethrown.
        if (visibility == View.GONE) {
            try {
                getLogger().debug("setze auf Pause");
                FcmsBrowser.class.getMethod("onPause").invoke(this);
            } catch (Exception e) {
                getLogger().panic("Fehler beim Pausieren der Webview: " + e);
            }
        } else if (visibility == View.VISIBLE) {

            try {
                getLogger().debug("setze auf resume");
                FcmsBrowser.class.getMethod("onResume").invoke(this);
            } catch (Exception e) {
                getLogger().panic("Fehler beim Resumen der Webview: " + e);
            }
        }
    }

    public static void showLoadingAnim(final Context context, final int layoutResId) {
        // The progress layout is found in the Activity by layoutResId. Any exception while tinting
        // or showing it is only logged.
        if (context != null && context instanceof Activity) {

            try {
                final Activity act = (Activity) context;
                View parent = act.findViewById(layoutResId);
                UiHelperClass uiHelper = new UiHelperClass();

                // The spinner inside the layout must carry the id progressBarWebView. Its colour
                // is the mainColor resource, read as a string.
                uiHelper.setColorOnProgressbarCircle((ProgressBar) parent.findViewById(R.id.progressBarWebView), context.getString(R.color.mainColor));
                uiHelper.showView(parent);
            } catch (Exception e) {
                Logger.getLogger(BaseWebView.class).error("Konnte Lade-Anim nicht zeigen: Exception -> " + e);
            }

        } else {
            Logger.getLogger(BaseWebView.class).error("Konnte Lade-Anim nicht zeigen: context -> " + context);
        }
    }

    public static void hideLoadingAnim(final Context context, final int layoutResId) {
        // Unlike showLoadingAnim, this has no try block, so an exception from finding or hiding
        // the layout reaches the caller.
        if (context != null && context instanceof Activity) {

            final Activity act = (Activity) context;

            View parent = act.findViewById(layoutResId);
            new UiHelperClass().hide(parent);

        } else {
            Logger.getLogger(BaseWebView.class).error("Konnte Lade-Anim nicht ausblenden: context -> " + context);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The browser hears of scrolls once setBrowserView is called; only the vertical positions
        // are forwarded.
        if (browser == null) {
            return;
        }
        browser.onScrollChanged(t, oldt);
    }


    /**
     * Passing null stops the forwarding again.
     */
    public void setBrowserView(IMainBrowserView browser) {
        this.browser = browser;
    }
}
