package de.pelsavia.framework.module.navigation.view.browser;

/**
 * Der Browser-Screen, wie ihn die Menüs und die WebView sehen.
 */
public interface IMainBrowserView {

    String getUrl();

    void loadUrl(String url);

    /**
     * @param newTop neue vertikale Scroll-Position
     * @param oldTop vorherige vertikale Scroll-Position
     */
    void onScrollChanged(int newTop, int oldTop);

    void setCustomFontOnSectionName();

    void showSectionDescription();

    void hideBigLogo();

    void showSectionName(String title, boolean isConnectionOnline);

    void showSmallLogo();
}
