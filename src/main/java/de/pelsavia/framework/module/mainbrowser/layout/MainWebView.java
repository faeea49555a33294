/*
 * The main browser's WebView. Its clients are installed in init, which BaseWebView's constructor
 * calls, so they are in place once construction ends.
 */
package de.pelsavia.framework.module.mainbrowser.layout;

import android.content.Context;
import android.util.AttributeSet;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.navigation.view.browser.IWebView;

/**
 * Die WebView des Main-Browsers mit ihren Clients (Offline-Seite, Vollbild-Video).
 */
public class MainWebView extends BaseWebView implements IWebView {

    public MainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Läuft im Konstruktor von BaseWebView.
     */
    @Override
    protected void init() {
        super.init();
        setWebViewClient(new MainWebViewClient());
        setWebChromeClient(new MainWebChromeClient(getContext()));
    }

    @Override
    public MainWebChromeClient getWebChromeClient() {
        // The cast throws ClassCastException if the inherited webChromeClient holds anything other
        // than a MainWebChromeClient.
        return (MainWebChromeClient) webChromeClient;
    }
}
