/*
 * Manages an overlay that is added on top of an activity's content and shows either a login form
 * or a logout button, chosen from GlobalState's login flag. The view is inflated on the first
 * accepted loadContent and after that is only hidden and shown again. Button clicks start
 * SessionWebService calls with this handler as the callback. Every callback that changes views
 * switches to the UI thread through runOnUiThread first. After a login or logout, the new state
 * goes to the owning screen, either as an event or through notify.
 */
package de.pelsavia.framework.module.session;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.app.IEventDistributor;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

/**
 * Der Login-Layer eines Screens: eine Ebene über dem Inhalt mit Anmeldung (Benutzer, Passwort) bzw.
 * Abmeldung, je nach Session-Cookie. Er meldet über den SessionWebService an und ab und gibt den
 * neuen Login-Zustand an den Screen weiter.
 */
public class LoginLayerHandler extends BasicClass implements ISessionCallback {

    private final Activity activity;
    private final ICallback screen;
    private final UiHelperClass uiHelper = new UiHelperClass();
    /**
     * Null until the first accepted loadContent. The private helpers call findViewById on it and
     * so assume it has already been inflated.
     */
    private View layer;

    public LoginLayerHandler(Activity activity, ICallback screen) {
        this.activity = activity;
        this.screen = screen;
    }

    /**
     * ("view", "loginlayer") zeigt den Layer.
     *
     * @return true, wenn der Inhalt angezeigt wird
     */
    public boolean loadContent(String type, String value) {
        // Any other pair is logged and reported as not handled, and the layer is left untouched.
        if (!"view".equals(type) || !"loginlayer".equals(value)) {
            getLogger().error("Unbekannter Inhalt für den Login-Layer: " + type + " -> " + value);
            return false;
        }
        // Inflated and attached only once, so later calls reuse the same view and its click
        // listeners are not registered twice. The close button reuses toggleLogin, which only
        // hides the layer.
        if (layer == null) {
            layer = activity.getLayoutInflater().inflate(R.layout.login_layer, null);
            activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layer.findViewById(R.id.login_layer_login).setOnClickListener(v -> login());
            layer.findViewById(R.id.login_layer_logout).setOnClickListener(v -> logout());
            layer.findViewById(R.id.login_layer_close).setOnClickListener(v -> toggleLogin());
        }
        // The state is refreshed on every show, because the login may have changed while the layer
        // was hidden.
        showState();
        uiHelper.showView(layer);
        return true;
    }

    /**
     * Schließt den Layer, falls er offen ist.
     *
     * @return true, wenn er offen war
     */
    public boolean toggleLogin() {
        if (!isShown()) {
            return false;
        }
        // The layer is hidden, not removed, so a later loadContent shows the same view again.
        layer.setVisibility(View.GONE);
        return true;
    }

    public boolean isShown() {
        return layer != null && layer.getVisibility() == View.VISIBLE;
    }

    /**
     * Ein geänderter Cookie oder eine neu geladene Seite: der offene Layer zeigt den aktuellen Zustand,
     * sobald dieser von dem angezeigten abweicht.
     */
    public void onLoginLayerEvent(IEventDistributor.Event event) {
        if (event == IEventDistributor.Event.InspectCookieState) {
            activity.runOnUiThread(() -> {
                // Redraws only when the global login flag differs from what the layer shows, read
                // from the logout button's visibility. This avoids a new user-data fetch on every
                // event.
                if (isShown() && GlobalState.getInstance().isLogged() != shownAsLoggedIn()) {
                    showState();
                }
            });
        }
    }

    private boolean shownAsLoggedIn() {
        return layer.findViewById(R.id.login_layer_logout).getVisibility() == View.VISIBLE;
    }

    private void showState() {
        boolean logged = GlobalState.getInstance().isLogged();
        layer.findViewById(R.id.login_layer_form).setVisibility(logged ? View.GONE : View.VISIBLE);
        layer.findViewById(R.id.login_layer_logout).setVisibility(logged ? View.VISIBLE : View.GONE);
        setMessage(activity.getString(logged ? R.string.login_layer_logged_in : R.string.login_layer_logged_out));
        // The fetch result arrives in fetched, which replaces the generic logged-in message with
        // the user name.
        if (logged) {
            new SessionWebService(this).fetch();
        }
    }

    private void login() {
        // The user name is trimmed but the password is not. If either one is empty, a hint is
        // shown and no request is sent.
        String user = ((EditText) layer.findViewById(R.id.login_layer_user)).getText().toString().trim();
        String password = ((EditText) layer.findViewById(R.id.login_layer_password)).getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            setMessage(activity.getString(R.string.login_layer_missing_input));
            return;
        }
        setMessage(activity.getString(R.string.login_layer_running));
        new SessionWebService(this).login(user, password);
    }

    private void logout() {
        new SessionWebService(this).logout();
    }

    private void setMessage(String message) {
        ((TextView) layer.findViewById(R.id.login_layer_message)).setText(message);
    }

    @Override
    public void loggedIn() {
        // Clears the typed password and hides the layer before the new state is reported to the
        // screen.
        activity.runOnUiThread(() -> {
            ((EditText) layer.findViewById(R.id.login_layer_password)).setText("");
            toggleLogin();
            reportState();
        });
    }

    @Override
    public void loggedOut() {
        activity.runOnUiThread(() -> {
            // After a logout the layer stays open and switches to the login form.
            showState();
            reportState();
        });
    }

    @Override
    public void fetched(Map userdata) {
        // When the "data"/"user" lookup yields null, the generic logged-in message set by
        // showState stays.
        String user = UtilsMap.getString("data", "user", userdata);
        if (user != null) {
            activity.runOnUiThread(() -> setMessage(activity.getString(R.string.login_layer_logged_in_as, user)));
        }
    }

    @Override
    public void loginError(String userMessage) {
        activity.runOnUiThread(() -> setMessage(userMessage));
    }

    /**
     * Ein Screen mit Ereignissen prüft den Cookie selbst (CookieStateInspector meldet nur Änderungen),
     * alle anderen erhalten den Login-Zustand.
     */
    private void reportState() {
        if (screen instanceof IEventDistributor) {
            ((IEventDistributor) screen).triggerEvent(IEventDistributor.Event.InspectCookieState);
        } else {
            screen.notify(GlobalState.getInstance().isLogged());
        }
    }
}
