package net.solsavan.customer.notifications;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solsavan.loginlibrary.FCMRegistration;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.SolsaVanApp;

import java.util.Locale;
import java.util.Map;

/**
 * Receives the app's push messages: a vehicle's position goes to the screens as "VehicleStatus";
 * any other message goes to TENotificationManager and, as "server_trip_notif", to the trip screens.
 * A new token is registered for the signed-in user.
 */
public class TEMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // A vehicle's position, sent on its topic (/topics/<vehicle id>), moves its marker on the trip details.
        if (data.containsKey("lat") && data.containsKey("lng")) {
            broadcaster.sendBroadcast(new Intent("VehicleStatus")
                    .putExtra("lat", Double.parseDouble(data.get("lat")))
                    .putExtra("lng", Double.parseDouble(data.get("lng")))
                    .putExtra("vehicleid", String.valueOf(remoteMessage.getFrom()).replace("/topics/", "")));
            return;
        }
        TENotificationManager.getNotificationManager().processNotification(getApplicationContext(),
                new TENotification(data));
        // A trip changed on the server: the screens that show trips hear of it by its title.
        if (data.get(TENotification.NOTIF_FIELD_TITLE) != null)
            broadcaster.sendBroadcast(new Intent("server_trip_notif").putExtra("Msg", data.get(TENotification.NOTIF_FIELD_TITLE)));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        UserSessionManager session = new UserSessionManager(getApplicationContext(), null, 0);
        new FCMRegistration(getApplicationContext(), session).init(token, Locale.getDefault().toString(),
                SolsaVanApp.getAppVersion(this), null, null);
    }
}
