/*
 * Builds the notification a foreground service shows, whose tap opens the given activity class
 * through a PendingIntent. On Android O and later it first registers the general channel that the
 * notification is posted on. The caller gets back a ready Notification and only has to post it, or
 * start the service with it, using the id defined here.
 */
package com.syrabex.gorillatracks.services.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syrabex.gorillatracks.services.R;

public class NotificationUtil {

    /**
     * A single fixed id, so posting again with it replaces the earlier notification instead of
     * adding a second one.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 112;

    public static final String GENERAL_CHANNEL_ID = "GorillaFleetIntelligence.General";

    public static Notification getNotificationForForegroundService(Context context, Class<?> cls) {

        Intent notificationIntent = new Intent(context, cls);

        // FLAG_IMMUTABLE exists only from API 23. Update-current reuses any earlier PendingIntent
        // that has the same request code 0 and an equal intent, so earlier notifications keep theirs.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                pendingIntentFlags);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, and there a notification posted to a channel that was
        // never created is not shown. Creating a channel that already exists with this id does not
        // reset the importance the user chose, so running this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(GENERAL_CHANNEL_ID,
                    "Gorilla Fleet Intelligence General", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Channel for general notification.");
            notificationManager.createNotificationChannel(channel);
        }

        // Below API 26 the builder ignores the channel id passed here.
        return new NotificationCompat.Builder(context, GENERAL_CHANNEL_ID)
                .setContentTitle("Gorilla Safety")
                .setContentText("Gorilla Safety is running in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false).build();
    }
}
