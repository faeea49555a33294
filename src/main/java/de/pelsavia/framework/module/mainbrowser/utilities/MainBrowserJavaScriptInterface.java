package de.pelsavia.framework.module.mainbrowser.utilities;

import android.webkit.JavascriptInterface;

import de.pelsavia.framework.module.billing.InAppCallbackData;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebView;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;

/**
 * Die Javascript-Schnittstelle "Android" der WebApp im Main-Browser.
 */
public class MainBrowserJavaScriptInterface extends BaseJavascriptInterface {

    private final MainBrowserActivity activity;

    public MainBrowserJavaScriptInterface(MainBrowserActivity activity, MainWebView webView) {
        super(webView);
        this.activity = activity;
    }

    /**
     * Die Seite übergibt vor dem payment://-Link die Json-Daten ihres Kaufs (itemType, callbackUrl).
     */
    @JavascriptInterface
    public void setInAppCallbackData(String json) {
        activity.setInAppCallbackData(new InAppCallbackData(json));
    }
}
