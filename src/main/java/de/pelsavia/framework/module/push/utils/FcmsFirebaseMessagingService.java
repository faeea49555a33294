/*
 * Receives Firebase Cloud Messaging events: new tokens go to FirebaseHelper.storeToken, and each
 * data message is routed by its payload. The channel id returned for the message type decides the
 * path. An ePaper download channel queues work on DownloadService, and any other message with a
 * type becomes a system notification that opens the configured breaking-news target. Empty
 * payloads and registration-id messages are only logged.
 */
package de.pelsavia.framework.module.push.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.ui.NotificationChannels;
import de.pelsavia.framework.module.push.autodownload.DownloadService;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

public class FcmsFirebaseMessagingService extends FirebaseMessagingService {

    private static final String SOUND = "sound";
    private static final String TYPE = "type";

    private static final String SHORT_URL = "shortUrl";
    private static final String PUSH_ID = "pushId";
    private static final String EPAPER_ID = "epaperId";
    private static final String NOTICE = "notice";
    private static final String REGISTRATION_ID = "registration_id";
    /**
     * This is a property key, not a value; its configured value is passed to the intent builder as
     * the target.
     */
    private static final String TARGET_ACTIVITY = "pushServices.openBreakingNewsIn";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Wird hier verwendet, um den Firebase-Token zu speichern
        FirebaseHelper.storeToken(getApplicationContext(), token);
        Logger.getLogger(this).debug("onNewToken");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        getLogger().debug( "onReceive called" );

        if ( remoteMessage == null ) {
            getLogger().panic("Fehler beim Eintreffen einer Notification");
            return;
        }

        Map<String, String> data = remoteMessage.getData();
        Context context = getApplicationContext();

        if ( data != null ) {
            String type = data.get(TYPE);
            // The channel is created before any branch, so this also runs for empty payloads,
            // where type is null.
            String notificationChannelId = NotificationChannels.createNotificationChannel(context, type);

            if ( data.isEmpty() ) {
                getLogger().panic("Bundle-Daten sind korrupt: result -> " + data);
            } else if ( data.containsKey( REGISTRATION_ID )) {
                getLogger().debug( "Es wurde nur die Reg-Id mitgeschickt - das passiert nur beim ersten Aufruf." );
            } else if ( "epaperDownload".equalsIgnoreCase( notificationChannelId ) ) {
                String ePaperIdStr = data.get(EPAPER_ID);
                if ( ePaperIdStr == null || ePaperIdStr.isEmpty() ){
                    getLogger().panic("Es konnte der Automatische Download nicht gestartet werden: ePaperId -> " +  ePaperIdStr + " result: " + data);
                } else {
                    Intent intent = new Intent( context, DownloadService.class );
                    intent.putExtra( EPAPER_ID, data.get(EPAPER_ID) );
                    intent.putExtra( PUSH_ID, data.get(PUSH_ID) );
                    intent.putExtra( TYPE, data.get(TYPE) );
                    intent.putExtra( SOUND, getSound( data.get(SOUND) ) );

                    DownloadService.enqueueWork( context, intent );
                }
            } else if ( !TextUtils.isEmpty( type )) {

                // Reached only for a non-empty type, with shortUrl turned into a full URL by
                // buildBaseUrl; an untyped message off the download channel shows nothing.
                Intent notificationIntent = new PushBreakingNewsIntentBuilder()
                        .addPushId( data.get(PUSH_ID))
                        .addShortUrl( BaseClass.getInstance().buildBaseUrl( data.get(SHORT_URL) ))
                        .addType( type )
                        .build( context, FcmsProperties.getInstance().getString( TARGET_ACTIVITY ) );

                // With request code 0 and FLAG_CANCEL_CURRENT, a matching earlier pending intent
                // is cancelled and replaced, so its extras do not linger; FLAG_IMMUTABLE stops
                // others from changing it.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(  context, 0,
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );

                String title = context.getResources().getString(R.string.label_name_push);
                SystemInterface.generateNotification(context, resultPendingIntent, title,
                        data.get(NOTICE), getSound( data.get(SOUND) ), notificationChannelId );
            }

        } else {
            getLogger().error( "Kann Pushmeldung nicht weiterverarbeiten, da der Payload nicht vorhanden war." );
        }
    }

    /**
     * Sound is on by default: null gives true, "true" in any case gives true, and any other text
     * such as "1" or "yes" gives false.
     */
    private boolean getSound(String soundFlagStr) {
        return soundFlagStr == null || Boolean.parseBoolean(soundFlagStr);

    }

    private Logger getLogger() {
        return Logger.getLogger( this );
    }

}
