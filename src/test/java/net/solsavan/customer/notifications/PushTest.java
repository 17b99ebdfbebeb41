/*
 * Robolectric tests that feed push payloads through TestEnv.push and check what the app posts to
 * the platform NotificationManager. setUp starts each test from TestEnv.backend, and tearDown ends
 * it with TestEnv.settle. deliver is the shared step: it sends a payload whose data field is a
 * JSON string carrying msgtype and id, then returns the notification manager's shadow so a test
 * can count and read the posted notifications. The trip test follows one notification's content
 * intent through SplashActivity and the home screen to the trip screen that gets started.
 */
package net.solsavan.customer.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.solsavan.customer.Constants;
import net.solsavan.customer.R;
import net.solsavan.customer.SplashActivity;
import net.solsavan.customer.TestEnv;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.trips.TripDetailsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/** A push message reaches the app and its notification opens the trip. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Application context, taken once per test instance, used to reach the notification service
     * and to read the expected channel id string.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestEnv.settle();
    }

    @Before
    public void setUp() {
        TestEnv.backend();
    }

    /**
     * Payload keys and values alternate as plain strings. The title and msg values are the ones
     * the trip test reads back from the notification's extras. The shadow is looked up fresh on
     * each call, so it reflects every notification posted so far in the test, not just this one.
     */
    private ShadowNotificationManager deliver(String type, String id) throws Exception {
        TestEnv.push("customer@fcm.example", "title", "Trip update", "msg", "Your vehicle is on its way",
                "data", new JSONObject().put("msgtype", type).put("id", id).toString());
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Two pushes before a tap: the one notification shows the second trip, and its tap opens that trip. */
    @Test
    public void viewTripMessageOpensThatTrip() throws Exception {
        TestEnv.signIn("9834000001", "Push Customer");
        // The first push names a separate trip booked only for it. The single notification counted
        // below therefore shows that the second push replaces the first rather than adding one
        // beside it.
        deliver(TENotification.NOTIF_TYPE_VIEW_TRIP, TestEnv.bookTrip("9834000001"));
        String tripId = TestEnv.bookTrip("9834000001");

        ShadowNotificationManager nm = deliver(TENotification.NOTIF_TYPE_VIEW_TRIP, tripId);
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(ctx.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals("Trip update", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your vehicle is on its way", n.extras.getString(Notification.EXTRA_TEXT));

        // Fine location is granted before the splash screen is built from the tapped intent, so
        // the screens that follow run with it already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent, so
        // building SplashActivity with it replays a tap without a real click.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Advances the main looper by exactly the splash duration so whatever the splash scheduled
        // for that delay runs. TestEnv.next then picks up the activity it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_DURATION));
        TestActivity home = TestEnv.next(splash, TestActivity.class);
        // Home hands click_action to ClickActionHelper, which starts the trip screen for that _id.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity consumes the started intent, so it is kept in the one-element
        // array for the assertions below. A lambda cannot assign a local variable directly.
        TestEnv.waitFor(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(TripDetailsActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(tripId, opened[0].getStringExtra("_id"));
    }

    @Test
    public void otherMessagesPostNothing() throws Exception {
        // TENotificationManager shows only VIEW_TRIP and RATE_TRIP; other types are ignored.
        assertTrue(deliver("net.solsavan.customer.PROMO", "x1").getAllNotifications().isEmpty());
    }
}
