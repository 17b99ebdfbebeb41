/*
 * Registers the two notification channels the app posts to on Android 8 and later, trip and
 * default. Both get the same settings: high importance, blue light, public lock-screen visibility
 * and a badge. Each helper returns its channel id string resource for use with
 * NotificationCompat.Builder.
 */
package net.solsavan.customer.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import net.solsavan.customer.R;

public class TENotificationChannelBuilder {

    /**
     * NotificationChannel exists only from API 26; the callers in TENotificationManager check
     * SDK_INT before calling.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static String createTripNotificationChannel(Context context) {

        String CHANNEL_ID = context.getString(R.string.trip_notification_channel_id);
        String CHANNEL_NAME =  context.getString(R.string.Trip_notification_title);

        // IMPORTANCE_HIGH lets notifications on this channel appear as heads-up pop-ups.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setShowBadge(true);

        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Registering an id that already exists is allowed, which is why callers can run this
        // before every post. Android keeps the importance the channel first received.
        notificationManager.createNotificationChannel(notificationChannel);

        return CHANNEL_ID;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static String createDefaultNotificationChannel(Context context) {

        String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
        String CHANNEL_NAME =  context.getString(R.string.Other_notification_title);

        // Differs from the trip channel only in its id and name resources.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setShowBadge(true);

        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);

        return CHANNEL_ID;
    }
}
