package de.pelsavia.framework.module.push.autodownload;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.webkit.CookieManager;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.ConnectionReceiver;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.brochure.Brochure;
import de.pelsavia.framework.module.brochure.BrochureDownloader;
import de.pelsavia.framework.module.brochure.BrochurePreviewMaker;
import de.pelsavia.framework.module.brochure.BrochureWebService;
import de.pelsavia.framework.module.brochure.IBrochureCallback;
import de.pelsavia.framework.module.brochure.presenter.BrochureDialogPresenter;
import de.pelsavia.framework.module.ereader.data.Epaper;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.data.EpaperDownloader;
import de.pelsavia.framework.module.ereader.data.PreviewGenerator;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFSettings;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.module.ereader.ui.ImagePaths;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUdpateWebService;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.module.settings.BrochureSettingsActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SpaceClearanceHandler;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.Weaver;
import de.pelsavia.framework.utility.web.NetworkHandler;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;
import de.pelsavia.webapp.mdv.aaz.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class to download ePapers. Can be used for 'epaperDownload'
 * and 'epaperUpdate'.
 *
 */
public class Downloader extends BasicClass implements Runnable {


    /**
     * Wait between checks of the network state in run(), in milliseconds (60000 = one minute).
     * There is no limit on how many times it retries.
     */
    private final int waitingTime = 60000; // one minute, waits this time before recall

    /**
     * Held weakly so the context can be collected while this runnable sleeps. Because of this,
     * context() may return null at any point, and callers check for that before notifying.
     */
    private final WeakReference<Context> context;
    private int ePaperId = 0;
    private final String type;
    /**
     * Read by notifyUser. It can be changed by the four-argument constructor or by setSound at any
     * time before a notification is sent.
     */
    private boolean sound = true; // if true the device makes a sound on notify (only if
    // user gets notified)

    public Downloader(Context context, int ePaperId, String type) {
        this.context = new WeakReference<>(context);
        this.ePaperId = ePaperId;
        this.type = type;
    }

    /**
     * Constructor
     *
     * @param context
     * @param ePaperId
     * @param type
     * @param sound    if true the notification makes a sound
     */
    public Downloader(Context context, int ePaperId, String type, boolean sound) {
        this(context, ePaperId, type);
        this.sound = sound;
    }

    public Context context() {
        return context.get();
    }


