package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
        String base = base();

        tap(settings, entry(settings, "Tracking-Informationen"));
        WebViewActivity tracking = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Tracking-Informationen", tracking.getTitle().toString());
        assertEquals(base + "datenschutz/tracking.html", ((WebView) tracking.findViewById(R.id.webView)).getUrl());

        tap(settings, entry(settings, "Hilfe"));
        HelpSettingsActivity help = Robolectric.buildActivity(HelpSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(base + "hilfe/app.html", ((WebView) help.findViewById(R.id.helpWebView)).getUrl());

        setOnline(false);
        tap(settings, entry(settings, "Hilfe"));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.feedback_user_offline), ShadowToast.getTextOfLatestToast());
    }
}
