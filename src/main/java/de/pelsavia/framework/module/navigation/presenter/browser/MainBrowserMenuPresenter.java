/*
 * Turns the config into native menus and then drives them. buildMenus reads one menu id per
 * MenuType slot, readEntries builds each entry from numbered keys, and the results go into the
 * shared MainBrowserMenuViewImpl. That view then owns the menu list that triggerMenuEvent walks
 * later. Opening, closing and toggling are handed straight to the view. Subclasses supply the tap
 * handling from IPresenter and the current page URL that decides which entry is marked.
 */
package de.pelsavia.framework.module.navigation.presenter.browser;

import android.os.Handler;
import android.os.Looper;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.menu.MenuLocation;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ListEntryAction;
import de.pelsavia.framework.module.navigation.view.listentry.ListEntryState;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.SwitchListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.TaggedCounterListEntry;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.FcmsUri;

import java.util.ArrayList;
import java.util.List;

/**
 * Baut die Menüs aus der Config und öffnet, schließt und markiert sie. Die Einträge eines Menüs
 * mit der Id X stehen in navigation.menus.X.0, .1, ... (title, type, iconUrl, iconUrlActive,
 * action.type, action.value, pixel, gaPixel).
 */
public abstract class MainBrowserMenuPresenter implements IPresenter {

    /**
     * The one view that holds all menus; both building and state updates read its menu list.
     */
    private final MainBrowserMenuViewImpl menu;

    public MainBrowserMenuPresenter(MainBrowserMenuViewImpl menu) {
        this.menu = menu;
    }

    public abstract String getCurrentBrowserUrl();

    public abstract void onScrollChanged(int newTop, int oldTop);

    public abstract void adjustCostumerType(List<FcmsMenu> menu);

    public abstract void startCustomerTopicRefresher(List<FcmsMenu> menu);

    public abstract void stopCustomerTopicRefresher();

    public MainBrowserMenuViewImpl getMenu() {
        return menu;
    }

    public void hide(MenuType type) {
        menu.close(type);
    }

    public void open(MenuType type) {
        menu.open(type);
    }

    /**
     * Reads the list's visibility at call time, so an open menu is closed and a closed or gone one
     * is opened.
     */
    public void toogle(MenuType type) {
        if (isShown(type)) {
            hide(type);
        } else {
            open(type);
        }
    }

    public boolean isShown(MenuType type) {
        return menu.isShown(type);
    }

    /**
     * @param keys     je MenuType (in dessen Reihenfolge) der Config-Schlüssel mit der Menü-Id
     */
    public void buildMenus(String[] keys, MenuLocation location) {
        FcmsProperties props = FcmsProperties.getInstance();
        MenuType[] types = MenuType.values();
        // Stops at the shorter array: three keys give one menu per MenuType, while two keys build
        // only menuSideways and menuBottom and leave overflow unbuilt.
        for (int i = 0; i < keys.length && i < types.length; i++) {
            String id = props.getString(keys[i]);
            // The property layer reports a missing key as the text "null", so that slot is skipped
            // and the remaining slots are still read.
            if ("null".equals(id)) {
                Logger.getLogger(this).info("Kein Menü unter " + keys[i]);
                continue;
            }
            // Index i of keys decides the type, which follows the enum order: menuSideways, then
            // menuBottom, then overflow.
            menu.addMenu(new FcmsMenu(id, types[i], location, readEntries(props, id, types[i])));
        }
    }

    private List<BaseListEntry> readEntries(FcmsProperties props, String menuId, MenuType type) {
        List<BaseListEntry> entries = new ArrayList<>();
        // Entries are numbered from 0 with no gaps. The loop ends at the first index without a
        // title, so if entries 0, 1 and 3 exist, only 0 and 1 are read.
        for (int n = 0; !"null".equals(props.getString(key(menuId, n, "title"))); n++) {
            BaseListEntry entry = createEntry(props.getString(key(menuId, n, "type")));
            entry.setId(props.getString(key(menuId, n, "id")));
            entry.setTitle(props.getString(key(menuId, n, "title")));
            entry.setIconUrl(props.getString(key(menuId, n, "iconUrl")));
            entry.setIconUrlActive(props.getString(key(menuId, n, "iconUrlActive")));
            // Only the exact text "NativeView" gives a native action; anything else, including a
            // missing value, is treated as a Url.
            MenuActionType actionType = "NativeView".equals(props.getString(key(menuId, n, "action.type")))
                    ? MenuActionType.NativeView : MenuActionType.Url;
            entry.setAction(new ListEntryAction(actionType, props.getString(key(menuId, n, "action.value"))));
            // Tracking pixels are optional, so the text "null" becomes a real null here, unlike
            // the other fields.
            entry.setPixel(optional(props.getString(key(menuId, n, "pixel"))));
            entry.setGaPixel(optional(props.getString(key(menuId, n, "gaPixel"))));
            // The position is the config index, so the order in the menu is the order of the
            // numbered keys.
            entry.setPosition(n);
            entry.setType(type);
            entries.add(entry);
        }
        return entries;
    }

    private static String key(String menuId, int n, String field) {
        return "navigation.menus." + menuId + "." + n + "." + field;
    }

    private static String optional(String value) {
        return "null".equals(value) ? null : value;
    }

    /**
     * Picks the subclass from the entry's type field; any kind it does not know, including a
     * missing one, gives a plain BaseListEntry.
     */
    private BaseListEntry createEntry(String kind) {
        switch (kind) {
            case "counter":
                return new TaggedCounterListEntry(this);
            case "switch":
                return new SwitchListEntry(this);
            case "progress":
                return new ProgressListEntry(this);
            default:
                return new BaseListEntry(this);
        }
    }

    /**
     * Nach geladener Seite oder geändertem Cookie: der Eintrag der angezeigten Seite wird aktiv,
     * offline sind die Url-Einträge gesperrt.
     */
    public void triggerMenuEvent(IEventDistributor.Event event) {
        // Every other event is ignored; marking runs only on InspectCookieState.
        if (event != IEventDistributor.Event.InspectCookieState) {
            return;
        }
        // Entry states change views, so the work is posted to the main thread and can be triggered
        // from any thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean online = GlobalState.getInstance().isOnline();
            // Reads the URL once, so every entry is compared with the same value.
            String current = withoutTrailingSlash(getCurrentBrowserUrl());
            for (FcmsMenu fcmsMenu : menu.getMenuList()) {
                for (BaseListEntry entry : fcmsMenu.getListEntries()) {
                    entry.setState(stateOf(entry, online, current));
                    entry.evalState();
                }
            }
        });
    }

    private ListEntryState stateOf(BaseListEntry entry, boolean online, String current) {
        // Native entries are never marked and are never disabled offline.
        if (entry.getAction().getType() != MenuActionType.Url) {
            return ListEntryState.INACTIVE;
        }
        // When offline, every Url entry is DISABLE, whatever page is shown.
        if (!online) {
            return ListEntryState.DISABLE;
        }
        String value = entry.getAction().getValue();
        // Values that do not start with "http" are treated as paths and turned into full URLs, so
        // a relative entry can still match the loaded page.
        String url = value.startsWith("http") ? value : BaseClass.getInstance().buildBaseUrl(value);
        // Both sides go through the same trailing-slash step, so a value and the page URL compare
        // alike even when only one of them ends in a slash.
        return withoutTrailingSlash(url).equals(current) ? ListEntryState.ACTIVE : ListEntryState.INACTIVE;
    }

    private static String withoutTrailingSlash(String url) {
        // A null URL becomes "", so equals never receives null.
        return url == null ? "" : FcmsUri.removeTrailingSlash(url);
    }
}