    /**
     * Blocks the thread it runs on: it first waits in one-minute steps until the prerequisites
     * hold, then pauses two seconds per page while rendering. For a 40-page edition that is at
     * least 80 seconds before the success notification.
     */
    @Override
    public void run() {
        // An update only runs when a base path is stored for this id. That path is written after a
        // successful download, so an update for an edition that was never downloaded, or whose
        // path was removed, ends here silently.
        if ("epaperUpdate".equalsIgnoreCase(type)) { // an update needs the ePaper to be saved on the device
            boolean isEpaperSaved = isEpaperSaved(SharedPrefsController.getInstance().readEpaperPath(ePaperId));

            if (!isEpaperSaved) {
                getLogger().debug("Das ePaper " + ePaperId + " befindet sich nicht mehr auf "
                        + "dem Gerät,  daher kein Update anstoßen");
                return;
            }
        }

        // Loops until the device is online with an accepted network type. An interrupt only logs
        // and the loop goes on, so interrupting the thread does not end the wait.
        while (!checkPrequisites()) {
            Logger.getLogger(Downloader.class).info("AutoDowload wartet, da Voraussetzungen nicht erfüllt.");
            try {
                Thread.sleep(waitingTime);
            } catch (InterruptedException e) {
                Logger.getLogger(Downloader.class).error(e);
            }

        }

        FcmsWebservice webservice = new FcmsWebservice();
        // Checks run in this order: a response with data, then permission, then the edition not
        // being open, then the user's update setting. Only then is anything downloaded. The config
        // is fetched on this thread, so run() ends only when the download has ended.
        new FcmsWebservice.IWebserviceCallback() {

            @Override
            public void webServiceResponse(WebserviceResponse response) {


                // A null response, or one without data, is reported as a connection problem, not
                // as a permission problem.
                if (response != null && response.getData() != null) {

                    // When access is forbidden, a second request fetches the issue list so the
                    // message can name the edition.
                    if (hasPermission(response.getData())) {
                        // An update is skipped while the reader has this edition open. The user is
                        // told instead, and the download is not retried.
                        if (readyToUpdate()) {

                            if (getUserState()) {

                                // A null result means the download failed. The else branch then
                                // notifies the user and logs.
                                Epaper epaper = new EpaperDownloader().start(context(), ePaperId);
                                if (epaper != null) {

                                    // download the thumbs
                                    EpaperDownloader.downloadThumbs(context(), ePaperId,
                                            UtilsMap.getMapValuesAsList(epaper.getEpaperData().getThumbUrl()));

                                    // download the pdfs
                                    EpaperDownloader.downloadPdfFiles(context(), ePaperId,
                                            UtilsMap.getMapValuesAsList(epaper.getEpaperData().getPdfUrl()));

                                    // The base path is stored only after the thumbs and PDFs have
                                    // been fetched. This is the value that a later epaperUpdate
                                    // run checks through isEpaperSaved.
                                    SharedPrefsController.getInstance().writeEpaperPath(ePaperId,
                                            new EpaperDirFactory(context()).getEpaperBasePath(ePaperId));

                                    // PreviewGenerator class to generate a preview
                                    // from the first thumb
                                    String thumbUrl = epaper.getEpaperData().getThumbUrl().get(1);

                                    // The preview is taken from the thumb stored under key 1,
                                    // since pages are numbered from 1 as in startRendering.
                                    new PreviewGenerator().generate(context(), thumbUrl,
                                            new EpaperDirFactory(context()).getPreviewImage(ePaperId), ePaperId,
                                            null);

                                    // Render thumbs
                                    startRendering(epaper);

                                    // checks if the storageLimit has been reached
                                    SpaceClearanceHandler.getInstance().checkSavedEpapers(context());

                                    // send message to user
                                    informUserOfSuccess(epaper.getEpaperData().getEdition());

                                    // load Brochures
                                    loadBrochures(epaper.getEpaperData().getEdition());

                                    // subscribe for updates of this ePaper
                                    subscribeEpaperUpdate();

                                } else {
                                    // No ePaperId is passed, so tapping opens the offline-cache
                                    // ePaper URL.
                                    notifyUser(context(), "Fehlerhafter Download.",
                                            "Der Download wurde abgebrochen.");

                                    // At this point epaper is always null, so the message logs
                                    // "null".
                                    getLogger().panic("Konnte die Ausgabe nicht downloaden, Grund: ePaper -> " + epaper
                                            + " vom ePaper mit der Id: " + ePaperId);
                                }
                            } else {
                                getLogger().info("Der User möchte keine Aktualisierung haben.");
                            }
                        } else {
                            getLogger().info("Der User liest gerade die Ausgabe mit der Id " + ePaperId);

                            if (context() != null) {
                                notifyUser(context(), context().getResources()
                                        .getString(R.string.auto_epaperUpdate_epaperOpen_message),
                                        context().getResources().getString(R.string.auto_epaperUpdate_epaperOpen_title));
                            }
                        }
                    } else {
                        // issueList may be null. informUserOfPermissionFailure then falls back to
                        // a message without the edition name.
                        new AutoDownloadWebService(issueList -> informUserOfPermissionFailure(issueList)).fetchList(String.valueOf(ePaperId));
                    }
                } else {
                    // Sent only while a context is still reachable. For any type other than the
                    // two known ones, nothing is shown.
                    informUserOfConnectionFailure();
                }
            }
        }.webServiceResponse(new WebserviceResponse(new HttpRequest().getJson(
                webservice.buildUrl("epaper", "AndroidConfig", String.valueOf(ePaperId)))));
    }

