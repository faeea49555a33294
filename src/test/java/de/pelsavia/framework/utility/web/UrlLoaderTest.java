/*
 * Checks how the app's WebViewClient handles a tapped link by its scheme. Own-site pages load in
 * the WebView, other schemes start activities, javascript: runs as a script and copytoclipboard:
 * fills the clipboard. follow() passes the tap to shouldOverrideUrlLoading, lets pending work run
 * and returns the one activity the tap started, so each assertion sees only its own tap. The
 * offline test turns offlineCache off on the shared properties and restores it in finally.
 */
package de.pelsavia.framework.utility.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.core.config.FcmsProperties;

public class UrlLoaderTest extends Phone {

    /**
     * Set by each test from its launched activity before follow() reads its client.
     */
    private WebView web;

    /* The user taps a link in the page; gives what the app started for it. */
    private Intent follow(String url) {
        WebViewClient client = engine(web).getWebViewClient();
        // Every link, including the app's own pages, must be taken over by the client rather than
        // left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        idle();
        // getNextStartedActivity removes the intent it returns. A tap that starts nothing
        // therefore gives null and does not return an older intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksGoWhereTheirSchemeSays() throws Exception {
        web = webView(launch(null));
        follow(base() + "ressort/sport.html");
        assertEquals(base() + "ressort/sport.html", web.getUrl());
        assertEquals("https://www.example.org/", follow("https://www.example.org/").getDataString());
        assertEquals(base() + "zeitung.pdf", follow(base() + "zeitung.pdf").getDataString());
        assertEquals("https://www.example.org/a", follow("browsers://www.example.org/a").getDataString());
        assertEquals(Intent.ACTION_SENDTO, follow("mailto:redaktion@newspaper.example").getAction());
        assertEquals(Intent.ACTION_DIAL, follow("tel:+49301234567").getAction());
        // The share text keeps the title and the URL and joins them with two spaces and " -- ".
        assertEquals("Titel  -- https://www.example.org/a",
                follow("whatsapp://send?text=Titel https://www.example.org/a").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://www.example.org/a", follow("extern://www.example.org/a").getStringExtra("url"));
        follow("javascript:fcmsLocate();");
        // The last script the engine ran is the javascript: URL itself.
        assertEquals("javascript:fcmsLocate();", engine(web).scripts().get(engine(web).scripts().size() - 1));

        ClipboardManager clipboard = (ClipboardManager) web.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        follow("copytoclipboard://www.example.org/b");
        assertEquals("https://www.example.org/b", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        follow("copytoclipboard://");
        // With no address after the scheme, the page shown (sport.html from the first tap) is
        // copied as a full https URL.
        assertEquals("https://epaper.newspaper.example/ressort/sport.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void offlineWithoutCacheShowsTheOfflinePage() throws Exception {
        web = webView(launch(null));
        setOnline(false);
        // The property lives in a shared instance, so finally restores it even if follow fails,
        // and later tests see offlineCache true.
        FcmsProperties.getInstance().setProperty("offlineCache", "false");
        try {
            follow(base() + "ressort/sport.html");
        } finally {
            FcmsProperties.getInstance().setProperty("offlineCache", "true");
        }
        assertEquals(base() + "offline.html", web.getUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Die App ist offline"));
    }
}
