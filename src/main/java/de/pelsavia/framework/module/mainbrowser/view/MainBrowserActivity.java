/*
 * Hosts the app's main web view and wires it to a toolbar, pull-to-refresh and menus. onCreate
 * builds the menus through MainBrowserMenuPresenterImpl, creates MainBrowserPresenter with this
 * activity as its view, and then asks it for the starting URL. The load callbacks (loadMainUrl,
 * loadHomeUrl, onStartUp, reload and others) all end in loadContent, which splits URL loads from
 * login-layer views. Events reach the menu presenter, session manager, browser presenter, login
 * layer and pull layout through triggerEvent, followed by any web-view-specific work. The
 * customer-topic refresher is started in onResume and stopped in onPause and onDestroy.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.billing.Service;
import de.pelsavia.framework.module.mainbrowser.MainBrowserMvp;
import de.pelsavia.framework.module.mainbrowser.MainbrowserIntentHandler;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebChromeClient;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebView;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebViewClient;
import de.pelsavia.framework.module.mainbrowser.presenter.MainBrowserPresenter;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import de.pelsavia.framework.module.mainbrowser.utilities.QdsStarter;
import de.pelsavia.framework.module.navigation.menu.MenuLocation;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenterImpl;
import de.pelsavia.framework.module.navigation.view.browser.IMainBrowserView;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;
import de.pelsavia.framework.module.push.pushedarticle.PushNotificationDialog;
import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.module.session.SessionManager;
import de.pelsavia.framework.module.tracking.oewa.OewaTracker;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.SpaceClearanceHandler;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.ui.BadgeChanger;
import de.pelsavia.framework.utility.ui.OfflineUserFeedback;
import de.pelsavia.framework.utility.web.JavaScriptInvoke;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.mdv.aaz.R;

import needle.Needle;

/**
 * MainBrowserActivity is responsible for the homepage navigation.
 */
