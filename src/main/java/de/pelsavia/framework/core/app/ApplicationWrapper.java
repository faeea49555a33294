/*
 * Application subclass that sets up process-wide services when the app starts. onCreate runs a
 * fixed sequence: the logging flag, analytics, a wrapping uncaught-exception handler, activity
 * lifecycle callbacks, the preference and base helpers, the default user agent and cookie handler,
 * a connectivity receiver and the first online status, clearing the current epaper, loading
 * properties, audio control and trackers. Other public methods are entry points for later setup,
 * such as bookmark sync, the home URL, in-app domains and one session-refresh thread. Getters
 * expose the cookie manager, the domain list and the lifecycle handler.
 */
package de.pelsavia.framework.core.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;

import de.pelsavia.framework.core.analytics.FcmsStetho;
import de.pelsavia.framework.core.analytics.FcmsUncaughtExceptionHandler;
import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.config.AndroidConfigDirFactory;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.core.lifecycle.ActivityLifeCycleHandler;
import de.pelsavia.framework.module.bookmark.BookmarkSyncer;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.module.session.FcmsCookieManager;
import de.pelsavia.framework.module.session.SessionRunnable;
import de.pelsavia.framework.module.tracking.core.TrackerManager;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.device.VolumeController;
import de.pelsavia.framework.utility.web.InAppDomains;
import de.pelsavia.framework.utility.web.NetworkHandler;
import de.pelsavia.framework.utility.web.UserAgent;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

public class ApplicationWrapper extends Application {

    private FcmsCookieManager manager = null;
    private InAppDomains inAppDomains = new InAppDomains();
    private Thread refresherThread = null;
    private ActivityLifeCycleHandler activityLifeCycleHandler = new ActivityLifeCycleHandler();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is skipped when BuildInfo reports a Robo unit test run; otherwise it is
        // installed right after the base context is attached.
        if (!BuildInfo.isRoboUnitTest()) {
            MultiDex.install(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs first so that the debug output in the analytics setup below already follows
        // the build type.
        Logger.setLogState(new BuildInfo().isDebug());
        initAnalyticTools();
        getLogger().debug("onCreate");

        // Takes whatever default handler exists after the analytics setup and passes it to the new
        // handler, so the old handler is chained rather than replaced.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FcmsUncaughtExceptionHandler(previousHandler));
        this.registerActivityLifecycleCallbacks(activityLifeCycleHandler);

        SharedPrefsController.init(this.getApplicationContext());
        BaseClass.init(this.getApplicationContext());

        // Sets the http.agent system property, which java.net HTTP connections use as their
        // default User-Agent header.
        System.setProperty("http.agent", UserAgent.getInstance().getUserAgent());

        initCookieManager();
        registerConnectivityChangeReceiver();

        // The receiver only reacts to later broadcasts, so the current status is stored once here;
        // the network type keeps its default until the receiver runs.
        GlobalState.getInstance().setConnectionStatus(NetworkHandler.isOnline(this));

        clearCurrentEpaper();

        // Load the app properties from the file system
        AndroidConfigDirFactory androidConfigDirFactory = new AndroidConfigDirFactory();
        String rootPath = androidConfigDirFactory.getPathToProperties();
        androidConfigDirFactory.loadPropertiesFromFileSystem(FcmsProperties.getInstance(), rootPath);

        initVolumeController();

        initTrackers();
    }

    /**
     * Release builds report to Crashlytics; debug builds get Stetho and web content debugging.
     */
    private void initAnalyticTools(){
        if (!new BuildInfo().isDebug()) {
            initCrashlytics();
        } else {
            new FcmsStetho().init(this);
            FcmsBrowser.enableWebContentDebugging();
        }
    }

    private void initVolumeController() {
        // Audioumschaltung auf Gerät aktivieren
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        VolumeController.getInstance().setAudioManager(audioManager);
    }

    private void initCookieManager() {

        getLogger().debug("initCookieManager");

        CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager syncManager = CookieSyncManager.createInstance(getApplicationContext());

        // Accepts all cookies; installing the manager as the default CookieHandler makes java.net
        // connections use it, and the field keeps it for getManager.
        manager = new FcmsCookieManager(cookieManager, syncManager, null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
    }

    private void initCrashlytics() {
        getLogger().debug("initCrashlytics");
        // Initial Crashlytics
        if (!(new BuildInfo().isDebug())) {
            getLogger().debug("Es ist ein Release-Build - starte Crashlytics");
            // Registering Crashlytics with Fabric makes Fabric.isInitialized true, which Logger
            // checks before it sends panic reports.
            Fabric.with(this, new Crashlytics());
        } else {
            getLogger().debug("Es ist ein Debug-Build - kein Crashlytics");
        }
    }

    private void initTrackers() {
        // Trackers are not set up during Robo unit test runs.
        if (BuildInfo.isRoboUnitTest()) {
            return;
        }

        TrackerManager.initTrackers(this);
    }

    private void registerConnectivityChangeReceiver() {
        BroadcastReceiver connectivityChangeReceiver = new ConnectionReceiver();
        IntentFilter connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectivityChangeReceiver, connectivityChangeFilter);
    }

    public void initBookmarkDb() {
        BookmarkSyncer syncer = new BookmarkSyncer();
        syncer.startContinuallySync(getApplicationContext());
    }

    public void setHomeUrl() {
        BaseClass.getInstance().setHomeUrl();
    }

    private void clearCurrentEpaper() {
        CurrentEpaper currentEpaper = new CurrentEpaper();
        currentEpaper.clear();
    }

    private Logger getLogger() {
        return Logger.getLogger(ApplicationWrapper.class);
    }

    public FcmsCookieManager getManager() {
        return manager;
    }

    public void startSessionRefresher() {
        getLogger().debug("startSessionRefresher");
        // Only the first call starts a thread; refresherThread is never reset, so later calls just
        // log.
        if (refresherThread == null) {
            ThreadFactory threadFactory = new ThreadFactory();
            SessionRunnable sessionRunnable = new SessionRunnable();
            refresherThread = threadFactory.trigger(sessionRunnable);
        }
    }

    public void initInAppDomains() {
        // Reads the properties inAppDomains.0, inAppDomains.1 and so on until a key is missing or
        // holds the text null; e.g. with keys 0, 1 and 3 only the first two are read, because the
        // gap at 2 stops the loop.
        List<String> domains = new ArrayList<>();
        boolean run = true;
        int i = 0;
        while (run) {
            String domain = FcmsProperties.getInstance().getString("inAppDomains." + i);
            if (domain == null || "null".equals(domain)) {
                run = false;
            } else {
                domains.add(domain);
            }
            i++;
        }
        // When no domains are found, the existing InAppDomains is left unchanged.
        if (domains.isEmpty()) {
            getLogger().info("Es gab keine InAppDomains");
            return;
        }
        inAppDomains.setDomains(domains);
    }

    public InAppDomains getInAppDomains() {
        return inAppDomains;
    }

    public ActivityLifeCycleHandler getActivityLifeCycleHandler() {
        return activityLifeCycleHandler;
    }

}
