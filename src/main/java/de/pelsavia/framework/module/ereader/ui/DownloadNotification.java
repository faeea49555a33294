/*
 * Shows a download progress notification through a NotificationCompat.Builder and a
 * NotificationManager. The setters change the builder or the stored id and progress values and
 * return this for chaining; nothing appears until adjust posts the built notification under the
 * current id. Calling adjust again with the same id and a new progress updates the shown
 * notification in place.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

public class DownloadNotification {

    /**
     * Defaults to 0, so instances that never call setId post under the same id and replace each
     * other's notification.
     */
    private int id;
    private NotificationCompat.Builder builder;
    private  NotificationManager notificationManager;
    /**
     * maxProgress and progress are only stored here and reach the builder in adjust.
     */
    private  int maxProgress = 100;
    private  int progress = 0;

    public DownloadNotification(Context context) {

        builder                 = SystemInterface.getNotificationBuilder(context);
        notificationManager     = SystemInterface.getNotificationManager(context);
        id                      = 0;
    }

    public DownloadNotification setContentTitle(String contentTitle) {

        // A null title is ignored and the builder keeps any title set before.
        if (contentTitle != null) {
            builder.setContentTitle(contentTitle);
        }
        return this;
    }

    public DownloadNotification setContentText(String contentText) {

        if (contentText != null) {
            builder.setContentText(contentText);
        }

        return this;
    }

    public DownloadNotification setSmallIcon(int iconId) {

        builder.setSmallIcon(iconId);

        return this;
    }

    public DownloadNotification setTicker(String ticker) {


        // A null ticker leaves the builder unchanged.
        if (ticker == null) {
            return this;
        }

        builder.setTicker(ticker);

        return this;
    }

    public DownloadNotification setPendingIntent(PendingIntent contentIntent) {

        builder.setContentIntent(contentIntent);

        return this;

    }


    public DownloadNotification setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;

        return this;
    }


    public DownloadNotification setProgress(int progress) {
        this.progress = progress;

        return this;
    }

    public DownloadNotification setId(int id) {

        this.id = id;

        return this;
    }

    public void adjust(Context context) {

        // Determinate bar, e.g. progress 30 with maxProgress 100 shows a bar filled to 30 percent.
        builder.setProgress(maxProgress, progress, false);

        // From Android O on, a notification needs a channel, so the manual download channel is
        // created and assigned before the builder is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannels.createNotificationChannel(context,
                    R.string.channel_name_manual_download,
                    R.string.channel_description_manual_download,
                    NotificationChannels.MANUAL_DOWNLOAD);

            builder.setChannelId(NotificationChannels.MANUAL_DOWNLOAD);
        }

        notificationManager.notify(id, builder.build());
    }
}
