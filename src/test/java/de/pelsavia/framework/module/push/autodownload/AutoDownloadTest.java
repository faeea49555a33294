/*
 * Tests e-paper downloads triggered by pushes against the test server. Each test waits for the
 * resulting notification, then checks the files through EpaperDirFactory and the stored path
 * through SharedPrefsController. Subscriptions are read back with subscribed. Notification taps
 * are replayed by launching with the extras of the notification's saved intent.
 */
package de.pelsavia.framework.module.push.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.pelsavia.framework.core.app.ConnectionReceiver;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.push.PushPhone;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import de.pelsavia.framework.utility.SharedPrefsController;
import fcms.stub.FcmsServer;
import fcms.stub.PushEndpoints;

/** E-papers loaded on a push (rendered pages need the phone's real graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoDownloadTest extends PushPhone {

    /** The notification with the title, once the download (with its rendering) has posted it. */
    private static Notification notification(String title) {
        // A one-element array is used because the lambda cannot assign a local variable. The loop
        // keeps the last matching notification, and the wait is 60 s because the download and
        // rendering run in the background.
        Notification[] found = new Notification[1];
        assertTrue("no notification " + title, waitFor(() -> {
            for (Notification n : notifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        }, 60_000));
        return found[0];
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static EpaperDirFactory dirs() {
        return new EpaperDirFactory(RuntimeEnvironment.getApplication());
    }

    /**
     * True only when every page from 1 to pages has both its thumbnail and its PDF and a path is
     * stored for the id. For example, loaded(4711, 5) checks ten files, and pages 0 checks just
     * the path.
     */
    private static boolean loaded(int id, int pages) {
        for (int page = 1; page <= pages; page++) {
            if (!dirs().getEpaperThumbnail(id, page).exists() || !dirs().getEpaperPdf(id, page).exists()) {
                return false;
            }
        }
        return SharedPrefsController.getInstance().readEpaperPath(id) != null;
    }

    @Test
    public void downloadPushLoadsTheEpaperRendersItAndItsNotificationOpensTheLibrary() throws Exception {
        startWithToken("token-download");
        setOnline(true);

        push("type", "epaperDownload", "epaperId", "4711", "pushId", "push-download", "sound", "false");

        // The notification is posted once the download is done, and its text names the edition.
        Notification done = notification("Automatischer Download");
        assertEquals("Die Ausgabe \"Stadtausgabe\" wurde heruntergeladen.", text(done));
        assertTrue(loaded(4711, 5));
        assertTrue(dirs().getEpaperJson(4711).exists());
        // The preview image and the cache file of page 5 may appear after the notification, so
        // they are awaited rather than asserted.
        await(() -> dirs().getPreviewImage(4711).exists() && dirs().getEpaperCacheFile(4711, 5).exists());
        // After the download the issue is subscribed for updates under epaper_update, and the push
        // id is reported as opened.
        await(() -> subscribed("token-download", "epaper_update").contains("4711"));
        await(() -> PushEndpoints.opened().contains("push-download"));

        // Replaying the notification's intent extras opens the library page in the main browser.
        Activity main = launch(shadowOf(done.contentIntent).getSavedIntent().getExtras());
        assertEquals(base() + "bibliothek/", webView(main).getUrl());
    }

    @Test
    public void theDownloadJobLastsUntilTheEpaperIsLoaded() throws Exception {
        startWithToken("token-job");
        setOnline(true);
        // setupService runs the service through its creation.
        DownloadService service = Robolectric.setupService(DownloadService.class);

        // the phone's scheduler hands the enqueued work to the job off the main thread
        Thread job = new Thread(() -> service.onHandleWork(new Intent().putExtra("type", "epaperDownload").putExtra("epaperId", "4711")));
        job.start();

        // The thread ends only when onHandleWork returns, and the files must exist by then, so the
        // job's work lasts until the e-paper is loaded.
        assertTrue(waitFor(() -> !job.isAlive(), 60_000));
        assertTrue(loaded(4711, 5));
    }

    @Test
    public void withoutWlanOnlyAForbiddenEpaperIsRefusedOverMobileDataAndTheTapEndsItsAutoDownloadOrUpdates() throws Exception {
        // Turning the WLAN-only setting off allows mobile data, so the refusal seen here comes
        // from the missing access right and not from the network type.
        start("AUTO_DOWNLOAD_TOKEN", "token-refused", "AUTO_DOWNLOAD_VERSION", "1", "SETTINGS_AUTO_DOWNLAD_WLAN", "false");
        setMobileData();
        // the user subscribed the edition in the settings earlier
        new AutoDownloadWebService(null).subscribe("token-refused", "12");
        // The subscription is made in the background, so the test waits for the server to hold it
        // before the push.
        await(() -> subscribed("token-refused", "epaper_issue").contains("12"));

        push("type", "epaperDownload", "epaperId", "4712");

        Notification refused = notification("Automatischer Download nicht möglich");
        assertEquals("Sie haben keine Zugriffsberechtigung, wollen Sie den automatischen Download für die Ausgabe "
                + "Kreisausgabe deaktivieren?", text(refused));
        // A refused download stores no path for the issue.
        assertNull(SharedPrefsController.getInstance().readEpaperPath(4712));

        // an update of the issue, saved while the session could still read it, is refused too:
        // its tap turns the updates off and leaves the auto-download alone
        SharedPrefsController.getInstance().writeEpaperPath(4712, "/entfernt/");
        push("type", "epaperUpdate", "epaperId", "4712");
        Notification updateRefused = notification("Aktualisierung nicht möglich");
        assertEquals("Sie haben keine Zugriffsberechtigung, wollen Sie die automatische Aktualisierung für die Ausgabe "
                + "Kreisausgabe deaktivieren?", text(updateRefused));
        launch(shadowOf(updateRefused.contentIntent).getSavedIntent().getExtras());
        await(() -> !new EpaperUpdateState().getUserState());
        // The update notification's tap turns the user's update state off, while the epaper_issue
        // subscription of edition 12 stays.
        assertTrue(subscribed("token-refused", "epaper_issue").contains("12"));

        launch(shadowOf(refused.contentIntent).getSavedIntent().getExtras());
        // The download notification's tap removes the edition's subscription.
        await(() -> subscribed("token-refused", "epaper_issue").isEmpty());
    }

    @Test
    public void wlanOnlyLetsTheDownloadRunOnlyOverWlan() throws Exception {
        startApp();
        AutoDownloadHelper helper = new AutoDownloadHelper();
        // Connected over mobile data, the type is refused while WLAN-only is on, accepted once it
        // is off, and WLAN is accepted with the setting on.
        ConnectionReceiver.deliverNetworkInfo(true, "mobile");
        assertFalse(helper.isNetWorkTypeOk());
        helper.setWlan(false);
        assertTrue(helper.isNetWorkTypeOk());
        helper.setWlan(true);
        ConnectionReceiver.deliverNetworkInfo(true, "wifi");
        assertTrue(helper.isNetWorkTypeOk());
    }

    @Test
    public void updatePushLoadsASavedEpaperAgain() throws Exception {
        // The stored path for 4711 marks the issue as saved, so the update push loads it again.
        start("AUTO_DOWNLOAD_TOKEN", "token-update", "AUTO_DOWNLOAD_VERSION", "1", "epaper_path_4711", "/entfernt/");
        setOnline(true);

        push("type", "epaperUpdate", "epaperId", "4711");

        assertEquals("Die Ausgabe \"Stadtausgabe\" wurde aktualisiert.", text(notification("Ausgabe aktualisiert")));
        assertTrue(loaded(4711, 5));
    }

    @Test
    public void updateWaitsWhileTheEpaperIsOpenAndNotAtAllWhenTurnedOff() throws Exception {
        start("epaper_path_4711", "/entfernt/");
        setOnline(true);
        // Marking 4711 as the open e-paper makes the update push post only the postponed notice.
        new CurrentEpaper().set("4711");
        push("type", "epaperUpdate", "epaperId", "4711");
        assertEquals("Die Ausgabe ist gerade geöffnet und wird später aktualisiert.", text(notification("Aktualisierung verschoben")));

        // the reader is closed, and the user turns updates off in the settings
        new CurrentEpaper().clear();
        new EpaperUpdateState().setUserState(false);
        FcmsServer server = server();
        // Config requests for 4711 are counted before the second push. A higher count shows the
        // push was handled, and the extra second of waitFor(() -> false) only lets time pass,
        // after which the postponed notice must still be the single notification.
        int asked = configRequests(server);
        push("type", "epaperUpdate", "epaperId", "4711");
        await(() -> configRequests(server) > asked);
        waitFor(() -> false, 1_000);
        assertEquals(1, notifications().size());
    }

    /**
     * Counts the server requests whose path contains the AndroidConfig path of e-paper 4711.
     */
    private static int configRequests(FcmsServer server) {
        return (int) server.requests().stream().filter(r -> r.getPath().contains("/epaper/4711/AndroidConfig")).count();
    }

    @Test
    public void afterADownloadTheBrochuresOfASubscribedEditionAreLoaded() throws Exception {
        // The stored brochure_11 setting is what makes the download of 4711 go on to load the
        // brochure issue 4790 with its two pages.
        start("AUTO_DOWNLOAD_TOKEN", "token-brochure", "AUTO_DOWNLOAD_VERSION", "1", "brochure_11", "true");
        setOnline(true);

        push("type", "epaperDownload", "epaperId", "4711");

        assertEquals("Die Prospektbeilagen für die Ausgabe \"Stadtausgabe\" wurden heruntergeladen.",
                text(notification("Neue Prospekte")));
        assertTrue(loaded(4790, 2));
    }
}
