/*
 * Shows the help page in a web view. The address comes from the "helpUrl" property, with a string
 * resource as fallback, and goes through buildBaseUrl before loading. Link clicks are offered to
 * UrlLoader first, and the page gets a JavaScript interface named "Android".
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.webkit.WebView;

import butterknife.BindView;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebViewClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * diese Klasse kümmert sich um die Activity welche für die Hilfe herhält
 */
public class HelpSettingsActivity extends BaseActivity {
    @BindView(R.id.helpWebView)
    BaseWebView wv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.settings_help);
        super.onCreate(savedInstanceState);
        initToolbar();
        // initWebView needs wv, which HelpSettingsActivity_ViewBinding fills from R.id.helpWebView
        // in this layout.
        initWebView();
    }

    /**
     * Webview initialiseren und die hilfeseite und so laden
     */
    private void initWebView() {
        BaseWebView.setDefaultSettings(wv.getSettings(), this);
        wv.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                getLogger().debug("shouldOverrideUrlLoading(" + url + ")");

                // true means UrlLoader took the link and the web view loads nothing; false lets
                // the web view load it itself.
                if (new UrlLoader().handleUrl(view, url))
                    return true;
                return false;
            }


        });
        wv.addJavascriptInterface(new HelpSettingsJavascriptInterface(wv), "Android");
        String url = FcmsProperties.getInstance().getString("helpUrl");
        String defaultUrlString = getResources().getString(R.string.settings_kiosk_ePaper_help_url);
        url = getHelpUrl(url, defaultUrlString);
        // Both the configured and the default address go through buildBaseUrl.
        url = BaseClass.getInstance().buildBaseUrl(url);
        wv.loadUrl(url);
    }

    private String getHelpUrl(String url, String defaultUrl) {
        // Example: a property value of null, the text "null" or "" is replaced by the default; any
        // other value is kept unchanged.
        if (url == null || "null".equals(url) || url.isEmpty()) {
            url = defaultUrl;
        }
        return url;
    }

    @Override
    public void goBack() {

        finish();
    }

    /**
     * Javascript-Schnittstelle für die Hilfe-WebView.
     */
    private static class HelpSettingsJavascriptInterface extends BaseJavascriptInterface {

        /**
         * Takes the web view as its browser context, so BaseWebView is passed where a FcmsBrowser
         * is expected.
         */
        private HelpSettingsJavascriptInterface(FcmsBrowser context) {
            super(context);
        }
    }
}
