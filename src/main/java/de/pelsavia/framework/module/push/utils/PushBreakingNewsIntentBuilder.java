package de.pelsavia.framework.module.push.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Baut den Intent einer Push-Benachrichtigung: der Screen (Klassenname aus
 * "pushServices.openBreakingNewsIn", sonst der Start der App) bekommt pushId, die absolute Url
 * (shortUrl) und den Typ; der Main-Browser lädt die Url und meldet das Öffnen.
 */
public class PushBreakingNewsIntentBuilder {

    private static final String START_SCREEN = "de.pelsavia.framework.module.startup.StartUpActivity";

    private String pushId;
    private String shortUrl;
    private String type;

    public PushBreakingNewsIntentBuilder addPushId(String pushId) {
        this.pushId = pushId;
        return this;
    }

    public PushBreakingNewsIntentBuilder addShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
        return this;
    }

    public PushBreakingNewsIntentBuilder addType(String type) {
        this.type = type;
        return this;
    }

    /**
     * @param target Klassenname des Screens; fehlt die Property, kommt "null"
     */
    public Intent build(Context context, String target) {
        String screen = TextUtils.isEmpty(target) || "null".equals(target) ? START_SCREEN : target;
        Intent intent = new Intent().setClassName(context, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Eigene Action je Meldung, damit eine neue Meldung den PendingIntent der älteren nicht ersetzt.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtra("pushId", pushId);
        intent.putExtra("shortUrl", shortUrl);
        intent.putExtra("type", type);
        return intent;
    }
}
