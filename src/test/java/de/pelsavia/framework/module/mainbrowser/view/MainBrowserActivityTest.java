/*
 * Robolectric tests of the main browser screen, driven by taps on its toolbar, by its menus and by
 * back presses. The assertions check which views are shown, which URL the web view holds and how
 * many pages its engine has loaded. The helpers shown, entry and pick find and click menu rows by
 * their visible text. Each test starts from a fresh activity via launch(null), with launch, tap,
 * idle, base, engine, setOnline and server coming from the Phone base class.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.framework.Phone;
import de.pelsavia.webapp.mdv.aaz.R;
import fcms.stub.FcmsServer;

public class MainBrowserActivityTest extends Phone {

    /**
     * isShown is true only when the view and all its ancestors are visible, so a view inside a
     * closed menu counts as not shown.
     */
    private static boolean shown(MainBrowserActivity main, int id) {
        return main.findViewById(id).isShown();
    }

    /**
     * Each row's view is built fresh from the adapter, with no recycled view and the list as
     * parent, and the row's text is compared. The first match wins, and an unknown title fails the
     * test with an AssertionError instead of returning null.
     */
    private static View entry(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) view.findViewById(R.id.list_entry_text)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("No entry " + title);
    }

    private static void pick(ListView list, String title) {
        View view = entry(list, title);
        // idle() is called afterwards so that the work started by the click has run before the
        // caller asserts on it.
        list.performItemClick(view, 0, 0);
        idle();
    }

    @Test
    public void toolbarButtons() throws Exception {
        MainBrowserActivity main = (MainBrowserActivity) launch(null);
        tap(main.findViewById(R.id.toolbar_menu_inactive));
        // The inactive menu icon opens the side menu and swaps in the active icon, and tapping the
        // active one closes the menu again.
        assertTrue(shown(main, R.id.menu_sideways) && shown(main, R.id.toolbar_menu_active));
        tap(main.findViewById(R.id.toolbar_menu_active));
        assertFalse(shown(main, R.id.menu_sideways));
        tap(main.findViewById(R.id.toolbar_more));
        assertTrue(shown(main, R.id.menu_overflow));
        tap(main.findViewById(R.id.toolbar_search));
        assertFalse(shown(main, R.id.menu_overflow));
        // The search button closes the overflow menu and loads suche.html under the base URL.
        assertEquals(base() + "suche.html", main.webView.getUrl());
        tap(main.findViewById(R.id.toolbar_logo));
        assertEquals(base(), main.webView.getUrl());
        // The page count is read before the refresh, so exactly one more page proves that the
        // refresh reloaded.
        int pages = engine(main.webView).pages().size();
        tap(main.findViewById(R.id.toolbar_refresh));
        assertEquals(pages + 1, engine(main.webView).pages().size());
        tap(main.findViewById(R.id.toolbar_login));
        assertTrue(shown(main, R.id.login_layer_message));

        // Once offline, the logo tap must end in the offline toast.
        setOnline(false);
        tap(main.findViewById(R.id.toolbar_logo));
        assertEquals(main.getString(R.string.feedback_user_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menusFromTheConfig() throws Exception {
        MainBrowserActivity main = (MainBrowserActivity) launch(null);
        ListView side = main.findViewById(R.id.menu_sideways);
        // The side menu built from the config has five rows, and one of them is the version row.
        assertEquals(5, side.getAdapter().getCount());
        assertEquals("Version 1.0", ((TextView) entry(side, "Version 1.0").findViewById(R.id.list_entry_text)).getText().toString());
        FcmsServer stub = server();
        // The menu icons are fetched in the background, so the test waits up to 10 s for the
        // server to see a request for that icon path.
        assertTrue(waitFor(() -> stub.requests().stream().anyMatch(r -> "/icons/sport.png".equals(r.getPath())), 10_000));

        pick(side, "Sport");
        assertEquals(base() + "ressort/sport.html", main.webView.getUrl());
        pick(side, "Einstellungen");
        // The Einstellungen row starts the settings activity instead of loading a page, and the
        // started intent is read from the application's shadow.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("de.pelsavia.framework.module.settings.MainSettingsActivity", settings.getComponent().getClassName());

        GridView bottom = main.findViewById(R.id.menu_bottom);
        // Scrolling down to 400 hides the bottom grid and scrolling back up to 100 shows it again.
        // The second check only means something after the first one has hidden the grid.
        main.webView.scrollTo(0, 400);
        assertFalse(bottom.getVisibility() == View.VISIBLE);
        main.webView.scrollTo(0, 100);
        assertTrue(bottom.getVisibility() == View.VISIBLE);
    }

    @Test
    public void backLeavesFullscreenMenuLoginLayerHistoryThenTheApp() throws Exception {
        // Each back press closes one layer, in this order: fullscreen video, side menu, login
        // layer, web history, and last the app itself.
        MainBrowserActivity main = (MainBrowserActivity) launch(null);
        boolean[] hidden = {false};
        // The one-element array lets the lambda record that the hide callback of the custom view
        // ran.
        main.webView.getWebChromeClient().onShowCustomView(new View(main), () -> hidden[0] = true);
        main.onBackPressed();
        assertTrue(hidden[0] && !main.webView.getWebChromeClient().isFullScreen());
        tap(main.findViewById(R.id.toolbar_menu_inactive));
        main.onBackPressed();
        assertFalse(shown(main, R.id.menu_sideways));
        tap(main.findViewById(R.id.toolbar_login));
        main.onBackPressed();
        assertFalse(shown(main, R.id.login_layer_message));
        // With history available, back calls goBack exactly once.
        shadowOf(main.webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());

        shadowOf(main.webView).setCanGoBack(false);
        main.onBackPressed();
        // Without history, back starts the home screen instead of finishing, so the activity stays
        // alive.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(home), home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsUntilThePageIsThere() throws Exception {
        MainBrowserActivity main = (MainBrowserActivity) launch(null);
        int pages = engine(main.webView).pages().size();
        // onRefresh shows the spinner before the reload. Once idle() has run, one more page is
        // loaded and the spinner has stopped.
        main.onRefresh();
        assertTrue(main.pull.isRefreshing());
        idle();
        assertEquals(pages + 1, engine(main.webView).pages().size());
        assertFalse(main.pull.isRefreshing());
    }

    @Test
    public void onlyAForcedRefreshReloadsThePage() throws Exception {
        MainBrowserActivity main = (MainBrowserActivity) launch(null);
        int pages = engine(main.webView).pages().size();
        // notify(false) leaves the page as it is, and only notify(true) loads one more page.
        main.notify(false);
        idle();
        assertEquals(pages, engine(main.webView).pages().size());
        main.notify(true);
        idle();
        assertEquals(pages + 1, engine(main.webView).pages().size());
    }
}