public class MainBrowserActivity extends BaseActivity implements IEventDistributor,
    MainBrowserMvp.View, IMainBrowserView, SwipeRefreshLayout.OnRefreshListener {

  /**
   * Filled by MainBrowserActivity_ViewBinding, which throws if an id is missing from the layout
   * and sets these fields back to null in unbind.
   */
  @BindView(R.id.mainWebView) MainWebView webView;
  @BindView(de.infonline.lib.R.id.toolbar) FcmsToolbar toolbar;
  @BindView(R.id.toolbar_login) AppCompatImageView login;
  @BindView(R.id.toolbar_logout) AppCompatImageView logout;
  @BindView(R.id.webView_pull) FcmsSwipeRefreshLayout pull;

  /**
   * Assigned only at the end of onCreate; the lifecycle and event methods below call it without a
   * null check, except inside try blocks.
   */
  protected MainBrowserMvp.Presenter mainbrowserPresenter;
  protected MainBrowserMenuPresenterImpl pres;
  private MainBrowserMenuViewImpl menu;
  /**
   * Every event passed to triggerEvent is handed to this manager along with the activity.
   */
  private SessionManager sessionManager;

  /**
   * Initializes the MainBrowserActivity.
   * - Set the layout
   * - Initialize Toolbar
   * - Fills menus
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    // The layout is set before super.onCreate, so the views the fields refer to already exist when
    // base-class code runs.
    setContentView(R.layout.activity_main);
    super.onCreate(savedInstanceState);
    new PushNotificationDialog().show(this);
    // Registers this activity to receive notify calls; onDestroy clears the registration again.
    application.getManager().setEventDistributor(this);

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    sessionManager = new SessionManager();

    // Runs before the presenter is created, so any load it starts goes to a web view that already
    // has its bridge and default settings.
    initWebView();
    initPullToRefresh();

    menu = new MainBrowserMenuViewImpl(findViewById(R.id.frame));
    pres = new MainBrowserMenuPresenterImpl(this, menu);
    menu.setPresenter(pres);
    // The three property keys select which menu definitions are built; MenuLocation.MAINBRROWSER
    // is used as spelled.
    pres.buildMenus(
        new String[] { "navigation.mainBrowserMenuSideways.id",
            "navigation.mainBrowserMenuBottom.id", "navigation.overflow.id" },
        MenuLocation.MAINBRROWSER);
    OewaTracker.getInstance().initSurvey(this);
    mainbrowserPresenter =
        new MainBrowserPresenter(this, FcmsProperties.getInstance(), GlobalState.getInstance());
    mainbrowserPresenter.getStartingUrl();
    new BadgeChanger(this).saveId(0).changeBadge();
    SpaceClearanceHandler.getInstance().initialize(this);
  }

  private void initWebView() {
    // WebView exposes this object to page scripts under the global name "Android".
    webView.addJavascriptInterface(new MainBrowserJavaScriptInterface(this, webView), "Android");
    BaseWebView.setDefaultSettings(webView.getSettings(), this);
    webView.setBrowserView(this);
  }

  private void initPullToRefresh() {
    pull.configureSwipe(this, FcmsProperties.getInstance(), Device.getInstance().isPhone());
  }

  @Override public void loadOfflineBib(String key) {
    // The property found under key is made absolute by buildBaseUrl before it is loaded as a URL.
    loadContent("url",
        BaseClass.getInstance().buildBaseUrl(FcmsProperties.getInstance().getString(key)));
  }

  @Override public void loadStaticOfflinePage() {
    loadContent("url", new MainWebViewClient().getOfflinePageUrl());
  }

  @Override public void onStartUp() {
    loadContent("url", new MainbrowserIntentHandler().onStartUp(getIntent()));
  }

  @Override public void loadMainUrl() {
    loadContent("url", BaseClass.getInstance().getBaseDomainWithScheme());
  }

  @Override public void loadHomeUrl() {
    loadContent("url", BaseClass.getInstance().getHomeUrl());
  }

  @Override
  public void onStart() {
      QdsStarter.start(this);
      getLogger().debug("onStart");
      super.onStart();

      // Glide requires clearDiskCache to run off the main thread and clearMemory to run on it, so
      // the two calls go to different threads.
      Needle.onBackgroundThread().execute(() -> {
          Glide.get(getApplicationContext()).clearDiskCache();
      });
      Needle.onMainThread().execute(() -> {
          Glide.get(getApplicationContext()).clearMemory();
      });

      // Only logs here; unlike onResume and onStop, nothing is skipped when finished.
      if (BaseActivity.isFinished()) {
          getLogger().debug("Steige in onStart aus da finished");
      }
  }

  @Override public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // After a rotation or other config change, the cookie for the base domain is inspected again
    // and the menus are re-laid for the new orientation.
    new CookieStateInspector().inspect(this,
        CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()));
    menu.onOrientationChange();
  }

  @Override public void onResume() {
    pres.hide(MenuType.overflow);
    super.onResume();
    triggerEvent(Event.InspectCookieState);
    pres.startCustomerTopicRefresher(menu.getMenuList());
    Intent intent = getIntent();
    // Both extras must be present. The page is parsed as an int, so "12" opens page 12.
    if (intent.getStringExtra("ePaperId") != null && intent.getStringExtra("ePaperPage") != null) {
        mainbrowserPresenter.openEpaper(intent.getStringExtra("ePaperId"),Integer.parseInt(intent.getStringExtra("ePaperPage")));
        // The intent is replaced with an empty one so the next onResume does not open the same
        // ePaper again. The return also skips the survey check and the intent handler.
        setIntent(new Intent());
        return;
    }
    OewaTracker.getInstance().checkSurvey();
    if (BaseActivity.isFinished())
      return;
    // Posted with a 20 ms delay on the looper of the thread running onResume, so the intent
    // handler runs after resume has completed.
    new Handler().postDelayed(() -> new MainbrowserIntentHandler().onResume(this), 20);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    getLogger().debug("onRequestPermissionsResult ( "+requestCode+" )");
    switch (requestCode) {
      case 1000: {
        // An empty grantResults array, as from a cancelled request, raises no event. On a grant,
        // triggerEvent later calls the chrome client's geolocation callback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          triggerEvent(Event.LocationPermissionGranted);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override public void onPause() {
    super.onPause();
    doOnPause();
  }

  /**
   * Protected so subclasses can extend what runs on pause; onDestroy stops the refresher a second
   * time.
   */
  protected void doOnPause() {
    pres.stopCustomerTopicRefresher();
    mainbrowserPresenter.updateLastOnPauseTime();
  }

  @Override public void onDestroy() {
    getLogger().debug("onDestroy called - " + this.getClass().getSimpleName());
    super.onDestroy();
    pres.stopCustomerTopicRefresher();
    // Cleared before the finished check, so the distributor is reset even when the teardown below
    // is skipped.
    application.getManager().setEventDistributor(null);
    if (BaseActivity.isFinished()) {
      getLogger().debug("Steige in onDestroy aus da finished");
      return;
    }
    // The billing service is torn down only when Google Play is installed; otherwise no billing
    // service call is made.
    if (Service.isGooglePlayInstalled(this))
      Service.destroy();
    SystemInterface.deleteAllNotifications(this);
  }

  @Override public void onStop() {
    getLogger().debug("onStop called - " + this.getClass().getSimpleName());
    super.onStop();
    if (BaseActivity.isFinished()) {
      getLogger().debug("Steige in onStop aus da finished");
      return;
    }
    // The manager is synced only while the app is not finished.
    application.getManager().sync();
  }

  @Override public void onRestart() {
    super.onRestart();
    doOnRestart();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result without data returns here and never reaches the base class.
    if (data == null) {
      getLogger().debug("onActivityResult: data -> " + data);
      return;
    }
    getLogger().debug("onActivityResult(" + requestCode + ", " + resultCode
        + ", " + data.toString() + ")");
    if (Service.isGooglePlayInstalled(this)) {
      // Purchase results are consumed here and not forwarded to super.
      if (Service.isPurchaseActivityResult(requestCode)){
          Service.finalizePurchase(requestCode, resultCode, data, inAppCallbackData, this);
          return;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void closeNavi() {
    pres.hide(MenuType.menuSideways);
  }

  @Override public void closeMore() {
    pres.hide(MenuType.overflow);
  }

  @Override public void reload() {
    // "reload" is a marker that loadContent recognises and turns into a reload of the current URL.
    loadContent("url", "reload");
  }

  @Override public void showToast(final String message) {
    SystemInterface.showToast(this, message, Toast.LENGTH_LONG);
  }

  @Override public void showLoginLayer() {
    loadContent("view", "loginlayer");
  }

  /**
   * Method will always return true.
   */
  public boolean loadContent(String type, String value) {
    try {
      // type goes to the URL branch whenever "url" contains it: "url" loads a page, while "view"
      // (from showLoginLayer) goes to loginLayerHandler.
      if ("url".contains(type)) {
        // The offline dialog comes once per offline period; UrlLoader then loads what works offline.
        OfflineDialog.getInstance().create(this, webView);
        // The comparison ignores case, so "RELOAD" also reloads. When offline, the user only sees
        // feedback and the page stays as it is.
        if ("reload".equalsIgnoreCase(value)) {
          if (!GlobalState.getInstance().isOnline()) {
            OfflineUserFeedback.show(webView.getContext());
            return true;
          }
          new UrlLoader().handleUrl(webView, webView.getUrl());
        }
        else {
          new UrlLoader().handleUrl(webView, value);
        }
      }
      else {
        loginLayerHandler.loadContent(type, value);
      }
    }
    catch (Exception e) {
      // Any failure is only logged, and the method still returns true.
      getLogger().error(e);
    }
    return true;
  }

  @Override public void goBack() {
    MainWebChromeClient mainWebChromeClient = webView.getWebChromeClient();
    // A full-screen custom view, such as a video, is closed first and the back press is used up by
    // that.
    if (mainWebChromeClient != null && mainWebChromeClient.isFullScreen()) {
      mainWebChromeClient.onHideCustomView();
    }
    else if (closeAllNavis() || loginLayerHandler.toggleLogin() || mainBrowserGoBack()) {
      getLogger()
          .debug("Bei Zurück-Button-Klick war Navi offen, LoginLayer oder die Webview konnte zurück.");
    }
    else {
      // Reached only when no menu was open, the login layer did nothing and the web view had no
      // history.
      doLastOperationOnBack();
    }
  }

  /**
   * Returns true only when the web view actually went one page back.
   */
  private boolean mainBrowserGoBack() {
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Hides both menus as soon as either one is shown, and reports true so the back press counts as
   * used.
   */
  protected boolean closeAllNavis() {
    if (pres.isShown(MenuType.menuSideways) || pres.isShown(MenuType.overflow)) {
      pres.hide(MenuType.menuSideways);
      pres.hide(MenuType.overflow);
      return true;
    }
    return false;
  }

  @Override public void loadUrl(final String url) {
    loadContent("url", url);
  }

  @Override public String getUrl() {
    return webView.getUrl();
  }

  @Override public void onScrollChanged(final int newTop, final int oldTop) {
    // Scroll offsets go straight to the menu presenter.
    pres.onScrollChanged(newTop, oldTop);
  }

  @Override public void setCustomFontOnSectionName() {
    // No implementation needed at the moment.
  }

  @Override public void showSectionDescription() {
    // No implementation needed at the moment.
  }

  @Override public void toogleMore() {
    pres.toogle(MenuType.overflow);
  }

  @Override public void showLoginState() {
    // Swaps the icons only when the logout icon is INVISIBLE. If it is VISIBLE or GONE, nothing
    // changes.
    if (logout.getVisibility() == View.INVISIBLE) {
      getUiHelper().hide(login);
      getUiHelper().showView(logout);
    }
  }

  @Override public void showLogoutState() {
    // Mirror of showLoginState: acts only while the login icon is INVISIBLE.
    if (login.getVisibility() == View.INVISIBLE) {
      getUiHelper().showView(login);
      getUiHelper().hide(logout);
    }
  }

  /**
   * Will be called after clicking the back button
   */
  protected void doLastOperationOnBack() {
    // Last step of goBack: leaves the browser for the home screen.
    BaseActivity.startHomeScreenActivity(this);
  }

  public void doOnRestart() {
    // The badge is updated even when finished; the presenter refresh is skipped in that case.
    new BadgeChanger(this).changeBadge();
    if (BaseActivity.isFinished()) {
      return;
    }
    mainbrowserPresenter.refresh();
  }

  @Override public void hideBigLogo() {
    // No implementation needed at the moment.
  }

  @OnClick({ R.id.toolbar_menu_active, R.id.toolbar_menu_inactive })
  public void toolbarMenuClicked() {
    mainbrowserPresenter.toolbarMenuClicked();
  }

  @OnClick(R.id.toolbar_logo)
  public void toolbarLogoClicked() {
    // Passes the current online state and an offline message, leaving the presenter to choose
    // between navigating and giving feedback.
    mainbrowserPresenter.toolbarLogoClicked(GlobalState.getInstance().isOnline(),
        getString(R.string.feedback_user_offline));
  }

  @OnClick(R.id.toolbar_more)
  public void toolbarMoreClicked() {
    mainbrowserPresenter.toolbarMoreClicked();
  }

  @OnClick({R.id.toolbar_login, R.id.toolbar_logout})
  public void toolbarLoginClicked() {
    mainbrowserPresenter.toolbarLoginClicked();
  }

    @OnClick(R.id.toolbar_refresh)
    public void toolbarRefreshClicked() {
        mainbrowserPresenter.toolbarRefreshClicked();
    }

    @OnClick(R.id.toolbar_search)
    public void toolbarSearchClicked() {
        mainbrowserPresenter.toolbarSearchClicked();
    }

    @Override public void showSectionName(final String title, final boolean isConnectionOnline) {
    // No implementation needed at the moment.
  }

  @Override public void showSmallLogo() {
    // No implementation needed at the moment.
  }

  @OnClick(R.id.toolbar)
  public void onToolbarClick() {
    pres.hide(MenuType.overflow);
  }

  @Override public void toogleNavi() {
    pres.toogle(MenuType.menuSideways);
  }

  @Override public void notify(final Object... data) {
    try {
      // data[0] must be a Boolean. An empty array, null or another type throws, and the catch
      // below only logs it, so nothing is adjusted.
      Boolean forceRefresh = (Boolean) data[0];
      pres.adjustCostumerType(menu.getMenuList());
      triggerEvent(Event.InspectCookieState);
      if (forceRefresh) {
        // The reload goes through runOnUiThread because notify can be called from outside the UI
        // thread.
        runOnUiThread(this::reload);
      }
    }
    catch (Exception e) {
      getLogger().error(e);
    }
  }

  @Override public void triggerEvent(final Event event) {
    try {
        // pres is checked because it is assigned late in onCreate. The handlers after it are
        // called in a fixed order for each event.
        if (pres != null) {
            pres.triggerMenuEvent(event);
        }
      sessionManager.onSessionManagerEvent(event, this);
      mainbrowserPresenter.onEvent(event);
      loginLayerHandler.onLoginLayerEvent(event);
      pull.onPullEvent(event);
      // Without a web view, the listeners above still get the event, but the web-view-specific
      // steps are skipped.
      if (webView == null) {
          getLogger().debug("Es ist keine WebView innerhalb der MainBrowser-View vorhanden");
          return;
      }
          if (event == Event.OpenLocateSelector) {
              pres.hide(MenuType.overflow);
              // Loaded directly on the calling thread, after closing the overflow menu.
              webView.loadUrl(JavaScriptInvoke.locate());
          } else if (event == Event.TriggerHtmlNavigation) {
              // Posted to the main looper so the WebView is used on the UI thread, whichever
              // thread triggered the event.
              new Handler(Looper.getMainLooper()).post(
                      () -> webView.loadUrl(JavaScriptInvoke.triggerHtmlNavigation()));
          } else if (event == Event.LocationPermissionGranted) {
              getLogger().debug("LocationPermissionGranted");
              new Handler(Looper.getMainLooper()).post(
                      () -> {
                        // The chrome client is fetched inside the posted task, so a client set
                        // before the task runs is the one that gets the callback.
                        MainWebChromeClient mainWebChromeClient = webView.getWebChromeClient();
                          if (mainWebChromeClient != null) {
                              mainWebChromeClient.triggerGeolocationCallback();
                          }
                      });
          }
    }
    catch (Exception e) {
      getLogger().error(e);
    }

  }

  public MainBrowserMvp.Presenter getMainBrowserPresenter() {
    return mainbrowserPresenter;
  }

  @Override public void onRefresh() {
    // A swipe reloads the web view directly instead of going through loadContent, so the online
    // check there does not apply.
    webView.reload();
    pull.organizeAnim();
  }

  @Override public boolean dispatchTouchEvent(MotionEvent motionEvent) {
    // When a touch is released while the overflow menu is open, the 100 ms wait and the hide run
    // after the touch. The event is still dispatched normally, so the tap reaches its target
    // before the menu closes.
    if (motionEvent.getAction() == MotionEvent.ACTION_UP
        && pres.isShown(MenuType.overflow)) {
      // Hide the overflow menu shortly after the touch has been released
      Needle.onBackgroundThread().execute(() -> {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          getLogger().error(e);
        }
        Needle.onMainThread().execute(() -> pres.hide(MenuType.overflow));
      });
    }
    return super.dispatchTouchEvent(motionEvent);
  }
}
