package net.solsavan.customer.notifications;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solsavan.loginlibrary.FCMRegistration;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.SolsaVanApp;

import java.util.Locale;

/**
 * Receives the app's push messages and hands each one to TENotificationManager; a new token is
 * registered for the signed-in user.
 */
public class TEMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        TENotificationManager.getNotificationManager().processNotification(getApplicationContext(),
                new TENotification(remoteMessage.getData()));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        UserSessionManager session = new UserSessionManager(getApplicationContext(), null, 0);
        new FCMRegistration(getApplicationContext(), session).init(token, Locale.getDefault().toString(),
                SolsaVanApp.getAppVersion(this), null, null);
    }
}
