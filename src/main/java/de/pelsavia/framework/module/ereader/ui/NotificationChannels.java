/*
 * Registers Android notification channels and maps a message type string to the channel ID it
 * should post to. The string overload picks the name, description and ID for the type. It
 * registers that channel and returns the ID so a notification can be built for it. Registration
 * only happens on Android 8.0 and later, but the ID is returned on every version.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.pelsavia.webapp.mdv.aaz.R;

public class NotificationChannels
{
    /**
     * Channel ID constants that also serve as the type strings accepted by the mapping method,
     * compared without regard to case.
     */
    public final static String BREAKING_NEWS = "breakingNews";
    public final static String EPAPER_DOWNLOAD = "epaperDownload";
    public final static String CUSTOMER_TOPIC = "customertopic";
    public final static String MANUAL_DOWNLOAD = "manualDownload";
    public final static String LIVE_TICKER = "liveTicker";
    public final static String EPAPER_UPDATE = "epaperUpdate";

    public static void createNotificationChannel(Context context, int channelName, int channelDescription, String channelID)
    {
        // Notification Channels for Android Oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Manual downloads get low importance, so they appear without sound; all other
            // channels use the default importance.
            if (MANUAL_DOWNLOAD.equals(channelID))
            {
                importance = NotificationManager.IMPORTANCE_LOW;
            }

            NotificationChannel channel = new NotificationChannel(channelID, context.getString(channelName), importance);
            channel.setDescription(context.getString(channelDescription));
            // Android treats creating an existing ID again as an update of name and description,
            // so this can run before each notification.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    // Create a Notification Channel with the right name and description depending on the type.
    public static String createNotificationChannel(Context context, String type)
    {
        // Defaults are for the epaper download channel; the final else branch replaces them with
        // breaking news.
        int channelName = R.string.channel_name_autodownload;
        int channelDescription = R.string.channel_description_autodownload;
        String channelID = EPAPER_DOWNLOAD;
        if (CUSTOMER_TOPIC.equalsIgnoreCase(type))
        {
            channelName = R.string.channel_name_customer_topic;
            channelDescription = R.string.channel_description_customer_topic;
            channelID = CUSTOMER_TOPIC;
        }
        else if (LIVE_TICKER.equalsIgnoreCase(type))
        {
            channelName = R.string.channel_name_live_ticker;
            channelDescription = R.string.channel_description_live_ticker;
            channelID = LIVE_TICKER;
        }
        else if (EPAPER_DOWNLOAD.equalsIgnoreCase(type) || EPAPER_UPDATE.equalsIgnoreCase(type))
        {
            channelID = EPAPER_DOWNLOAD;
        }
        else if (MANUAL_DOWNLOAD.equalsIgnoreCase(type))
        {
            channelName = R.string.channel_name_manual_download;
            channelDescription = R.string.channel_description_manual_download;
            channelID = MANUAL_DOWNLOAD;
        }
        else
        {
            // Any unknown type, including null, goes to breaking news.
            channelName = R.string.channel_name_breaking_news;
            channelDescription = R.string.channel_description_breaking_news;
            channelID = BREAKING_NEWS;
        }

        createNotificationChannel(context, channelName, channelDescription, channelID);

        return channelID;
    }
}
