package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.webapp.mdv.aaz.R;

public class WebViewScreensTest extends SettingsScreens {

    /** The phone's network comes or goes, and the phone tells the apps. */
    private static void online(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void trackingInfoAndHelpOpenInTheirWebViewsAndHelpOfflineSaysSo() throws Exception {
        startWithConfig();
        online(true);
        Application app = RuntimeEnvironment.getApplication();
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        String base = "https://" + server().baseDomain();

        tap(settings, entry(settings, "Tracking-Informationen"));
        WebViewActivity tracking = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Tracking-Informationen", tracking.getTitle().toString());
        assertEquals(base + "datenschutz/tracking.html", ((WebView) tracking.findViewById(R.id.webView)).getUrl());

        tap(settings, entry(settings, "Hilfe"));
        HelpSettingsActivity help = Robolectric.buildActivity(HelpSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(base + "hilfe/app.html", ((WebView) help.findViewById(R.id.helpWebView)).getUrl());

        online(false);
        tap(settings, entry(settings, "Hilfe"));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.feedback_user_offline), ShadowToast.getTextOfLatestToast());
    }
}
