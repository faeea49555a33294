/*
 * Opens links in a separate activity that holds one WebView. openInExternWebView turns the link
 * into a URL with the app's scheme and passes it as the "url" extra. onCreate reads that extra and
 * loads it.
 */
package de.pelsavia.framework.module.externalbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BaseClass;

/**
 * Eigene WebView für "extern:"-Links (z. B. extern://www.example.org/a lädt
 * https://www.example.org/a); die Navigation bleibt darin, Zurück schließt sie.
 */
public class ExternalBrowserActivity extends Activity {

    /**
     * Nutzt nur den übergebenen Context (UrlLoader ruft es auf einer neuen Instanz auf).
     */
    public boolean openInExternWebView(Context context, String url) {
        Uri uri = Uri.parse(url);
        // Without a host there is nothing to rewrite, and returning false leaves the link to the
        // caller.
        if (uri.getHost() == null) {
            return false;
        }
        String target = BaseClass.getInstance().getUrlScheme() + url.substring(url.indexOf("//") + 2);
        Intent intent = new Intent(context, ExternalBrowserActivity.class).putExtra("url", target);
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FcmsBrowser webView = new FcmsBrowser(this);
        BaseWebView.setDefaultSettings(webView.getSettings(), this);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
