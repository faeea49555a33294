/*
 * Checks the two settings entries that open web pages. Tracking info and help load their pages
 * under the server base in their own web view screens, and help is not opened while offline, a
 * toast saying so instead. A JavaScript alert from a page is shown as a toast and answered. Each
 * started activity is built by Robolectric from the intent that was recorded.
 */
package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.webapp.mdv.aaz.R;

public class WebViewScreensTest extends SettingsScreens {

    @Test
    public void trackingInfoAndHelpOpenInTheirWebViewsAndHelpOfflineSaysSo() throws Exception {
        startWithConfig();
        setOnline(true);
        Application app = RuntimeEnvironment.getApplication();
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        // The server root that each page path is appended to.
        String base = base();

        tap(settings, entry(settings, "Tracking-Informationen"));
        WebViewActivity tracking = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Tracking-Informationen", tracking.getTitle().toString());
        // The screen takes its title from the entry and loads base plus
        // "datenschutz/tracking.html".
        assertEquals(base + "datenschutz/tracking.html", ((WebView) tracking.findViewById(R.id.webView)).getUrl());

        tap(settings, entry(settings, "Hilfe"));
        HelpSettingsActivity help = Robolectric.buildActivity(HelpSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(base + "hilfe/app.html", ((WebView) help.findViewById(R.id.helpWebView)).getUrl());

        setOnline(false);
        tap(settings, entry(settings, "Hilfe"));
        // Offline, no activity is started and the toast shows the feedback_user_offline string.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.feedback_user_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageAlertIsShownAndAnsweredSoThePageScriptGoesOn() throws Exception {
        startWithConfig();
        setOnline(true);
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        tap(settings, entry(settings, "Tracking-Informationen"));
        WebViewActivity tracking = Robolectric.buildActivity(WebViewActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        WebView page = tracking.findViewById(R.id.webView);

        // the page's script calls alert(): the web engine asks the screen and waits for the answer
        boolean[] answered = new boolean[1];
        // The receiver runs when the result is answered, so answered[0] turns true only if the
        // screen answers.
        page.getWebChromeClient().onJsAlert(page, page.getUrl(), "Einstellung gespeichert", new JsResult(result -> answered[0] = true));
        assertEquals("Einstellung gespeichert", ShadowToast.getTextOfLatestToast());
        assertTrue(answered[0]);
    }
}
