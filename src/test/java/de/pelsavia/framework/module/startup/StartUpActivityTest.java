/*
 * Checks what the launcher's start opens for a given served config: the home URL or the
 * alternative start page, the offline page with its dialog, and the e-reader for an issue without
 * a page. serveConfig rewrites one key in the server's config.json and marks the stored config as
 * expired, so the next launch fetches the changed config. The @After step serves the file
 * unchanged again, so a changed key never reaches the next test.
 */
package de.pelsavia.framework.module.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.core.config.AndroidConfigDirFactory;
import fcms.stub.FcmsServer;

public class StartUpActivityTest extends Phone {

    /* The server answers with its config changed; the app's stored one counts as expired. */
    private static void serveConfig(String from, String to) throws Exception {
        // The text is replaced literally, so a pattern that is not spelled exactly as in
        // config.json leaves the config unchanged. With both arguments empty the file is served as
        // it is.
        String config = server().data("config.json").replace(from, to);
        // Each later fetch of the Android config gets this one changed JSON answer.
        server().endpoint("config/fetchAndroidConfig", call -> FcmsServer.json(config));
        new AndroidConfigDirFactory().storeTimeStamp(0);
    }

    @After
    public void standardConfig() throws Exception {
        serveConfig("", "");
    }

    @Test
    public void launcherOpensTheHomeUrlOrTheAlternativeStart() throws Exception {
        Activity main = launch(null);
        assertEquals("MainBrowserActivity", main.getClass().getSimpleName());
        assertEquals(base(), webView(main).getUrl());

        // Flipping altStartingUrl makes a second launch open start/phone.html instead of base().
        serveConfig("\"altStartingUrl\": false", "\"altStartingUrl\": true");
        assertEquals(base() + "start/phone.html", webView(launch(null)).getUrl());
    }

    @Test
    public void offlineStartShowsTheOfflinePageAndTheDialog() throws Exception {
        startApp();
        serveConfig("\"offlineCache\": true", "\"offlineCache\": false");
        setOnline(false);
        WebView web = webView(launch(null));

        assertEquals(base() + "offline.html", web.getUrl());
        // The page body is read by asking the page's WebViewClient to intercept the offline URL,
        // since nothing can be loaded from the network here.
        WebResourceResponse page = engine(web).getWebViewClient().shouldInterceptRequest(web, web.getUrl());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Sie sind offline"));
        // The latest dialog is the one the offline launch opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Sie sind offline."));
    }

    @Test
    public void issueWithoutPageOpensFromTheFirstPage() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("ePaperId", "12");
        launch(extras, "SETTINGS_AUTO_DOWNLAD_SHOWDIALOG", "false");

        // the reader is started (and goes back, as the stand-in has no issue 12)
        Intent reader = started().stream().filter(i -> i.getComponent().getClassName()
                .equals("de.pelsavia.framework.module.ereader.activity.EreaderActivity")).findFirst().get();
        // If no started intent had named the reader, get() above would have thrown. The extras
        // gave no ePaperPage, yet the reader receives "0", the first page.
        assertEquals("12", reader.getStringExtra("ePaperId"));
        assertEquals("0", reader.getStringExtra("ePaperPage"));
    }
}
