/*
 * Drives the main browser's "Android" JavaScript interface the way a page would, against a stub
 * server. It checks cookie and user agent reports, the automatic download icons after a
 * subscription, URL loading and going back, the date picker flow, and the stored base URL. Results
 * that go back to the page are read from the scripts the engine evaluated, with lastScript giving
 * the newest.
 */
package de.pelsavia.framework.module.mainbrowser.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.web.JavaScriptInvoke;
import de.pelsavia.framework.utility.web.UserAgent;
import fcms.stub.SubscriptionEndpoints;

public class MainBrowserJavaScriptInterfaceTest extends Phone {

    private WebView web;

    private String lastScript() {
        // Scripts are kept in the order they were evaluated; get fails if there are none.
        List<String> scripts = engine(web).scripts();
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void pageCallsTheAppThroughAndroid() throws Exception {
        // only edition 12 is loaded automatically; the server also has edition 2, whose id stands in 12
        web = webView(launch(null, "PUSH_TOKEN", "token-icons", "PUSH_VERSION", "1", "AUTO_DOWNLOAD_TOKEN", "token-icons", "AUTO_DOWNLOAD_VERSION", "1"));
        new AutoDownloadWebService(null).subscribe("token-icons", "12");
        // Waits until the subscription stub holds one epaper_issue entry for the token.
        assertTrue(waitFor(() -> SubscriptionEndpoints.of("token-icons", "epaper_issue").size() == 1, 10_000));
        MainBrowserJavaScriptInterface android = (MainBrowserJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
        CookieManager.getInstance().setCookie(base(), "leser=1");
        CookieManager.getInstance().setCookie(base(), "ressort=sport");
        assertEquals(2, android.getCookieCount());
        // The cookies are reported to the page through logCookie as one string joined with "; ",
        // and the user agent through logUserAgent.
        android.getCookie("");
        android.getUserAgent();
        android.triggerShowAutomaticDownloadIcons();
        idle();
        assertTrue(engine(web).scripts().contains(JavaScriptInvoke.logCookie("leser=1; ressort=sport")));
        assertTrue(engine(web).scripts().contains(JavaScriptInvoke.logUserAgent(UserAgent.getInstance().getUserAgent())));
        assertTrue(waitFor(() -> lastScript().equals(JavaScriptInvoke.showAutomaticDownloadIcons("[12]")), 10_000));

        // The web view ends up at base() plus the path.
        android.loadCustomUrl(server().baseDomain() + "ressort/sport.html");
        idle();
        assertEquals(base() + "ressort/sport.html", web.getUrl());
        // Back is allowed, so historyBack must call goBack exactly once.
        shadowOf(web).setCanGoBack(true);
        android.historyBack();
        idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        android.initDatePicker();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows after initDatePicker and closes once openDatePicker opens the
        // picker.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        android.addDatePickerValues(new String[] {"1700000000", "1700600000"});
        android.openDatePicker("1690000000", "1710000000", "1700600000");
        idle();
        assertFalse(progress.isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming the picker sends selectDate with the value given as openDatePicker's third
        // argument, one of the values added before.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(JavaScriptInvoke.selectDate("1700600000"), lastScript());

        android.resetBaseUrl();
        // After resetBaseUrl the stored base URL reads back empty, and switchBaseUrl stores the
        // given string unchanged.
        assertEquals("", SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.BASE_URL));
        android.switchBaseUrl("127.0.0.1:1/");
        assertEquals("127.0.0.1:1/", SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.BASE_URL));
    }
}
