/*
 * Carries out the NativeView menu values. Two values become events on the browser, and the rest
 * are looked up in a fixed table of screen ids and opened as activities. Values that are in
 * neither group are only logged.
 */
package de.pelsavia.framework.module.navigation.utils;

import android.app.Activity;
import android.content.Context;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.module.navigation.view.browser.IMainBrowserView;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ResultCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Öffnet den nativen Screen eines NativeView-Eintrags ("settings", "pushServices", "help") oder
 * schickt dem Browser das Ereignis ("locate", "htmlNavigation").
 */
public class NativeViewHandler extends BasicClass {

    /**
     * Maps a config value to the screen id passed to BaseActivity.startActivity.
     */
    private static final Map<String, Integer> SCREENS = new HashMap<>();

    static {
        SCREENS.put("settings", 2001);
        SCREENS.put("help", 2006);
        SCREENS.put("pushServices", 2010);
    }

    public void handle(BaseListEntry entry, IPresenter presenter, IMainBrowserView browser, String value) {
        // These two values need a browser that also implements IEventDistributor; otherwise they
        // fall through to the table, have no entry there, and are logged.
        if (("locate".equals(value) || "htmlNavigation".equals(value)) && browser instanceof IEventDistributor) {
            ((IEventDistributor) browser).triggerEvent("locate".equals(value)
                    ? IEventDistributor.Event.OpenLocateSelector : IEventDistributor.Event.TriggerHtmlNavigation);
            return;
        }
        Integer screen = SCREENS.get(value);
        // An unknown value opens nothing; it is only logged.
        if (screen == null) {
            getLogger().info("Kein nativer Screen für " + value + " (" + entry + ")");
            return;
        }
        // The entry's view must already exist, because its context starts the screen.
        Context context = entry.getRoot().getContext();
        // The caller code is 0 when the view's context is not an Activity.
        int caller = context instanceof Activity ? ResultCode.getInstance().getResultCode((Activity) context) : 0;
        BaseActivity.startActivity(context, caller, screen, null);
    }
}
