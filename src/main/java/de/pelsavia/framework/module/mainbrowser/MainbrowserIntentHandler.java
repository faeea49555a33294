package de.pelsavia.framework.module.mainbrowser;

import android.content.Intent;

import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.counting.PushCountingWebService;
import de.pelsavia.framework.module.reminder.RatingReminder;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Liest die Start-Extras des Main-Browsers: "shortUrl" und "pushId" (Push, absolut; das Öffnen
 * wird beim fCMS gezählt), "alternativeUrl" (Download-Benachrichtigung) und "ratingReminder"
 * (StartUpActivity). Gelesene Extras werden entfernt, damit sie nur einmal wirken.
 */
public class MainbrowserIntentHandler extends BasicClass {

    /**
     * @return die Url, mit der der Main-Browser startet; ohne Extra die Home-Url
     */
    public String onStartUp(Intent intent) {
        String url = takeUrl(intent);
        return url != null ? url : BaseClass.getInstance().getHomeUrl();
    }

    /**
     * Was nach dem Start noch im Intent liegt: eine Url, das Öffnen eines Pushs, die
     * Bewertungs-Erinnerung.
     */
    public void onResume(MainBrowserActivity activity) {
        Intent intent = activity.getIntent();
        String url = takeUrl(intent);
        if (url != null) {
            activity.loadUrl(url);
        }
        String pushId = intent.getStringExtra("pushId");
        if (pushId != null) {
            intent.removeExtra("pushId");
            new PushCountingWebService().setOpened(activity, pushId);
        }
        if (intent.getBooleanExtra("ratingReminder", false)) {
            intent.removeExtra("ratingReminder");
            new RatingReminder(activity).show();
        }
    }

    private String takeUrl(Intent intent) {
        if (intent == null) {
            return null;
        }
        String url = intent.getStringExtra("shortUrl");
        if (url == null) {
            url = intent.getStringExtra("alternativeUrl");
        }
        intent.removeExtra("shortUrl");
        intent.removeExtra("alternativeUrl");
        if (url == null || url.startsWith("http")) {
            return url;
        }
        return BaseClass.getInstance().buildBaseUrl(url);
    }
}
