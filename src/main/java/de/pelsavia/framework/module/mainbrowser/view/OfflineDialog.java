/*
 * Shows an offline notice at most once per offline spell and a short "connection restored" toast
 * when the network returns. Callers use one shared instance from getInstance and call create
 * whenever connectivity should be re-checked. create reads the online flag from the global state
 * repository and flips offlineDialogShown, which pairs each dialog with at most one later toast.
 * The dialog itself is posted to the main thread, and its confirm button can load a configured
 * offline-cache page into the given web view.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.app.GlobalStateRepo;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.core.config.PropertiesRepo;
import de.pelsavia.framework.module.navigation.view.browser.IWebView;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.webapp.mdv.aaz.R;

public class OfflineDialog {

    private final GlobalStateRepo globalStateRepo = GlobalState.getInstance();
    private final PropertiesRepo propertiesRepo = FcmsProperties.getInstance();
    /**
     * Lazily filled by getInstance, so the offlineDialogShown flag below is shared by every
     * caller.
     */
    private static OfflineDialog offlineDialog;

    /**
     * True from the moment a dialog is queued until the first create call that finds the device
     * online again.
     */
    boolean offlineDialogShown = false;

    private OfflineDialog() {
    }

    public static OfflineDialog getInstance() {
        if (offlineDialog == null) {
            offlineDialog = new OfflineDialog();
        }
        return offlineDialog;
    }

    /**
     * Returns true when offline. Example: offline, offline, online gives one dialog on the first
     * call, nothing on the second and a toast on the third.
     */
    public boolean create(Context context, final IWebView webView) {
        boolean offline = !isOnline();
        if (offline) {
            if (!offlineDialogShown) {
                showDialog(context, webView);
                // Set right after posting, before the dialog appears, so a second offline check in
                // between does not queue another dialog.
                offlineDialogShown = true;
            }
        } else {
            if (offlineDialogShown) {
                Toast.makeText(context, R.string.internet_connection_reestablished, Toast.LENGTH_SHORT).show();
                offlineDialogShown = false;
            }
        }
        return offline;
    }

    boolean isOnline() {
        return globalStateRepo.isOnline();
    }

    void showDialog(final Context context, final IWebView webView) { //NOSONAR
        // Posting to the main looper lets create run on any thread while the dialog is built on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(() ->
                AlertDialogHandler.getSimpleAlertDialog(
                                context,
                                context.getString(R.string.app_start_offline_titel_dialog),
                                getOfflineDialogMessage(context),
                                context.getString(R.string.app_start_apply_dialog),
                                (dialog, whichButton) -> {
                                    dialog.dismiss();
                                    // The offline-cache page is loaded only when the offlineCache
                                    // property is enabled; otherwise the button just closes the
                                    // dialog.
                                    if(propertiesRepo.getBool("offlineCache")) {
                                        webView.loadUrl(BaseClass.getInstance().buildBaseUrl(propertiesRepo.getString("offlineCache.urls.epaper")));
                                    }
                                }
                        )
                        .show());
    }

    /**
     * The message depends on the same offlineCache switch that decides whether the button loads a
     * page.
     */
    private String getOfflineDialogMessage(Context context) {
        if (propertiesRepo.getBool("offlineCache")) {
            // The "bibliothek_reg" pattern in the message text is replaced with the
            // final_name_bibliothek string.
            return new StringUtilities().replaceStringPattern(context.getString(R.string.message_offline_start_dialog), "bibliothek_reg", context.getString(R.string.final_name_bibliothek));
        } else {
            return context.getString(R.string.message_offline_start_dialog_news_app);
        }
    }
}
