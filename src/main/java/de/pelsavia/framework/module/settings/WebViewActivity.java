/*
 * Shows a page in a BaseWebView for a url and title passed as intent extras. The title goes to the
 * toolbar, link loads are routed through UrlLoader, JavaScript alerts become toasts, and page
 * scripts get a BaseJavascriptInterface under the name "Android".
 */
package de.pelsavia.framework.module.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.BindView;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebChromeClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebViewClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.mdv.aaz.R;

public class WebViewActivity extends BaseActivity {

    private String url = "";
    private String title = "";

    @BindView(R.id.webView)
    BaseWebView webView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_view);
        // Runs before super.onCreate and fills title, so setTitle after initToolbar can use it.
        initData();
        super.onCreate(savedInstanceState);
        initToolbar();
        setTitle(title);

        initWebView();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Bundle.getString yields null for a missing key, so a bundle without these extras
                // replaces the "" defaults with null.
                url = bundle.getString("url");
                title = bundle.getString("title");
            }
        }
    }

    private void initWebView() {
        BaseWebView.setDefaultSettings(webView.getSettings(), this);

        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                getLogger().debug("shouldOverrideUrlLoading(" + url + ")");
                // UrlLoader's result is returned as is; true keeps the WebView from loading the
                // link itself.
                return new UrlLoader().handleUrl(view, url);
            }
        });

        // Page scripts reach the interface as window.Android.
        webView.addJavascriptInterface(new JavascriptInterface(webView), "Android");
        webView.setWebChromeClient(new BaseWebChromeClient(this) {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Page alerts appear as a short toast and are confirmed, so the page's script goes
                // on. Returning true stops the WebView from showing its own dialog.
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }
        });

        // URL aus den Intent-Extras laden
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                String url = bundle.getString("url");
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                new UrlLoader().handleUrl(webView, url);
                if (url.startsWith("http") || url.startsWith("www.")) {
                    finish();
                }
            }
        }
    }

    @Override
    public void goBack() {
        finish();
    }

    private static class JavascriptInterface extends BaseJavascriptInterface {

        private JavascriptInterface(FcmsBrowser webView) {
            super(webView);
        }
    }
}
