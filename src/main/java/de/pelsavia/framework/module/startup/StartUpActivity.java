package de.pelsavia.framework.module.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.pelsavia.framework.core.app.ApplicationWrapper;
import de.pelsavia.framework.core.config.AppConfigHandler;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadDeactivator;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.module.reminder.ReminderController;
import de.pelsavia.framework.utility.ThreadFactory;

/**
 * Der Launcher: lädt die Config (im Hintergrund, aus dem Netz, wenn sie abgelaufen ist), richtet
 * die App danach ein (auch Firebase für Push und Auto-Download) und öffnet den Main-Browser mit den
 * Extras, mit denen er selbst gestartet wurde (z. B. aus einer Push- oder Download-Benachrichtigung).
 */
public class StartUpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationWrapper application = (ApplicationWrapper) getApplication();
        new ThreadFactory().trigger(() -> {
            new AppConfigHandler().load();
            runOnUiThread(() -> start(application));
        });
    }

    private void start(ApplicationWrapper application) {
        FirebaseHelper.init(this);
        application.initInAppDomains();
        application.setHomeUrl();
        application.startSessionRefresher();
        if (FcmsProperties.getInstance().getBool("bookmark")) {
            application.initBookmarkDb();
        }
        Intent intent = new Intent(this, MainBrowserActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Nur die Fragen "keine Zugriffsberechtigung ... deaktivieren?" tragen Ausgabe und Typ: ihr
        // Antippen schaltet den automatischen Download der Ausgabe bzw. die Aktualisierungen ab.
        if (intent.hasExtra("ePaperId") && intent.hasExtra("type")) {
            if ("epaperDownload".equalsIgnoreCase(intent.getStringExtra("type"))) {
                new AutoDownloadDeactivator().deactivate(getApplicationContext(), intent.getStringExtra("ePaperId"));
            } else if ("epaperUpdate".equalsIgnoreCase(intent.getStringExtra("type"))) {
                new EpaperUpdateState().setUserState(false);
            }
            intent.removeExtra("ePaperId");
        }
        // Der Main-Browser öffnet eine Ausgabe nur mit Seite: ohne Seite ab der ersten.
        if (intent.hasExtra("ePaperId") && !intent.hasExtra("ePaperPage")) {
            intent.putExtra("ePaperPage", "0");
        }
        if (ReminderController.countStartAndCheck()) {
            intent.putExtra("ratingReminder", true);
        }
        startActivity(intent);
        finish();
    }
}
