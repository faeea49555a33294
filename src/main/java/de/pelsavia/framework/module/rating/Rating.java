/*
 * Opens the app's own store listing so the user can rate it, using the package name as the id. It
 * tries the market: link first and falls back to the web page only when no installed app can
 * handle that link.
 */
package de.pelsavia.framework.module.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Öffnet die Seite der App im Play Store zum Bewerten.
 */
public class Rating {

    public static void openGooglePlayToRate(Context context) {
        String id = context.getPackageName();
        try {
            context.startActivity(view(context, "market://details?id=" + id));
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(context, "https://play.google.com/store/apps/details?id=" + id));
        }
    }

    private static Intent view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the intent start even when the given context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
