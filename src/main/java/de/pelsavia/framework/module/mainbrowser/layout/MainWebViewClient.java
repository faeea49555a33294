package de.pelsavia.framework.module.mainbrowser.layout;

import android.content.Context;
import android.webkit.WebView;

import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebViewClient;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.File;

/**
 * Der WebViewClient des Main-Browsers mit der einfachen Offline-Seite. Sie liegt im Offline-Spiegel
 * und wird offline unter ihrer Url der Base-Domain von dort beantwortet.
 */
public class MainWebViewClient extends BaseWebViewClient {

    private static final String OFFLINE_PAGE = "offline.html";

    public String getOfflinePageUrl() {
        return BaseClass.getInstance().buildBaseUrl(OFFLINE_PAGE);
    }

    public void loadOfflinePage(WebView webView) {
        storeOfflinePage(webView.getContext());
        webView.loadUrl(getOfflinePageUrl());
    }

    /* Legt die Seite aus R.raw.offline in den Offline-Spiegel. */
    private void storeOfflinePage(Context context) {
        File page = new File(MainBrowserOfflineCache.getHtmlDirPath(context), OFFLINE_PAGE);
        if (!page.exists()) {
            new FileSystemHelper().writeStringToFile(context.getResources().openRawResource(R.raw.offline), page);
        }
    }
}
