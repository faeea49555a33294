/*
 * Decides what the main browser loads and how its toolbar behaves. It reads settings from
 * PropertiesRepo and online, login and pause state from GlobalStateRepo, and acts only through
 * View calls. The view reports pauses through updateLastOnPauseTime and calls refresh on return,
 * which reloads after a long enough pause. Cookie-state events may arrive on any thread and are
 * moved to the main thread before the toolbar changes.
 */
package de.pelsavia.framework.module.mainbrowser.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import de.pelsavia.framework.core.app.GlobalStateRepo;
import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.core.config.PropertiesRepo;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.mainbrowser.MainBrowserMvp;
import de.pelsavia.framework.module.push.autodownload.view.AutoDownloadDialogActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.util.concurrent.TimeUnit;

/**
 * Entscheidet, was der Main-Browser lädt: Start-Url oder Offline-Seite, Toolbar-Aktionen,
 * Auffrischen nach langer Pause und der Login-Zustand der Toolbar.
 */
public class MainBrowserPresenter extends BasicClass implements MainBrowserMvp.Presenter {

    private final MainBrowserMvp.View view;
    private final PropertiesRepo properties;
    private final GlobalStateRepo globalState;

    public MainBrowserPresenter(MainBrowserMvp.View view, PropertiesRepo properties, GlobalStateRepo globalState) {
        this.view = view;
        this.properties = properties;
        this.globalState = globalState;
    }

    @Override
    public void getStartingUrl() {
        // Being online always wins. When offline, the cached library under the key
        // "offlineCache.urls.epaper" is used only if the offlineCache property is true; otherwise
        // the static offline page loads.
        if (globalState.isOnline()) {
            view.onStartUp();
        } else if (properties.getBool("offlineCache")) {
            view.loadOfflineBib("offlineCache.urls.epaper");
        } else {
            view.loadStaticOfflinePage();
        }
    }

    /**
     * Öffnet die Ausgabe ab der Seite (0 = erste) im eReader; mit Auto-Download davor dessen
     * Info-Dialog, bis der Nutzer ihn abwählt.
     */
    @Override
    public void openEpaper(String ePaperId, int page) {
        Context context = (Context) view;
        // The dialog shows when autodownload is on and the stored preference is not exactly
        // "false", so an unset preference also shows it.
        boolean showDialog = properties.getBool("autodownload") && !"false".equals(SharedPrefsController.getInstance()
                .readValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG));
        context.startActivity(new Intent(context, showDialog ? AutoDownloadDialogActivity.class : EreaderActivity.class)
                .putExtra(EreaderActivity.EPAPER_ID, ePaperId)
                .putExtra(EreaderActivity.EPAPER_PAGE, String.valueOf(page)));
    }

    @Override
    public void updateLastOnPauseTime() {
        globalState.updateLastOnPauseTime();
    }

    /**
     * War die App länger als mainbrowser.refreshAfter Minuten pausiert, wird die Seite neu geladen.
     */
    @Override
    public void refresh() {
        int minutes = properties.getInt("mainbrowser.refreshAfter");
        // For example, with refreshAfter at 30 and a pause of 31 minutes, 1,860,000 ms exceeds
        // 1,800,000 ms and the page reloads. A value of 0 or less turns reloading off.
        long paused = System.currentTimeMillis() - globalState.getLastOnPauseTime();
        if (minutes > 0 && paused > TimeUnit.MINUTES.toMillis(minutes)) {
            view.reload();
        }
    }

    @Override
    public void toolbarMenuClicked() {
        view.closeMore();
        view.toogleNavi();
    }

    @Override
    public void toolbarLogoClicked(boolean isOnline, String offlineMessage) {
        // When offline nothing loads, and the caller's message is shown instead.
        if (isOnline) {
            view.closeNavi();
            view.loadHomeUrl();
        } else {
            view.showToast(offlineMessage);
        }
    }

    @Override
    public void toolbarMoreClicked() {
        view.toogleMore();
    }

    @Override
    public void toolbarLoginClicked() {
        // Both menus close before the login layer shows.
        view.closeNavi();
        view.closeMore();
        view.showLoginLayer();
    }

    @Override
    public void toolbarRefreshClicked() {
        view.reload();
    }

    /**
     * Lädt die Suchseite der WebApp (searchUrl).
     */
    @Override
    public void toolbarSearchClicked() {
        view.closeMore();
        // searchUrl is resolved against the base URL by buildBaseUrl.
        view.loadUrl(BaseClass.getInstance().buildBaseUrl(properties.getString("searchUrl")));
    }

    /**
     * Ereignisse kommen aus jedem Thread; die Toolbar wird im UI-Thread umgeschaltet.
     */
    @Override
    public void onEvent(IEventDistributor.Event event) {
        if (event == IEventDistributor.Event.InspectCookieState) {
            // The login state is read when the posted task runs on the main thread, not when the
            // event arrived. All other events are ignored.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (globalState.isLogged()) {
                    view.showLoginState();
                } else {
                    view.showLogoutState();
                }
            });
        }
    }
}
