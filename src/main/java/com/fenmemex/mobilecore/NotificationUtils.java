/*
 * Builds notifications for the offline and download channels and creates the matching channel
 * first. builder registers the channel with its localized name and description, then passes the
 * returned id to a NotificationCompat.Builder, so callers need no separate setup step.
 */
package com.fenmemex.mobilecore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.core.app.NotificationCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationUtils {


    /**
     * Source-only annotation that lets lint limit channel arguments to the two constants below.
     */
    @StringDef(value = {NotificationUtils.CHANNEL_OFFLINE, NotificationUtils.CHANNEL_DOWNLOAD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {

    }

    public static final String CHANNEL_OFFLINE = "channel_offline";
    public static final String CHANNEL_DOWNLOAD = "channel_download";

    @Channel
    private static String createChannel(NotificationManager manager, @Channel String channelId) {
        // Channels exist only from Android O. On older versions the id is returned unchanged and
        // passed straight to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = "";
            String description = "";
            switch (channelId) {
                case CHANNEL_OFFLINE:
                    channelName = RunningApp.getContext().getString(R.string.channel_offline_title);
                    description = RunningApp.getContext().getString(R.string.channel_offline_description);
                    break;
                case CHANNEL_DOWNLOAD:
                    channelName = RunningApp.getContext().getString(R.string.channel_download_title);
                    description = RunningApp.getContext().getString(R.string.channel_download_description);
                    break;
            }
            // Both channels use low importance, and only the offline channel shows a launcher
            // badge. Creating a channel that already exists does not add a second one, so calling
            // this for every notification does not pile up channels.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            channel.setShowBadge(!CHANNEL_DOWNLOAD.equals(channelId));
            manager.createNotificationChannel(channel);
        }
        return channelId;
    }

    @NonNull
    public static NotificationCompat.Builder builder(@NonNull Context context, @Channel String channelId) {
        NotificationManager manager = getManager(context);
        return new NotificationCompat.Builder(context, createChannel(manager, channelId));
    }

    public static NotificationManager getManager(@NonNull Context context ){
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
