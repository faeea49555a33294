package de.pelsavia.framework.utility;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.push.utils.NotificationIdFactory;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Eine Klasse über welche mit Systemkomponenten auf Android Plattformen kommuniziert werden kann.
 */
public class SystemInterface {

    /** Liste der Notifications, deren Keys von den IDs bestimmt werden. */
    private static Map<Integer, Integer> notifys = new HashMap<Integer, Integer>();

    /**
     * Liefert einen NotificationBuilder zurück, um eine benachrichtigung zu erstellen.
     * 
     * @param ctx Der {@link Context}
     * @return Der NotificationBuilder
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context ctx) {
        // Uses the builder constructor without a channel id, so on Android O and later the caller
        // must set a channel before posting.
        return new NotificationCompat.Builder(ctx);
    }

    /**
     * Liefert einen NotificationManager zurück zum Senden von Benachrichtigungen.
     * 
     * @param ctx Der {@link Context}
     * @return Der NotificationManger
     */
    public static NotificationManager getNotificationManager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Versendet eine Notification über das Betriebssystem an den Benutzer.
     * 
     * @param ctx Der {@link Context}
     * @param intent Der {@link Intent}, welcher bei anklicken der Notification ausgeführt wird
     * @param title Der Titel der Benachrichtigung
     * @param message Der Inhalt der Benachrichtigung
     * @param isAlarm Bestimmt, ob die Benachrichtigung wie ein Alarm behandelt werden soll
     * @param channelId Die Id des Channels, der hinter Oreo verwendet werden muss!
     */
    public static void generateNotification(Context ctx, PendingIntent intent, String title, String message,
                                            boolean isAlarm, String channelId) {
        // The message serves as both the body and the ticker text.
        generateNotification(ctx, intent, title, message, message, isAlarm, channelId);
    }

    /**
     * Versendet eine Notification über das Betriebssystem an den Benutzer.
     *
     * @param ctx Der {@link Context}
     * @param intent Der {@link Intent}, welcher bei anklicken der Notification ausgeführt wird
     * @param title Der Titel der Benachrichtigung
     * @param text Der Inhalt der Benachrichtigung
     * @param ticker Der Ticker-Text der Benachrichtigung
     * @param isAlarm Bestimmt, ob die Benachrichtigung wie ein Alarm behandelt werden soll
     * @param channelId Die Id des Channels, der hinter Oreo verwendet werden muss!
     */
    private static void generateNotification(Context ctx, PendingIntent intent, String title, String text,
                                             String ticker, boolean isAlarm, String channelId) {
        // Every argument except the channel id must be non-null. Otherwise nothing is posted and
        // the call is only logged.
        if ((ctx != null) && (intent != null) && (title != null) && (text != null) && (ticker != null)) {
            // The small icon set here is the fallback. configureNotificationForMaterialDesign
            // replaces it on Lollipop and later.
            Notification.Builder builder = new Notification.Builder(ctx)
                    .setContentTitle(title)
                    .setTicker(ticker)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(intent)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_notify);

            // Ab Oreo ist ein Channel erforderlich
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only devices on Oreo or later get the channel id; older builders have no channel
                // concept.
                builder.setChannelId(channelId);
            }
            // This must run before build(), because the icons are set on the builder, not on the
            // finished Notification.
            configureNotificationForMaterialDesign(ctx, builder);

            Notification notify = builder.build();

            // Sound is applied to the built Notification's public fields, so it has to come after
            // build().
            setSound(ctx, notify, isAlarm);

