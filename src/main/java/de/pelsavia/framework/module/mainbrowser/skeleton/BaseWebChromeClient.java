package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Routes page console output to the Logger, answers geolocation prompts and turns new-window
 * requests into navigations handled by UrlLoader.
 */
public class BaseWebChromeClient extends WebChromeClient {
    Context context = null;
    private String origin = null;
    private GeolocationPermissions.Callback callback = null;

    public BaseWebChromeClient(Context context) {
        this.context = context;
    }

    /**
     * Setze Logging in Android
     */
    @Override
    public boolean onConsoleMessage(final ConsoleMessage cm) {
        if (cm.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
            getLogger().debug("JS.debug: " + cm.message());
        } else if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR || cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            getLogger().error("JavaScript-Fehler in Zeile " + cm.lineNumber() + " von " + cm.sourceId());
            getLogger().error(cm.message());
        } else {
            getLogger().info("JS.info: " + cm.message());
        }
        // Returning true marks the message as handled, so WebView does not log it a second time.
        return true;
    }

    /**
     * Prüft ob schon die Rechte für die GPS-Lokallisierung vorliegen, wenn nein, werden diese angefordert, andernfalls wird gleich die GPS-Lokalisierung direkt per {@link GeolocationPermissions.Callback#invoke(String, boolean, boolean)} durchgeführt.
     *
     * @param origin   the origin of the web content attempting to use the Geolocation API
     * @param callback the callback to be invoked with the result of the permission request
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Kept so triggerGeolocationCallback can answer this prompt once the permission result
        // arrives; a newer prompt replaces the stored pair.
        this.origin = origin;
        this.callback = callback;


        if (!BaseActivity.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
            // context must be an Activity here, otherwise the cast throws. Both calls use request
            // code 1000, so a change must be made in both places.
            BaseActivity.requestPermission((Activity) context, "android.permission.ACCESS_FINE_LOCATION",
                    AlertDialogHandler.getSimpleAlertDialog(context, context.getResources().getString(R.string.label_name) + " informiert:",
                            "Um den Inhalt der App besser auf Sie abstimmen zu können, würden die App im nächsten Schritt gerne Ihren Standort ermitteln.", "OK", (dialog, which) -> {
                                dialog.dismiss();

                                BaseActivity.doPermissionRequest((Activity) context, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1000);
                            }), 1000);

        } else {
            getLogger().info("Es ist entweder ein Pre M Gerät oder die Permission wurde vorher erteilt, daher wird kein Request auf die Permissionfreigabe benötigt.");
            // Grants access without retaining it (false), so WebView asks again on the next
            // request.
            callback.invoke(origin, true, false);
        }

    }

    /**
     * Führt die GPS-Lokalisierungs-Anforderung per {@link GeolocationPermissions.Callback#invoke(String, boolean, boolean)} aus.
     */
    public void triggerGeolocationCallback() {
        getLogger().debug("triggerGeolocationCallback");
        // Does nothing until a prompt has stored both values; they are not cleared, so every later
        // call grants the same origin again.
        if (origin != null && callback != null) {
            this.callback.invoke(origin, true, false);
        }

    }


    /*
     * Neue Webview bei Öffnen von neuen Tabs
     */
    @Override
    public boolean onCreateWindow(final WebView originalWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        getLogger().debug("onCreateWindow");
        originalWebView.stopLoading();
        // This view never shows content: its client hands each start URL to UrlLoader for the
        // original view and stops loading at once.
        final FcmsBrowser mWebView = new FcmsBrowser(originalWebView.getContext());
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // about:blank is the empty start page of a new window and is not forwarded.
                if (!"about:blank".equals(url)) {
                    new UrlLoader().handleUrl(originalWebView, url);
                }
                view.stopLoading();
            }
        });
        // Passing the new view through the transport message completes window creation; true tells
        // WebView that a window was provided.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(mWebView);
        resultMsg.sendToTarget();

        return true;
    }

    protected Logger getLogger() {
        return Logger.getLogger(this);
    }

}
