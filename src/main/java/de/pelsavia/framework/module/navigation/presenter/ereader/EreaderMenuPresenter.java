/*
 * Gives the e-reader's native menus their actions by turning each tapped entry's value into a call
 * on IEreaderView. Every action first closes the side menu. The "layers" switch also stores its
 * new state in the shared preferences, and showSettings writes the stored layer setting back into
 * that switch. The browser-only hooks are empty because the reader has no page.
 */
package de.pelsavia.framework.module.navigation.presenter.ereader;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenter;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;
import de.pelsavia.framework.module.navigation.view.ereader.IEreaderView;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.SwitchListEntry;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.util.List;

/**
 * The e-reader's menu (MenuLocation.EREADER), built from the config like the main browser's. Its
 * entries are native: each value names what the reader does (pdfDownload, reload, search,
 * bookmarks, offlineLib, close, index, slider, layers).
 */
public class EreaderMenuPresenter extends MainBrowserMenuPresenter {

    /**
     * The reader that receives every action; it is set once, in the constructor.
     */
    private final IEreaderView ereader;

    public EreaderMenuPresenter(IEreaderView ereader, MainBrowserMenuViewImpl menu) {
        super(menu);
        this.ereader = ereader;
    }

    @Override
    public void triggerAction(BaseListEntry entry, String value) {
        // Runs before the switch, so even an unknown value closes the side menu.
        hide(MenuType.menuSideways);
        switch (value) {
            case "pdfDownload":
                // The config must give this entry the type "progress"; any other entry class makes
                // this cast fail.
                ereader.startFullPdfDownload((ProgressListEntry) entry);
                break;
            case "reload":
                ereader.reloadPdfPage();
                break;
            case "search":
                ereader.search();
                break;
            case "bookmarks":
                ereader.goToBookmarks();
                break;
            case "offlineLib":
                ereader.goToOfflineLib();
                break;
            case "close":
                ereader.close();
                break;
            case "index":
                ereader.showIndex();
                break;
            case "slider":
                ereader.showSlider();
                break;
            case "layers":
                // SwitchListEntry flips its value before it calls super.onClick, so this reads the
                // new state. The entry must be of type "switch" or the cast fails.
                boolean on = ((SwitchListEntry) entry).isChecked();
                // Stored as the text "true" or "false", so the choice is kept for the next time
                // the reader opens.
                SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER, String.valueOf(on));
                if (on) {
                    ereader.enableInteractiveLayer();
                } else {
                    ereader.disableInteractiveLayer();
                }
                break;
            default:
                // An unknown value is only logged; the side menu has already been closed.
                Logger.getLogger(this).info("Unbekannter Eintrag im eReader-Menü: " + value);
        }
    }

    /** The switch of the layers shows the user's setting. */
    public void showSettings() {
        // Walks every built menu, so a layers switch is updated wherever it appears.
        for (FcmsMenu menu : getMenu().getMenuList()) {
            for (BaseListEntry entry : menu.getListEntries()) {
                if (entry instanceof SwitchListEntry && "layers".equals(entry.getAction().getValue())) {
                    ((SwitchListEntry) entry).setChecked(InteractiveLayerManager.isLayerOn(null));
                }
            }
        }
    }

    // The reader shows no web page: no URL to mark, no scrolling page, no topic counter.

    @Override
    public String getCurrentBrowserUrl() {
        // Because this is "", triggerMenuEvent never marks a Url entry as ACTIVE unless its own
        // normalized URL is also empty.
        return "";
    }

    @Override
    public void onScrollChanged(int newTop, int oldTop) {
    }

    @Override
    public void adjustCostumerType(List<FcmsMenu> menu) {
    }

    @Override
    public void startCustomerTopicRefresher(List<FcmsMenu> menu) {
    }

    @Override
    public void stopCustomerTopicRefresher() {
    }
}
