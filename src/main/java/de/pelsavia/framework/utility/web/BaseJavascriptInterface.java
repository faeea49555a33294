/*
 * Bridges JavaScript in an FcmsBrowser page to native features: tracking, a date picker,
 * automatic-download markers, cookie and user-agent queries, history navigation and switching the
 * app's base URL. Android runs @JavascriptInterface methods on a background bridge thread, so work
 * that touches the WebView is posted to the main looper. Results go back to the page by loading a
 * JavaScript call built by JavaScriptInvoke. The date picker needs a fixed call order:
 * initDatePicker, then any number of addDatePickerValues, then openDatePicker. These calls share
 * the timestamp list.
 */
package de.pelsavia.framework.utility.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.config.AndroidConfigDirFactory;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.datepicker.DatePicker;
import de.pelsavia.framework.module.datepicker.DatePickerValues;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.tracking.oewa.OewaTracker;
import de.pelsavia.framework.module.tracking.szm.IOLTracker;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public abstract class BaseJavascriptInterface extends BasicClass {

    /**
     * The browser whose context, history and loadUrl the bridge methods use; set once by the
     * constructor.
     */
    protected FcmsBrowser webView = null;

    /**
     * Timestamps collected for the next date picker; initDatePicker clears it and
     * addDatePickerValues appends to it.
     */
    private List<String> timestampList = new ArrayList<>();

    public BaseJavascriptInterface(FcmsBrowser fcmsBrowser) {
        this.webView = fcmsBrowser;
    }

    /**
     *
     *
     * WebView -> Calls Native
     *
     *
     */

    @JavascriptInterface
    public void makeOEWACommit(String contentPath) {
        // Null or empty paths are logged and dropped, so neither tracker is called with an empty
        // event.
        if(contentPath == null || contentPath.isEmpty()) {
            getLogger().panic("Tracking-Info war null oder leer");
            return;
        }

        getLogger().info("contentPath: " + contentPath);

        // The same content path goes to both trackers, OEWA first and then IOL.
        OewaTracker.getInstance().logEvent(contentPath);
        IOLTracker.getInstance().logEvent(contentPath);
    }

    @JavascriptInterface
    public void enableDebugLogs(boolean enabled) {
        Logger.setLogState(enabled);
    }

    @JavascriptInterface
    public void initDatePicker() {
        getLogger().debug("initDatePicker");
        // The cast fails if the browser's context is not a BaseActivity; the exception is only
        // logged, so the list below is still cleared.
        try {
            ((BaseActivity) webView.getContext())
                    .showProgressDialog();
        }
        catch(Exception e) {
            getLogger().error(e);
        }
        // Resets the list so values from an earlier picker do not carry over into the next one.
        timestampList.clear();
    }

    @JavascriptInterface
    public void addDatePickerValues(String[] timestamps) {
        if(timestamps == null) {
            getLogger().panic("Konnte der timestamp-Liste keine Elemente hinzufügen, da timestamps == null");
            return;
        }

        // Appends rather than replaces, so the page can send timestamps in several batches before
        // openDatePicker.
        Collections.addAll(timestampList, timestamps);
    }

    @JavascriptInterface
    public void openDatePicker(String start, String end) {
        getLogger().debug("openDatePicker ( "+start+", "+end+" )");
        // Delegates with "0" as the current date.
        openDatePicker(start, end, "0");
    }

    @JavascriptInterface
    public void openDatePicker(String start, String end, String currentDate) {
        getLogger().debug("openDatePicker ( "+start+", "+end+", "+currentDate+" )");
        try {
            ((BaseActivity) webView.getContext()).hideProgressDialog();

            // The progress dialog from initDatePicker is hidden first. The list is copied into a
            // new array, so later changes to the list do not alter the values passed to the
            // picker.
            DatePickerValues values = new DatePickerValues(start, end, currentDate,  timestampList.toArray(new String[timestampList.size()]));

            new DatePicker().show(webView, values);
        }
        catch(Exception e) {
            // Any failure here, including a context that is not a BaseActivity, ends in a short
            // toast asking the user to reload the page.
            SystemInterface.showToast(webView.getContext(), "Fehler beim Erstellen des Datepickers, bitte laden Sie die Seite neu und probieren es erneut.", Toast.LENGTH_SHORT);
        }
    }

    @JavascriptInterface
    public void triggerShowAutomaticDownloadIcons() {
        // Chains two web service calls. getVersions lists the selectable editions, then
        // searchAndFetch, called with the Firebase token, returns this device's subscriptions. The
        // ids of subscribed editions are sent to the page. Each failure branch still calls
        // triggerJSContentenLoad with an empty array, so the page gets an answer.
        getLogger().debug("triggerShowAutomaticDownloadIcons");

        (new AutoDownloadWebService(webServiceResponse -> {
            // Shared by both callbacks; it stays empty on every early return.
            JSONArray jArr = new JSONArray();
            if(webServiceResponse == null
                    || webServiceResponse.getData() == null) {
                getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + webServiceResponse);
                triggerJSContentenLoad( jArr.toString());
                return;
            }

            Map<String,Object> editionList = new Json().decode(webServiceResponse.getData().toString());

            // Editions sit under the "data" key as a map whose keys are the strings "0", "1" and
            // so on.
            Map<String,Object> editions = UtilsMap.getMap("data", editionList);
            if(editions == null) {
                getLogger().debug("Kein Ergebnis bei listAll");
                triggerJSContentenLoad( jArr.toString());
                return;
            }

            (new AutoDownloadWebService(subscriptionResponse -> {

                if(subscriptionResponse == null
                        || subscriptionResponse.getData() == null) {
                    getLogger().debug("Kein Ergebnis bei searchAndFetch");
                    triggerJSContentenLoad( jArr.toString());
                    return;
                }

                int size = editions.size();
                Map<String,Object> subscriptions = new Json().decode(subscriptionResponse.getData().toString());

                // Uses the indexes 0 to size-1 as keys. For example, editions
                // {"0":{id:5},"1":{id:7}}, with only edition 7 subscribed, give the array [7].
                for(int i = 0; i < size; i++) {
                    Map<String,Object> edition = UtilsMap.getMap(String.valueOf(i), editions);

                    Integer id = UtilsMap.getInt("id", edition);

                    // A fresh service instance with no callback is used only for its getAboId
                    // lookup; a non-null result marks the edition as subscribed.
                    if(new AutoDownloadWebService(null).getAboId(subscriptions, id) != null) {
                        jArr.put(id);
                    }
                }

                triggerJSContentenLoad(jArr.toString());
            })).searchAndFetch(new AutoDownloadHelper().getFirebaseToken(webView.getContext()));
        }))
                .getVersions();
    }

    private void triggerJSContentenLoad(String editionIds) {
        getLogger().debug("triggerJSContentenLoad");

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(JavaScriptInvoke.showAutomaticDownloadIcons(editionIds));
            }
        });
    }

    @JavascriptInterface
    public int getCookieCount() {
        return new CookieCounter().get();
    }

    @JavascriptInterface
    public void historyBack() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, so nothing happens when there is no earlier page.
                if(webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
    }

    @JavascriptInterface
    public void loadCustomUrl(String url) {
        getLogger().debug("loadCustomUrl ( "+url+" )");

        // Nothing is posted when the browser is null.
        if (webView != null) {
            (new Handler(Looper.getMainLooper())).post(() -> {

                if (url == null || url.isEmpty()) {
                    showCustomUrl(webView.getContext(), "URL-Fehler! Bitte neue Url eingeben.");
                }
                else {
                    // Prefixes the app's URL scheme unless the URL already starts with it. The
                    // final URL is shown in a toast and then loaded.
                    String fullUrl = FcmsUri.ensureScheme(url, BaseClass.getInstance().getUrlScheme());
                    showCustomUrl(webView.getContext(), "Es wird folgende Url geladen: " + fullUrl);
                    webView.loadUrl(fullUrl);
                }
            });
        }
    }

    private void showCustomUrl(Context context, String message) {
        SystemInterface.showToast(context, message, Toast.LENGTH_SHORT);
    }

    @JavascriptInterface
    public void getUserAgent() {
        (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Returns the user agent to the page by loading a JavaScript URL built
                        // from it.
                        webView.loadUrl(JavaScriptInvoke.logUserAgent(UserAgent.getInstance().getUserAgent()));
                    }
                });
    }

    @JavascriptInterface
    public void getCookie(String url) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            String cookieStr = null;
            // Without a URL, the cookies of the app's base domain are read; otherwise the scheme
            // is added first, as in loadCustomUrl.
            if(url == null || url.isEmpty()) {
                cookieStr = JavaScriptInvoke.logCookie(CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()));
            }
            else {
                String fullUrl = FcmsUri.ensureScheme(url, BaseClass.getInstance().getUrlScheme());
                cookieStr = JavaScriptInvoke.logCookie(CookieManager.getInstance().getCookie(fullUrl));
            }

            // Returns the cookie string to the page by loading the JavaScript built by logCookie.
            webView.loadUrl(cookieStr);
        });
    }

    @JavascriptInterface
    public void switchBaseUrl( String url) {
        // Expects a host without a scheme, so anything starting with "http" is rejected with a
        // toast and nothing is changed.
        if(url == null || url.isEmpty() || url.startsWith("http")) {
            SystemInterface.showToast(webView.getContext(), "Die Url: "+url+" ist nicht korrekt. Achten Sie darauf, die Url ohne Scheme zu übergeben.", Toast.LENGTH_LONG);
            return;
        }

        AndroidConfigDirFactory configDirFactory = new AndroidConfigDirFactory();
        // Deletes the stored properties file before the new base URL is written.
        configDirFactory.deleteConfig( configDirFactory.getPathToProperties());

        // Stored with a trailing slash, e.g. "host/app" becomes "host/app/".
        String href = FcmsUri.ensureTrailingSlash(url);
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.BASE_URL, href);
        // Backdates the stored timestamp by config.expire plus five minutes. With a last time of
        // 10,000,000 and config.expire of 3,600,000, it stores 10,000,000 - 3,600,000 - 300,000 =
        // 6,100,000.
        configDirFactory.storeTimeStamp(
                configDirFactory.getLastTime()
                        -
                        FcmsProperties.getInstance().getInt("config.expire")
                        -
                        TimeUnit.MINUTES.toMillis(5)
        );
        SystemInterface.showToast(webView.getContext(), "Die Url "+url+" wurde als neue Base-Url der App gesetzt. Die App wird gleich beendet."
                +
                "Bitte starten Sie danach die App neu", Toast.LENGTH_LONG);

       (new Handler())
               .postDelayed(() -> {
                   // Exits the process five seconds later, giving time to read the toast, which
                   // asks the user to start the app again.
                   Runtime.getRuntime().exit(0);
               }, TimeUnit.SECONDS.toMillis(5)); //Exit after 5 seconds
    }

    @JavascriptInterface
    public void resetBaseUrl() {
        // An empty string clears the stored base URL. As in switchBaseUrl, the properties file is
        // then deleted and the process exits after five seconds, but the timestamp is not
        // backdated.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.BASE_URL, "");
        SystemInterface.showToast(webView.getContext(), "Die Base-Url wurde zurückgesetzt. Die App wird gleich beendet."
                +
                "Bitte starten Sie danach die App neu", Toast.LENGTH_LONG);

        AndroidConfigDirFactory configDirFactory = new AndroidConfigDirFactory();
        configDirFactory.deleteConfig( configDirFactory.getPathToProperties());

        (new Handler())
                .postDelayed(() -> {
                    Runtime.getRuntime().exit(0);
                }, TimeUnit.SECONDS.toMillis(5)); //Exit after 5 seconds
    }
}
