/*
 * Walks a user through the login layer against the local server stub. A wrong password shows the
 * server's message; the right one sets a session cookie, swaps the toolbar buttons and fills a
 * counter in the bottom menu. A session refresh is then checked in the stub's request log to send
 * that same cookie and keep it. The logout layer is checked to fetch the user once and then end
 * the session. session() reads the fCMS cookie from the web view's cookie store for the server
 * base, so login, refresh and logout are all checked through that one store.
 */
package de.pelsavia.framework.module.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import de.pelsavia.framework.Phone;
import de.pelsavia.webapp.mdv.aaz.R;
import fcms.stub.FcmsServer;

public class LoginLayerHandlerTest extends Phone {

    /**
     * Takes the cookie header stored for the server base and extracts the session value; after
     * logout this is the empty string.
     */
    private static String session() throws Exception {
        return FcmsCookieManager.getSessionCookie(CookieManager.getInstance().getCookie(base()));
    }

    /**
     * The login layer must already be open, since the fields are looked up in the same screen.
     */
    private static void logIn(View screen, String user, String password) {
        ((TextView) screen.findViewById(R.id.login_layer_user)).setText(user);
        ((TextView) screen.findViewById(R.id.login_layer_password)).setText(password);
        tap(screen.findViewById(R.id.login_layer_login));
    }

    /**
     * Counts requests whose path holds both "/user/" and "/fetch", so the logout layer's lookup
     * can be measured as a difference.
     */
    private static long userFetches(FcmsServer stub) {
        return stub.requests().stream().filter(r -> r.getPath().contains("/user/") && r.getPath().contains("/fetch")).count();
    }

    @Test
    public void loginSetsTheSessionTheRefresherKeepsItLogoutEndsIt() throws Exception {
        View screen = launch(null).getWindow().getDecorView();
        tap(screen.findViewById(R.id.toolbar_login));
        logIn(screen, "leser", "falsch");
        TextView message = screen.findViewById(R.id.login_layer_message);
        // The layer stays open with the server's message, so the next login is typed into the same
        // fields.
        assertTrue(waitFor(() -> message.getText().toString().contains("falsch"), 10_000));

        logIn(screen, "leser", "zeitung");
        assertTrue(waitFor(() -> screen.findViewById(R.id.toolbar_logout).isShown(), 10_000));
        assertFalse(screen.findViewById(R.id.toolbar_login).isShown() || message.isShown());
        String session = session();
        assertFalse(session.isEmpty());
        GridView bottom = screen.findViewById(R.id.menu_bottom);
        TextView counter = bottom.getChildAt(1).findViewById(R.id.list_entry_counter);
        // The bottom menu's second entry must become visible with the counter "3" once logged in.
        assertTrue(waitFor(() -> counter.isShown() && "3".equals(counter.getText().toString()), 10_000));

        // The stub must then see a request ending in /refreshSession/ whose Cookie header is
        // exactly "fCMS=" plus the session, and the stored session must be unchanged.
        new SessionWebService(null).refreshSession();
        FcmsServer stub = server();
        assertTrue(waitFor(() -> stub.requests().stream().anyMatch(r -> r.getPath().endsWith("/refreshSession/")
                && ("fCMS=" + session).equals(r.getHeader("Cookie"))), 10_000));
        assertEquals(session, session());

        // Taken before the logout layer opens, so exactly one more fetch can be required.
        long fetches = userFetches(stub);
        tap(screen.findViewById(R.id.toolbar_logout));
        assertTrue(screen.findViewById(R.id.login_layer_logout).isShown());
        // the open layer asks once who is logged in, and stays with the answer
        assertTrue(waitFor(() -> message.getText().toString().contains("leser"), 10_000));
        // A condition that never holds just lets a second pass, giving a repeated lookup time to
        // happen and be counted.
        waitFor(() -> false, 1_000);
        assertTrue(message.getText().toString().contains("leser"));
        assertEquals(fetches + 1, userFetches(stub));
        tap(screen.findViewById(R.id.login_layer_logout));
        assertTrue(waitFor(() -> screen.findViewById(R.id.toolbar_login).isShown(), 10_000));
        assertEquals("", session());
    }
}
