package de.pelsavia.framework.module.navigation.view.browser;

/**
 * Die WebView, in die z. B. der Offline-Dialog lädt.
 */
public interface IWebView {

    void loadUrl(String url);
}
