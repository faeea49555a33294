package de.pelsavia.framework.module.mainbrowser.utilities;

import de.pelsavia.framework.module.mainbrowser.layout.MainWebView;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;

/**
 * Die Javascript-Schnittstelle "Android" der WebApp im Main-Browser.
 */
public class MainBrowserJavaScriptInterface extends BaseJavascriptInterface {

    public MainBrowserJavaScriptInterface(MainBrowserActivity activity, MainWebView webView) {
        super(webView);
    }
}
