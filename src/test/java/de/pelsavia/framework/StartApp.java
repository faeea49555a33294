package de.pelsavia.framework;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.pelsavia.webapp.mdv.aaz.R;

/**
 * The start command (not part of the test run): runs the app on the Robolectric phone from its
 * launcher against the stand-in server, follows each screen the app opens, prints it with the URL
 * its web view loads and saves a picture of it under target/screens/. On the main browser it also
 * opens the side menu, the overflow menu and the login layer and logs in, one picture each.
 *
 *     mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends Phone {

    private int shot = 0;

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in fCMS server: https://" + server().baseDomain());
        launch(null);
        for (Activity screen : screens()) {
            show(screen, screen.getClass().getSimpleName());
        }
        Activity main = screens().get(screens().size() - 1);
        if (main.findViewById(R.id.toolbar_menu_inactive) != null) {
            tap(main, R.id.toolbar_menu_inactive, "side menu");
            tap(main, R.id.toolbar_menu_active, "side menu closed");
            tap(main, R.id.toolbar_more, "overflow menu");
            tap(main, R.id.toolbar_more, "overflow closed");
            tap(main, R.id.toolbar_login, "login layer");
            ((TextView) main.findViewById(R.id.login_layer_user)).setText("leser");
            ((TextView) main.findViewById(R.id.login_layer_password)).setText("zeitung");
            tap(main, R.id.login_layer_login, "logged in");
        }
    }

    private void tap(Activity activity, int id, String what) throws Exception {
        activity.findViewById(id).performClick();
        waitFor(() -> false, 1_500);
        show(activity, what);
    }

    private void show(Activity screen, String what) throws Exception {
        WebView webView = webView(screen);
        String url = webView == null ? "-" : webView.getUrl();
        File png = new File("target/screens", String.format("%02d-%s.png", ++shot, what.replace(' ', '-')));
        screenshot(screen, png);
        System.out.println("Screen: " + screen.getClass().getName() + " (" + what + ")  web view: " + url + "  picture: " + png);
    }
}
