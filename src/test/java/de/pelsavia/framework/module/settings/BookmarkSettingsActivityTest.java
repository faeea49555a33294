/*
 * Checks the bookmark settings screen and the bookmark overview against the session and bookmark
 * endpoints of the server stub. login opens a session on the stub and puts its cookie into the web
 * view's cookie store under the base domain, which makes the user count as logged in. The @After
 * method clears all cookies and closes that session. The tests cover the disabled sync switch
 * without a login, and switching sync on so the account's bookmarks arrive and show in the
 * overview. They also cover a page marked from the reader reaching the account, with a later local
 * bookmark sent by the continual sync.
 */
package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.webkit.CookieManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.framework.core.app.ApplicationWrapper;
import de.pelsavia.framework.module.bookmark.BookmarkOverviewActivity;
import de.pelsavia.framework.module.bookmark.BookmarkSyncer;
import de.pelsavia.framework.module.bookmark.Bookmarks;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.webapp.mdv.aaz.R;
import fcms.stub.SettingsEndpoints;

public class BookmarkSettingsActivityTest extends SettingsScreens {

    /**
     * Each test gets a fresh instance, so this stays null when nobody logs in and logout then
     * closes nothing.
     */
    private String session;

    /** The user logged in on the web page: the server's session cookie is in the web view's store. */
    private void login(String user) throws Exception {
        session = server().openSession(user);
        CookieManager.getInstance().setCookie(BaseClass.getInstance().getBaseDomainWithScheme(), "fCMS=" + session);
    }

    @After
    public void logout() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        if (session != null) {
            server().closeSession(session);
        }
    }

    @Test
    public void syncNeedsALogin() throws Exception {
        startWithConfig();
        BookmarkSettingsActivity screen = Robolectric.buildActivity(BookmarkSettingsActivity.class).setup().get();

        // Without a session cookie the switch is disabled, the status reads off and a toast asks
        // the user to log in.
        assertFalse(screen.findPreference("settings_bookmark_sync_switch").isEnabled());
        assertEquals("Der Abgleich ist ausgeschaltet.", screen.findPreference("settings_bookmark_sync_status").getSummary().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("einloggen"));
    }

    @Test
    public void switchingOnSyncsWithTheAccountAndTheOverviewShowsTheBookmarks() throws Exception {
        startWithConfig();
        login("leser");
        // Sync off and the last sync time at zero, so the tap switches sync on and the last-sync
        // summary must differ from the one first shown.
        new BookmarkSyncer().setUserAllowance(false);
        new BookmarkSyncer().setSyncTime(0L);
        BookmarkSettingsActivity screen = Robolectric.buildActivity(BookmarkSettingsActivity.class).setup().get();
        String lastSync = screen.findPreference("settings_bookmark_sync_last_time").getSummary().toString();

        tap(screen, screen.findPreference("settings_bookmark_sync_switch"));

        assertTrue(((CheckBoxPreference) screen.findPreference("settings_bookmark_sync_switch")).isChecked());
        assertEquals("Der Abgleich ist eingeschaltet.", screen.findPreference("settings_bookmark_sync_status").getSummary().toString());
        assertNotEquals(lastSync, screen.findPreference("settings_bookmark_sync_last_time").getSummary().toString());
        // the account's bookmark from another device came to the phone
        assertTrue(waitFor(() -> Bookmarks.all().toString().contains("\"4711\"")));

        tap(screen, screen.findPreference("settings_bookmark_sync_overview"));
        // The tap only starts the overview; the activity is built here from the recorded intent.
        Intent overview = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookmarkOverviewActivity.class.getName(), overview.getComponent().getClassName());
        BookmarkOverviewActivity list = Robolectric.buildActivity(BookmarkOverviewActivity.class, overview).setup().get();
        ListView shown = list.findViewById(R.id.bookmark_overview_list);
        boolean listed = false;
        // Scans every item for the text, so the list's order is not checked.
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            listed |= "Ausgabe 4711, Seite 3".equals(shown.getAdapter().getItem(i));
        }
        assertTrue(listed);
    }

    @Test
    public void pageMarkedInTheReaderReachesTheAccountAndTheContinualSyncRuns() throws Exception {
        startWithConfig();
        login("leserin");
        new BookmarkSyncer().setUserAllowance(true);
        // The extras name e-paper 815, page 7; with sync allowed, the add button must carry that
        // page to the account.
        Intent fromReader = new Intent().putExtra("ePaperId", "815").putExtra("ePaperPage", "7");
        BookmarkOverviewActivity overview = Robolectric.buildActivity(BookmarkOverviewActivity.class, fromReader).setup().get();

        overview.findViewById(R.id.bookmark_overview_add).performClick();

        assertTrue(waitFor(() -> has("leserin", "815")));
        // Stored only locally; re-initialising the bookmark database must then carry it to the
        // account.
        Bookmarks.add("816", 1);
        ((ApplicationWrapper) overview.getApplication()).initBookmarkDb();
        assertTrue(waitFor(() -> has("leserin", "816")));
    }

    /**
     * Matches the quoted id, so "815" does not match "8150"; checked exceptions become
     * AssertionError so this can run inside a BooleanSupplier.
     */
    private static boolean has(String user, String epaperId) {
        try {
            return SettingsEndpoints.bookmarks(server(), user).toString().contains("\"" + epaperId + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
