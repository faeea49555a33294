/*
 * Binds each FcmsMenu to the list view for its type inside the given root and shows, hides and
 * refreshes those lists. addMenu records the menu in menuList and sets its adapter and tap
 * handler. The presenters later iterate menuList to change entry states. open and close also
 * switch the toolbar's menu icon for the side menu. State changes that may arrive from other
 * threads are posted to the root view.
 */
package de.pelsavia.framework.module.navigation.view.browser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuAdapter;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenterImpl;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.TaggedCounterListEntry;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Die drei Menüs des Main-Browsers in R.id.frame: seitlich, unten (Kacheln) und Overflow.
 */
public class MainBrowserMenuViewImpl {

    private final ViewGroup root;
    /**
     * Holds the menus in the order of addMenu; the presenters read this same list when they mark
     * or update entries.
     */
    private final List<FcmsMenu> menuList = new ArrayList<>();
    private final UiHelperClass uiHelper = new UiHelperClass();
    /**
     * Must be set before onOrientationChange runs, because that method calls hide through it.
     */
    private MainBrowserMenuPresenterImpl presenter;

    public MainBrowserMenuViewImpl(ViewGroup root) {
        this.root = root;
    }

    public void setPresenter(MainBrowserMenuPresenterImpl presenter) {
        this.presenter = presenter;
    }

    public List<FcmsMenu> getMenuList() {
        return menuList;
    }

    /**
     * Zeigt das Menü in der Liste seines Typs; ein Tipp auf einen Eintrag löst dessen Aktion aus.
     */
    public void addMenu(FcmsMenu menu) {
        // Adding a second menu of the same type puts both into menuList, but the list view only
        // shows the adapter that was set last.
        menuList.add(menu);
        AbsListView list = listOf(menu.getType());
        if (list instanceof GridView) {
            ((GridView) list).setNumColumns(Math.max(1, menu.getListEntries().size()));
        }
        list.setAdapter(new MenuAdapter(menu));
        // Needs each item view's tag to hold its BaseListEntry; the entry then runs its own click
        // logic.
        list.setOnItemClickListener((parent, view, position, id) -> ((BaseListEntry) view.getTag()).onClick());
    }

    public void open(MenuType type) {
        uiHelper.showView(listOf(type));
        // Only the side menu also changes the toolbar icon.
        showMenuIcon(type, true);
    }

    public void close(MenuType type) {
        uiHelper.hide(listOf(type));
        showMenuIcon(type, false);
    }

    public boolean isShown(MenuType type) {
        // Only VISIBLE counts as shown.
        return listOf(type).getVisibility() == View.VISIBLE;
    }

    /**
     * Nach dem Drehen: das Overflow-Menü schließen und die Einträge neu auslegen.
     */
    public void onOrientationChange() {
        // Goes through the presenter, so the overflow menu and the icon are closed the same way as
        // by a tap.
        presenter.hide(MenuType.overflow);
        for (FcmsMenu menu : menuList) {
            ((BaseAdapter) listOf(menu.getType()).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Setzt den Zähler der Zähler-Einträge des Menüs; aus jedem Thread.
     */
    public void adjustCustomerType(MenuType type, int count) {
        // Posting to the root puts the view changes on the UI thread, even when a background
        // refresher calls this.
        root.post(() -> {
            for (FcmsMenu menu : menuList) {
                // Only menus of the given type are touched; every counter entry in them gets the
                // same count.
                if (menu.getType() != type) {
                    continue;
                }
                for (BaseListEntry entry : menu.getListEntries()) {
                    if (entry instanceof TaggedCounterListEntry) {
                        ((TaggedCounterListEntry) entry).setCounter(count);
                        // Redraws the entry so the new count appears.
                        entry.evalState();
                    }
                }
            }
        });
    }

    /* Das seitliche Menü wechselt das Menü-Symbol der Toolbar. */
    private void showMenuIcon(MenuType type, boolean open) {
        View active = root.getRootView().findViewById(R.id.toolbar_menu_active);
        View inactive = root.getRootView().findViewById(R.id.toolbar_menu_inactive);
        // Does nothing when the layout has no such icons, so screens without this toolbar still
        // work.
        if (type == MenuType.menuSideways && active != null && inactive != null) {
            uiHelper.setVisible(active, open);
            uiHelper.setVisible(inactive, !open);
        }
    }

    /**
     * Any type other than menuSideways or menuBottom uses the overflow list.
     */
    private AbsListView listOf(MenuType type) {
        switch (type) {
            case menuSideways:
                return root.findViewById(R.id.menu_sideways);
            case menuBottom:
                return root.findViewById(R.id.menu_bottom);
            default:
                return root.findViewById(R.id.menu_overflow);
        }
    }
}