    /**
     * Checks if there is a saved path of the ePaper
     *
     * @return
     */
    private boolean isEpaperSaved(String savedEpaperPath) {
        // A null path and an empty path both count as "not saved".
        if (savedEpaperPath != null && !savedEpaperPath.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the saved state. If the ePaper download and update is activated
     * then it returns true
     *
     * @return
     */
    private boolean getUserState() {

        // epaperDownload is always wanted. epaperUpdate depends on the stored EpaperUpdateState.
        // Any other type returns false, so nothing is downloaded.
        if ("epaperDownload".equalsIgnoreCase(type)) {
            getLogger().debug("getUserState: true");
            return true;
        } else if ("epaperUpdate".equalsIgnoreCase(type) && new EpaperUpdateState().getUserState()) {
            getLogger().debug("getUserState: true");
            return true;
        } else {
            getLogger().debug("getUserState: true");
            return false;
        }
    }

    /**
     * Checks if the ePaper is currently opened. For the type epaperDownload
     * it always returns true
     *
     * @return
     */
    private boolean readyToUpdate() {

        // A first download does not care whether the reader is open. An update waits until a
        // different edition, or none, is current.
        if ("epaperDownload".equalsIgnoreCase(type)) {
            getLogger().debug("readyToUpdate: true");
            return true;
        }

        // CurrentEpaper holds the id as text, so it is compared against the id's String form.
        if ("epaperUpdate".equalsIgnoreCase(type) && !new CurrentEpaper().get().equals(String.valueOf(ePaperId))) {
            getLogger().debug("readyToUpdate: true");
            return true;
        } else {
            getLogger().debug("readyToUpdate: false");

            return false;
        }

    }

    /**
     * Informs the user if he has no permission
     *
     * @param response
     */
    private void informUserOfPermissionFailure(WebserviceResponse response) {
        // Without a context neither the resources nor a notification are available, so the user is
        // not told.
        if (context() == null) {
            return;
        }
        if (response != null && response.getData() != null) {

            JSONObject json = response.getData();

            Map<String, Object> responseMap = new Json().decode(json.toString());
            // The issue name is read from the nested path data → <ePaperId> → data → issueName of
            // the list response.
            String epaperName = UtilsMap.getString("data", String.valueOf(ePaperId), "data", "issueName",
                    responseMap);

            // The ePaperId is passed, so the notification opens this edition instead of the
            // alternative URL.
            if ("epaperDownload".equalsIgnoreCase(type)) {
                notifyUser(context(),
                        "Sie haben keine Zugriffsberechtigung, wollen Sie den automatischen Download für "
                                + "die Ausgabe " + epaperName + " deaktivieren?",
                        context().getResources().getString(R.string.auto_download_service_error_loggedOff_title),
                        ePaperId);
            } else if ("epaperUpdate".equalsIgnoreCase(type)) {

                notifyUser(context(),
                        "Sie haben keine Zugriffsberechtigung, wollen Sie die automatische Aktualisierung für "
                                + "die Ausgabe " + epaperName + " deaktivieren?",
                        context().getResources().getString(R.string.auto_epaperUpdate_error_loggedOff_title),
                        ePaperId);
            }

        } else if ("epaperDownload".equalsIgnoreCase(type)) {
            notifyUser(context(),
                    "Sie haben keine Zugriffsberechtigung, wollen Sie den automatischen Download deaktivieren?",
                    context().getResources().getString(R.string.auto_download_service_error_loggedOff_title),
                    ePaperId);
        } else if ("epaperUpdate".equalsIgnoreCase(type)) {
            notifyUser(context(),
                    "Sie haben keine Zugriffsberechtigung, wollen Sie die automatische Aktualisierung deaktivieren?",
                    context().getResources().getString(R.string.auto_epaperUpdate_error_loggedOff_title),
                    ePaperId);
        }

    }

    /**
     * Informs the user that the download was a success
     */
    private void informUserOfSuccess(String epaperTitle) {
        getLogger().debug("informUserOfSuccess");

        if (context() != null) {
            if ("epaperDownload".equalsIgnoreCase(type)) {
                notifyUser(context(),
                        "Die Ausgabe \"" + epaperTitle + "\" " + "wurde heruntergeladen.",
                        context().getResources().getString(R.string.auto_download_service_success_title));
            } else if ("epaperUpdate".equalsIgnoreCase(type)) {
                notifyUser(context(), "Die Ausgabe \"" + epaperTitle + "\" wurde aktualisiert.",
                        context().getResources().getString(R.string.auto_epaperUpdate_success_title));
            }
        }
    }

    /**
     * Informs the user that there were connection problems.
     */
    private void informUserOfConnectionFailure() {

        if (context() != null) {

            if ("epaperDownload".equalsIgnoreCase(type)) {
                notifyUser(context(), "Während des Downloadvorgangs der Ausgabe gab es Verbindungsprobleme.",
                        "Automatischer Download war nicht erfolgreich.");
            } else if ("epaperUpdate".equalsIgnoreCase(type)) {
                notifyUser(context(), "Während der Aktualisierung der Ausgabe gab es Verbindungsprobleme.",
                        "Automatische Aktualisierung war nicht erfolgreich.");
            }
        }

    }

    /**
     * Subscribes a user for updates of a ePaper, only for the type
     * epaperDownload
     */
    public void subscribeEpaperUpdate() {

        // Only a first download subscribes for updates. An update run is already subscribed and is
        // skipped here.
        if ("epaperDownload".equalsIgnoreCase(type)) {
            new EpaperUdpateWebService(new FcmsWebservice.IWebserviceCallback() {

                @Override
                public void webServiceResponse(WebserviceResponse response) {
                    getLogger().debug("Aktualisierungsanmeldung für ePapder mit Id "
                            + ePaperId + " beendet.");

                    if (response != null && response.getData() != null) {
                        getLogger().debug("Response: " + response.getData());
                    }
                }
            }).subscribe(context(), String.valueOf(ePaperId));
        }

    }

    /**
     * Checks if the user is even logged in
     *
     * @return ture if the user is logged in, false if not
     */
    private boolean isLoggedIn() {
        // checks if the user is even logged in
        return new CookieStateInspector()
                .isLoggedIn(CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()));
    }

    /**
     * checks if the user has the permission to download the epaper
     *
     * @param jsonObject response of a permission request
     * @return false if user has no permission otherwise true
     */
    private boolean hasPermission(JSONObject jsonObject) {
        // org.json's optString returns an empty string for a missing key. So an absent "forbidden"
        // means permission is granted, and any non-empty value means it is denied.
        String forbidden = jsonObject.optString("forbidden");
        if (forbidden == null || forbidden.isEmpty()) {
            return true;
        }

        return false;
    }


    /**
     * This method requests all the information about if the current ePaper
     * has brochures
     *
     * @param name The title of the epaper
     */
    private void loadBrochures(String name) {

        // if there was a epaper update, we dont download the brochures
        if ("epaperUpdate".equalsIgnoreCase(type)) {
            // Brochures are only fetched with a first download, never on update runs.
            getLogger().debug("Es war ein EpaperUpdate, daher keine Prospekte laden");
            return;
        }

        BrochureWebService brochureWebService = new BrochureWebService(new IBrochureCallback() {

            @Override
            public void webServiceResponse(WebserviceResponse response) {

                if (response != null && response.getData() != null) {

                    // we have an answer from the brochure webservice
                    JSONObject responseObject = response.getData();
                    Map<String, Object> dataMap = new Json().decode(responseObject.toString());

                    // The subscription check uses the editionId from the response, not the
                    // ePaperId field.
                    Integer editionId = UtilsMap.getInt("data", "editionId", dataMap);

                    // No view is passed; the presenter is only used here to read the brochure
                    // data.
                    BrochureDialogPresenter presenter = new BrochureDialogPresenter(null);

                    if (!presenter.hasBrochure(dataMap)) {
                        getLogger().debug("Die Ausgabe hat keine verlinkten Prospekte.");
                        return;
                    }

					/*
                     * the next check is to mark if the user has a active subscription for Brochures
					 */
                    if (!BrochureSettingsActivity.isBrochureSubscribed(editionId)) {
                        getLogger().debug("Der User hat die Prospekte für diese Ausgabe nicht abonniert.");
                        return;
                    }

                    // get the brochure ids
                    List<Integer> brochureIds = presenter.getBrochureIdsAsList(dataMap);

                    // brochures are available and the user has a subscription
                    new BrochureDownloader().load(context(), brochureIds, new BrochurePreviewMaker.IBrochurePreviewCallback() {

                        @Override
                        public void notifyUser() {
                            if (context() != null) {
                                Downloader.this.notifyUser(context(), "Die Prospektbeilagen für die Ausgabe \"" + name
                                                + "\" wurden heruntergeladen.",
                                        context().getResources().getString(R.string.brochure_notify_notification));
                            }
                        }

                        @Override
                        public void finished(Brochure brochure) {
                            // The preview bitmap is recycled as soon as each brochure is finished.
                            // It cannot be used after this callback.
                            brochure.getPreview().recycle();
                        }
                    });
                }
            }
        });

        brochureWebService.getAndroidConfig(String.valueOf(ePaperId));
    }


    /**
     * Checks if there is a network connection etc.
     */
    private boolean checkPrequisites() {
        // Each check first reports the current online state and the lowercased network type to
        // ConnectionReceiver, then AutoDownloadHelper decides.
        ConnectionReceiver.deliverNetworkInfo(NetworkHandler.isOnline(context()),
                new StringUtilities().toLowerCase(NetworkHandler.getNetWorkType(context())));

        AutoDownloadHelper helper = new AutoDownloadHelper();

        if (helper.isOnline(context()) && helper.isNetWorkTypeOk()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Will notify the user with the right message
     *
     * @param context
     * @param msg
     * @param title
     */
    private void notifyUser(Context context, String msg, String title) {
        // -1 means "no edition": the notification then carries the offline-cache ePaper URL.
        notifyUser(context, msg, title, -1);
    }

    /**
     * Will notify the user with the right message. If epaperId is -1 the intent
     * gets an alternative url instead of the ePaperId
     *
     * @param context
     * @param msg
     * @param title
     * @param epaperId the epaper Id or -1
     */
    private void notifyUser(Context context, String msg, String title, int epaperId) {

        if (context == null) {
            Logger.getLogger(Downloader.class).panic("Konnte den User nicht benachrichtigen, das context == null");
            return;
        }

        Intent intent = new Intent(context, StartUpActivity.class);
        Bundle bundle = new Bundle();

        // -1 is the marker for "no edition", so a real edition id of -1 cannot be addressed here.
        if (epaperId == -1) {
            bundle.putString("alternativeUrl", FcmsProperties.getInstance().getString("offlineCache.urls.epaper"));

        } else {
            bundle.putString("ePaperId", String.valueOf(epaperId));
        }

        // The type is always included, whichever branch ran above.
        bundle.putString("type", type);

        intent.putExtras(bundle);
        // A unique action makes every Intent distinct under Intent.filterEquals. With request code
        // 0, PendingIntent.getActivity would otherwise hand back an earlier PendingIntent that
        // still has its old extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

        SystemInterface.generateNotification(context, pendingIntent, title, msg, sound, "epaperDownload");
    }

    /**
     * Start the rendering of a ePaper
     *
     * @param epaper
     */
    public void startRendering(Epaper epaper) {

        getLogger().debug("startRendering");

        // Pages run from 1 to getPageListIndex inclusive. The height and width maps must hold a
        // numeric string for every index, or Float.valueOf throws.
        int size = epaper.getEpaperData().getPageListIndex();
        for (int i = 1; i <= size; i++) {

            Float height = Float.valueOf(epaper.getEpaperData().getPdfHeight().get(i));
            Float width = Float.valueOf(epaper.getEpaperData().getPdfWidth().get(i));

            // Height is passed before width, matching renderPDf's parameter order.
            renderPDf(height, width, i);
            try {
                // Rendering itself runs on another thread. This pause only spaces out the start of
                // each page's task and delays everything after startRendering in run().
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Method to render the pages
     */
    private void renderPDf(float height, float width, int index) {

        ThreadFactory threadFactory = new ThreadFactory();
        threadFactory.trigger(() -> {
            // Checked inside the task because it runs later and the weak context may have been
            // cleared by then.
            if (context() == null) {
                return;
            }

            // Files are named by page number, e.g. page 3 uses "<thumbnail dir>3.jpg" and "<pdf
            // dir>3.pdf".
            String thumbnail = new EpaperDirFactory(context()).getEpaperThumbnailDir(ePaperId) + index + ".jpg";
            ImagePaths imgPathPage1 = new ImagePaths(thumbnail);
            imgPathPage1.setPage(1);
            // PointF takes x as the width and y as the height.
            PointF point = new PointF(width, height);
            String pdfPath = new EpaperDirFactory(context()).getEpaperPdfDir(ePaperId) + index + ".pdf";
            PageDescriptor pageDesc = new PageDescriptor(pdfPath, index, imgPathPage1, point);

            // The display metrics are set again before every page task.
            MuPDFSettings.getInstance().setDisplayMetrics();
            RenderTask task = new RenderTask(ePaperId, null, pageDesc,
                    context());
            Weaver.add(task);

        });
    }

    /**
     * Only affects notifications sent after this call.
     */
    public void setSound(boolean sound) {
        this.sound = sound;
    }

}
