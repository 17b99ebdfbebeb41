/*
 * Posts the app's notifications through one lazily created shared instance. processNotification
 * filters a TENotification by message type and hands title, text, type and id to
 * buildNotification, whose tap intent opens SplashActivity with those extras. The two send methods
 * post alarm-sound notifications whose tap opens LoginNewActivity. On API 26 and later each path
 * first registers its channel. Each kind uses a fixed id (1001, 1002, 1003), so a new notification
 * replaces the previous one of its kind.
 */
package net.solsavan.customer.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.R;
import net.solsavan.customer.SplashActivity;
import net.solsavan.customer.login.LoginNewActivity;

public class TENotificationManager {

    public static final String TAG = "TENotificationManager";
    /**
     * Replaced with a new builder on every post; nothing carries over between calls.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Created on the first getNotificationManager call and then reused.
     */
    private static TENotificationManager mNotifMgr = null;

    public static TENotificationManager getNotificationManager() {

        if (mNotifMgr == null)
            mNotifMgr = new TENotificationManager();

        return mNotifMgr;
    }

    /*
     * Shows a notification for rate-trip and view-trip messages; other message types are ignored.
     */
    public void processNotification(@NonNull Context context, @NonNull TENotification tENotif) {

        String title = tENotif.getTitle();
        String desc = tENotif.getDesc();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        UserSessionManager session = new UserSessionManager(context.getApplicationContext(), null, 0);

        // A message with no data JSON has a null type and ends here, before equalsIgnoreCase is
        // reached.
        if (tENotif.getMsgType() == null)
            return;

        // The match ignores case, so "rate_trip" is accepted as well.
        if (tENotif.getMsgType().equalsIgnoreCase(TENotification.NOTIF_TYPE_RATE_TRIP) ||
                tENotif.getMsgType().equalsIgnoreCase(TENotification.NOTIF_TYPE_VIEW_TRIP)) {

            // Stays empty below API 26, where channels do not exist and the builder does not use
            // the id.
            String channelId = "";

            if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O) {

                channelId = TENotificationChannelBuilder.createDefaultNotificationChannel(context);
            }


            // The sound argument is null, so buildNotification skips setSound for these messages.
            buildNotification(context, tENotif.getTitle(),
                    tENotif.getDesc(), channelId, null , tENotif.getMsgType(), tENotif.getId());
        }
    }

    private void buildNotification(Context context, String title,
                                   String desc, String channelId, Uri soundUri, String clickAction, String id) {

        // The extras carry the message type and id to SplashActivity when the user taps the
        // notification.
        Intent activityIntent = new Intent(context, SplashActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        /*
         * Pass the notification type onto the activity which we wish to call.
         */
        if (clickAction != null)
            activityIntent.putExtra("click_action", clickAction);

        if (id != null)
            activityIntent.putExtra("_id", id);

        // FLAG_ONE_SHOT lets the intent fire only once; FLAG_UPDATE_CURRENT gives it this message's
        // extras, as every message shares request code 0.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(desc);
        mBuilder.setContentIntent(pendingActivityIntent);

        if (soundUri != null)
            mBuilder.setSound(soundUri);

        mBuilder.setCategory(Notification.CATEGORY_ALARM);
        // The first value is the delay before vibration starts, then on and off times alternate in
        // milliseconds: wait 1 s, vibrate 1 s, pause 2 s, vibrate 2 s, pause 2 s, vibrate 2 s.
        mBuilder.setVibrate(new long[]{1000, 1000, 2000, 2000, 2000, 2000});
        // Tapping the notification also removes it.
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_stat_te_notif);

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 1001, so each new trip message replaces the one before instead of stacking.
        mNotificationManager.notify(1001, mBuilder.build());
    }

    /**
     * Text-only alarm notification on the trip channel; tapping it opens LoginNewActivity.
     */
    public void sendTripNotificationWithSound(Context applicationContext, String desc) {

        String channelId = "";

        if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O) {

            channelId = TENotificationChannelBuilder.createTripNotificationChannel(applicationContext);
        }

        Intent activityIntent = new Intent(applicationContext, LoginNewActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The intent carries no extras, so FLAG_ONE_SHOT alone is used here.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(applicationContext, 0, activityIntent,
                PendingIntent.FLAG_ONE_SHOT);

        mBuilder = new NotificationCompat.Builder(applicationContext, channelId);
        mBuilder.setContentText(desc);

        NotificationManager mNotificationManager = (NotificationManager)
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        mBuilder.setVibrate(new long[]{1000, 1000, 2000, 2000, 2000, 2000});
        // The builder's sound and vibration apply below API 26; from API 26 the channel's settings
        // decide.
        mBuilder.setSound(soundUri);
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(pendingActivityIntent);

        mBuilder.setSmallIcon(R.drawable.ic_stat_te_notif);
        // Id 1002 keeps this separate from message and general notifications.
        mNotificationManager.notify(1002, mBuilder.build());


    }

    /**
     * Same as the trip variant, but with a title and the default channel.
     */
    public void sendNotificationWithSound(Context applicationContext, String title, String msg) {

        String channelId = "";

        if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O) {

            channelId = TENotificationChannelBuilder.createDefaultNotificationChannel(applicationContext);
        }

        Intent activityIntent = new Intent(applicationContext, LoginNewActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingActivityIntent = PendingIntent.getActivity(applicationContext, 0, activityIntent,
                PendingIntent.FLAG_ONE_SHOT);

        mBuilder = new NotificationCompat.Builder(applicationContext, channelId);
        mBuilder.setContentText(msg);
        mBuilder.setContentTitle(title);

        NotificationManager mNotificationManager = (NotificationManager)
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        mBuilder.setVibrate(new long[]{1000, 1000, 2000, 2000, 2000, 2000});
        mBuilder.setSound(soundUri);
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(pendingActivityIntent);

        mBuilder.setSmallIcon(R.drawable.ic_stat_te_notif);
        // Id 1003, so a newer general notification replaces the older one.
        mNotificationManager.notify(1003, mBuilder.build());
    }
}
