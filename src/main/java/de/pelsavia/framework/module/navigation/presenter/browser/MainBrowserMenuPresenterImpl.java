/*
 * Drives the main browser's menus from browser events and menu selections. Scrolling hides the
 * overflow menu and shows or hides the bottom menu. A selected entry is either loaded as a URL or
 * passed to the native-view handler, then its menu is closed and any configured tracking is sent.
 * When the customer-topic feature applies to the menus, the presenter fetches an article count for
 * the bottom menu and owns at most one refresher, which start replaces and stop clears.
 */
package de.pelsavia.framework.module.navigation.presenter.browser;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.customertopic.CustomerTopic;
import de.pelsavia.framework.module.customertopic.CustomerTopicRefresher;
import de.pelsavia.framework.module.customertopic.CustomerTopicWebService;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.utils.NativeViewHandler;
import de.pelsavia.framework.module.navigation.view.browser.IMainBrowserView;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.tracking.core.BaseTracker;
import de.pelsavia.framework.module.tracking.core.TrackerManager;

import java.util.List;

public class MainBrowserMenuPresenterImpl extends MainBrowserMenuPresenter {

    /**
     * Null until startCustomerTopicRefresher runs with the feature enabled, and null again after
     * stopCustomerTopicRefresher.
     */
    private CustomerTopicRefresher customerTopicRefresher;
    /**
     * Target for URL loads and the source of the current URL.
     */
    private IMainBrowserView browser;

    public MainBrowserMenuPresenterImpl(IMainBrowserView browser, MainBrowserMenuViewImpl root) {
        super(root);
        this.browser = browser;
    }

    @Override
    public String getCurrentBrowserUrl() {
        return this.browser.getUrl();
    }

    @Override
    public void onScrollChanged(int newTop, int oldTop) {
        // Any scroll closes the overflow menu. Then the bottom menu opens when the new offset is
        // at most the old one (equal counts as opening) and hides when it is larger.
        hide(MenuType.overflow);

        if(newTop <= oldTop) {
            open(MenuType.menuBottom);
        } else {
            hide(MenuType.menuBottom);
        }
    }

    @Override
    public void triggerAction(BaseListEntry baseListEntry, String url) {
        // Every action type except NativeView loads the given URL in the browser; NativeView goes
        // to NativeViewHandler together with this presenter and the browser.
        if(baseListEntry.getAction().getType() != MenuActionType.NativeView) {
            this.browser.loadUrl(url);
        } else {
            new NativeViewHandler().handle(baseListEntry, this, this.browser, url);
        }

        // Picking an entry in the bottom menu leaves the bottom menu open and only hides the
        // overflow menu; entries from any other menu close their own menu.
        if(baseListEntry.getType() == MenuType.menuBottom) {
            hide(MenuType.overflow);
        } else {
            getMenu().close(baseListEntry.getType());
        }

        if (baseListEntry.hasPixel()) {
            TrackerManager.logNativeEvent(BaseTracker.NativeEvent.MenuViewAppeared, baseListEntry.getPixel(), null);
        }

        Context context = baseListEntry.getRoot().getContext();
        // The analytics event is sent only when the entry has a GA pixel and its root view gives a
        // context.
        if (baseListEntry.hasGaPixel() && context != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, baseListEntry.getGaPixel());
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, baseListEntry.getTitle());
            // The content type is the menu type's enum name, such as "menuBottom", so analytics
            // can tell which menu the pick came from.
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, baseListEntry.getType().name());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
    }

    @Override
    public void adjustCostumerType(List<FcmsMenu> menu) {
        if(!new CustomerTopic().isCustomerTopicFeature(menu)) {
            Logger.getLogger(this).debug("Der Counter innerhalb der Bottom-Navi wurde nicht angepasst, da entweder da: " + menu + " oder das Meine-Themen-Feature nicht aktiviert ist (Es gibt dann kein TaggedCounterListEntry)");
            return;
        }

        CustomerTopicWebService customerTopicWebService = new CustomerTopicWebService();
        // The count arrives through a callback, so the bottom menu's counter changes later, when
        // the web service answers.
        customerTopicWebService.getCount((topic) -> {
            getMenu().adjustCustomerType(MenuType.menuBottom, topic.getTopicCount("Article"));
        });
    }

    @Override
    public void startCustomerTopicRefresher(List<FcmsMenu> menu) { //NOSONAR
        if(!new CustomerTopic().isCustomerTopicFeature(menu)) {
            Logger.getLogger(this).debug("Keinen CustomerTopicRefresher-Thread anlegen, da nicht gewollt");
            return;
        }

        // Stopping the old refresher first means a repeat start call leaves only the new one
        // running.
        if(customerTopicRefresher != null) {
            stopCustomerTopicRefresher();
        }

        customerTopicRefresher = new CustomerTopicRefresher();
        customerTopicRefresher.start(getMenu());
    }

    @Override
    public void stopCustomerTopicRefresher() {
        if(this.customerTopicRefresher != null) {
            this.customerTopicRefresher.stop();
        }
        // Cleared even when it was already null, so the next start always creates a new refresher.
        this.customerTopicRefresher = null;
    }
}
