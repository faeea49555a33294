package de.pelsavia.framework.module.mainbrowser;

import android.net.Uri;
import android.webkit.WebView;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Die Urls, die UrlLoader nicht selbst behandelt: relative Pfade und Urls der App-Domains
 * (Base- und Main-Domain) lädt die WebView, fremde Links öffnet der Browser.
 */
public class UrlRouter extends BasicClass {

    public void inspect(String url, WebView webView) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            webView.loadUrl(BaseClass.getInstance().buildBaseUrl(url));
        } else if (isAppHost(uri.getHost())) {
            webView.loadUrl(url);
        } else {
            getLogger().debug("Fremder Link, öffne extern: " + url);
            BaseActivity.loadUrlInExternalBrowser(webView.getContext(), url);
        }
    }

    private boolean isAppHost(String host) {
        BaseClass base = BaseClass.getInstance();
        return host != null && (host.equals(base.getBaseUri().getHost())
                || host.equals(Uri.parse(base.getMainUrlWithScheme()).getHost()));
    }
}