            NotificationManager manager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Each call gets an id from NotificationIdFactory. The id is not returned; it is kept
            // in notifys, so deleteAllNotifications can cancel it.
            int nId = NotificationIdFactory.getNotificationId();
            notifys.put(nId, nId);
            manager.notify(nId, notify);
        } else {
            // Reports a failure with all inputs instead of throwing.
            getLogger().panic(
                    "Fehler beim Erstellen einer Notification: context -> " + ctx + ", pendingIntent -> " + intent
                            + ", Strings -> " + title + ", " + text + ", " + ticker);
        }
    }

    /**
     * Konfiguriert die Notification für Geräte, welche Android 5.x+ verwenden. Für alle anderen Geräte wirkt
     * dieser Schritt nicht.
     * 
     * @param ctx Der {@link Context}
     * @param nBuilder Der Builder der Notification
     */
    private static void configureNotificationForMaterialDesign(Context ctx, Notification.Builder nBuilder) {
        // On devices below Lollipop this leaves the builder untouched. Null arguments are only
        // logged.
        if ((ctx != null) && (nBuilder != null)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nBuilder.setSmallIcon(R.drawable.ic_stat_notify_material);
                // The large icon is decoded from the same resource used as the pre-Lollipop small
                // icon.
                nBuilder.setLargeIcon(new BitmapUtils().getBitmapFromResource(ctx.getResources(),
                        R.drawable.ic_stat_notify));
            }
        } else {
            getLogger().error(
                    "Konnte die Notification nicht an Material Design anpassen: context -> " + ctx + ", nBuilder -> "
                            + nBuilder);
        }
    }

    /**
     * Stellt den Sound der Benachrichtigung ein.
     * 
     * @param ctx Der {@link Context}
     * @param notify Die Notification
     * @param isAlarm Bestimmt, ob die Benachrichtigung wie ein Alarm behandelt werden soll
     */
    private static void setSound(Context ctx, Notification notify, boolean isAlarm) {
        if (isAlarm) {
            // Alarm notifications add the system default sound to any defaults already set, using
            // OR.
            notify.defaults |= Notification.DEFAULT_SOUND;
        } else {
            notify.sound = Uri.parse("null");
        }
    }

    /**
     * Löscht eine abgesendete Notification anhand ihrer NotificationId.
     * 
     * @param ctx Der {@link Context}
     * @param nId Die NotificationId der abgesendeten Notification
     */
    public static void cancelNotification(Context ctx, int nId) {
        // Without a context the call does nothing, not even the map lookup.
        if (ctx != null) {
            NotificationManager notificationManger =
                    (NotificationManager) ctx
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.cancel(nId);
            // The map entry is looked up by the notification id. Its value is then used as the key
            // to remove.
            if (!notifys.isEmpty()) {
                Integer idRemove = notifys.get(nId);
                if (idRemove != null) {
                    notifys.remove(idRemove);
                }
            }
        }
    }

    /**
     * Liefert einen Intent. Diesen können BroadcastReceiver, Activities oder Services verwenden können.
     * 
     * @param activity Der Activity Kontext.
     * @param cls Die Klasse der Activity/ des Services
     * @param flags Die Flags, welche den Intent beten (siehe: http://developer.android.com/reference/android/
     *            content/Intent.html)
     * @return Der Intent oder null, falls ein Fehler aufgetreten ist.
     */
    public static Intent getIntent(Activity activity, Class cls, List<Integer> flags) {
        // The class argument is not checked; only the activity and the flag list must be non-null.
        // An empty flag list gives an intent with no extra flags.
        if ((activity != null) && (flags != null)) {
            Intent intent = new Intent(activity, cls);

            if (!flags.isEmpty()) {
                for (Integer flagEntry : flags) {
                    intent.addFlags(flagEntry);
                }
            }
            return intent;
        } else {
            getLogger().error("Fehler - Intent-Intialisierung: activity -> " + activity + ", flags -> " + flags);
            return null;
        }
    }

    /** <p>Liefert einen PendingIntent, um die passende Activity bei einem auftretenden Button-Klick zu öffnen.</p> */
    public static PendingIntent getPendingIntentToResumeToActivity(Activity activity, Class cls) {
        // CLEAR_TOP combined with SINGLE_TOP brings an existing instance of the activity to the
        // front instead of stacking a new one.
        List<Integer> flags = new ArrayList<Integer>();
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flags.add(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT makes any earlier matching PendingIntent stop working once this one
        // is created.
        return getPendingIntent(activity, cls, flags, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Liefert einen PendingIntent. Diesen kann wiederum der NotificationManager verwenden, um eine
     * Benachrichtigung an den Benutzer zu senden.
     * 
     * @param activity Der Activity Kontext
     * @param cls Die Klasse der Activity
     * @param flags Die Flags, welche den Intent betreffen (siehe auch:
     *            http://developer.android.com/reference/android/content/Intent.html)
     * @param pendingFlags die Flags, welche den PendingIntent betreffen (siehe auch:
     *            http://developer.android.com/reference/android/app/PendingIntent.html)
     * @return Der PendingIntent oder null, falls ein Fehler aufgetreten ist.
     */
    public static PendingIntent getPendingIntent(Activity activity, Class cls, List<Integer> flags, int pendingFlags) {
        Intent intent = getIntent(activity, cls, flags);
        if (intent == null) {
            getLogger().error("Fehler - PendingIntent-Intialisierung: intent == null");
            return null;
        } else {
            // The request code is always 0. Two calls for the same activity and intent therefore
            // address the same PendingIntent slot, and pendingFlags decides whether it is replaced
            // or updated.
            return PendingIntent.getActivity(activity, 0, intent, pendingFlags | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /** <p>Löscht alle abgeschickten Benachrichtigungen.</p> */
    public static void deleteAllNotifications(Context ctx) {
        // cancelNotification removes entries from notifys. Iterating over a copy avoids modifying
        // the map while looping over it.
        if (!notifys.isEmpty()) {
            Map<Integer, Integer> temp = new HashMap<Integer, Integer>();
            for (Map.Entry<Integer, Integer> entry : notifys.entrySet()) {
                temp.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, Integer> entry : temp.entrySet()) {
                cancelNotification(ctx, entry.getKey());
            }
        }
    }

    /**
     * Zeigt einen Toast im Android UI an.
     * 
     * @param context Der {@link Context}, ohne welchen Toast nicht zur Laufzeit verfügbar ist (z. B. aus einer
     *            {@link BroadcastReceiver})
     * 
     * @param message Die Nachricht
     * @param length Es wird nur
     *            <li>{@link Toast#LENGTH_LONG} (1) oder
     *            </li>
     *            <li>{@link Toast#LENGTH_SHORT} (0)
     *            </li> 
     *            akzeptiert!
     */
    public static void showToast(final Context context, final String message, final int length) {
        // Null input is logged as a panic and no toast is shown.
        if ((context != null) && (message != null)) {
            // Other duration values are refused here rather than passed on to Toast.
            if ((length == Toast.LENGTH_LONG) || (length == Toast.LENGTH_SHORT)) {
                // Posting to the main looper lets this be called from any thread, for example a
                // background task or a receiver.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, message, length).show();
                    }
                });

            } else {
                Logger.getLogger(SystemInterface.class).error(
                        "Konnte den Toast nicht anzeigen, da die length -> " + length
                        + " nicht Toast.LENGTH_LONG ->" + " 1 oder Toast.LENGTH_SHORT -> 0  " + " entspricht.");
            }
        } else {
            Logger.getLogger(SystemInterface.class).panic(
                    "showToast: context -> " + context + ", message -> " + message);
        }

    }

    /**
     * Returns null if the context is null or inflation throws InflateException. With a non-null
     * root the inflated view is attached to it, and the root is returned.
     */
    public static View inflateLayout(Context context, int layoutId, ViewGroup root) {
        View inflatedLayout = null;
        if (context == null) return inflatedLayout;
        try {
            inflatedLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    layoutId, root);
        } catch (InflateException e) {
            getLogger().panic(e);
        }
        return inflatedLayout;
    }

    /**
     * @return Der allgemeine Logger dieser Klasse und der Klassen, welche von ihr erben.
     */
    private static Logger getLogger() {
        return Logger.getLogger(SystemInterface.class);
    }
}
