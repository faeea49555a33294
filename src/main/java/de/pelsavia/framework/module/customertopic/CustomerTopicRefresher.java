/*
 * Keeps the bottom menu's "Meine Themen" count current: start posts one refresh to the main
 * looper, and each run asks the web service for the "Article" count and posts itself again a
 * minute later; stop drops the menu and removes pending runs.
 */
package de.pelsavia.framework.module.customertopic;

import android.os.Handler;
import android.os.Looper;

import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;

import java.util.concurrent.TimeUnit;

/**
 * Holt den Zähler von "Meine Themen" sofort und dann jede Minute, bis stop.
 */
public class CustomerTopicRefresher {

    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MainBrowserMenuViewImpl menu;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // The field is read into a local once, so a run after stop finds null and ends without
            // posting itself again.
            MainBrowserMenuViewImpl target = menu;
            if (target == null) {
                return;
            }
            new CustomerTopicWebService().getCount(topic -> target.adjustCustomerType(MenuType.menuBottom, topic.getTopicCount("Article")));
            handler.postDelayed(this, INTERVAL);
        }
    };

    public void start(MainBrowserMenuViewImpl menu) {
        this.menu = menu;
        handler.post(refresh);
    }

    public void stop() {
        menu = null;
        handler.removeCallbacks(refresh);
    }
}
