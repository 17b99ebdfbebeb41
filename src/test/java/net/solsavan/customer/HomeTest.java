/*
 * Runs home-screen flows from the launcher activity against the shared backend: the drawer header
 * and push-id registration, logout, opening a completed trip that still needs a rating, support
 * dialling, refer-and-earn sharing, and the update prompt. launchHome builds the splash, advances
 * past its delay and follows it to home. pick lays out the drawer list and taps a row; the tests
 * use position 5 for support, 6 for refer and 7 for logout. opened scans started intents for one
 * class and discards the others.
 */
package net.solsavan.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.User;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.login.LoginNewActivity;
import net.solsavan.customer.trips.TripDetailsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.BackendServer;

/** Home screen jobs from the app's start, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The backend shared through TestEnv; tests use it for tokens and for moving a trip through
     * its states.
     */
    private BackendServer server;

    /**
     * Cancels the app's pending requests, so a late reply cannot reach the next test.
     */
    @After
    public void tearDown() throws Exception {
        TestEnv.settle();
    }

    @Before
    public void setUp() {
        server = TestEnv.backend();
    }

    /** Launches the app from its launcher activity as a signed-in user would. */
    private static TestActivity launchHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the clock by the splash duration, so the splash's delayed start to home runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_DURATION));
        return TestEnv.next(splash, TestActivity.class);
    }

    /** Waits until the activity starts one of the given class (skipping others, e.g. permission requests). */
    private static Intent opened(android.app.Activity from, Class<?> type) {
        // A one-slot array, because the lambda can only write to an effectively final holder.
        Intent[] found = new Intent[1];
        TestEnv.waitFor(() -> {
            // Drains started intents until one matches, and discards any others on the way. A
            // start whose component is null is skipped.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static String header(TestActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Picks a drawer entry as a person does: a tap on its row, then the drawer's delay. */
    private static void pick(TestActivity home, int position) {
        androidx.recyclerview.widget.RecyclerView rv = home.findViewById(R.id.navigationRV);
        // The list creates row holders only after measure and layout; without them,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Advances the looper by 300 ms, so an action the drawer runs after a delay completes
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Home with the booking screen, the header from users/me, and the FCM id registered. */
    @Test
    public void signedInLaunchLandsOnHomeWithHeaderAndRegistersFcm() throws Exception {
        TestEnv.signIn("9000010001", "Asha Rao");
        TestActivity home = launchHome();
        // The header shows the contact with "+91 " in front, and it fills in only once users/me
        // has answered.
        TestEnv.waitFor(() -> header(home, R.id.userCellView).equals("+91 9000010001"));
        assertEquals("Asha Rao", header(home, R.id.userDispName));
        // "As" is the first two letters of "Asha Rao".
        assertEquals("As", header(home, R.id.displayUserNameTV));
        assertTrue(TestEnv.visibleTexts(home).contains(home.getString(R.string.tv_book_your_truck)));
        String token = server.tokenFor("9000010001");
        // Polls the server until users/me has an fbaseid, which the app sets by registering its
        // push id.
        TestEnv.waitFor(() -> {
            try {
                return ((JSONObject) TestEnv.call("GET", "/users/me", token, null)).has("fbaseid");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Logout from the drawer asks first, clears the session, signs out and opens login. */
    @Test
    public void logoutReturnsToLoginAndClearsToken() throws Exception {
        TestEnv.signIn("9000010002", "Ravi");
        TestActivity home = launchHome();
        String oldToken = server.tokenFor("9000010002");
        // Position 7 is logout, which asks for confirmation in an alert dialog before acting.
        pick(home, 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Builds the started login activity, as the system would after the positive button.
        Robolectric.buildActivity(LoginNewActivity.class, opened(home, LoginNewActivity.class)).setup();
        assertTrue(home.isFinishing());
        UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication(), null, 0);
        // A cleared session may leave the token null or empty; either one passes.
        assertTrue(session.getAuthToken() == null || session.getAuthToken().isEmpty());
        // Returns once the server answers 401 for the old token.
        TestEnv.waitTokenRefused(oldToken);
    }

    /** A completed trip not yet rated comes back in status and opens its details. */
    @Test
    public void statusWithTripToRateOpensItsDetails() throws Exception {
        TestEnv.signIn("9000010003", "Meena");
        String id = TestEnv.bookTrip("9000010003");
        // The trip goes through assigned, started and completed, so it ends completed and not yet
        // rated.
        server.assignTrip(id);
        server.startTrip(id);
        server.completeTrip(id);
        TestActivity home = launchHome();
        // Home is expected to open that trip's details, passing its id in "_id".
        assertEquals(id, opened(home, TripDetailsActivity.class).getStringExtra("_id"));
    }

    /** A status answered 401 (token no longer valid) logs the user out. */
    @Test
    public void unauthorisedStatusLogsOut() throws Exception {
        TestEnv.signIn("9000010004", "Kiran");
        // Signs the token out on the server first, so the app's status call on launch gets 401.
        TestEnv.call("POST", "/v1/app/auth/signout", server.tokenFor("9000010004"), new JSONObject());
        TestActivity home = launchHome();
        opened(home, LoginNewActivity.class);
        assertTrue(home.isFinishing());
        assertFalse(new UserSessionManager(RuntimeEnvironment.getApplication(), null, 0).isUserLoggedIn());
    }

    /** Call support dials the default city's support number once the user is loaded. */
    @Test
    public void supportDialsConfiguredNumber() throws Exception {
        TestEnv.signIn("9000010005", "Sunil");
        TestActivity home = launchHome();
        // Waits for the user to load, because the support number comes from the user's default
        // city.
        TestEnv.waitFor(() -> header(home, R.id.userDispName).equals("Sunil"));
        // Clears earlier starts, so the next start is the one the support tap makes.
        shadowOf(home).clearNextStartedActivities();
        pick(home, 5);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // For a support number N, the expected data is "tel:N".
        assertEquals("tel:" + ((SolsaVanApp) home.getApplication()).getUserDefaultCity().getCustSupp(), dial.getDataString());
    }

    /** Refer and earn shows the configured message and shares the invite link with the user's id. */
    @Test
    public void referSharesMessageWithUserId() throws Exception {
        User user = TestEnv.signIn("9000010006", "Farah");
        TestActivity home = launchHome();
        pick(home, 6);
        FirebaseRemoteConfig cfg = ((SolsaVanApp) home.getApplication()).getConfig();
        // The refer screen shows the message stored under CUSTAPP_REFER_MSG_CFG.
        assertTrue(TestEnv.visibleTexts(home).contains(cfg.getString(Constants.CUSTAPP_REFER_MSG_CFG)));
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.referShareBtn).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The started intent is a chooser; the actual send intent is carried in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For a user id U, the expected text is the configured share message, a space, then the
        // invite link ending in "invitedby=U".
        assertEquals(cfg.getString(Constants.CUSTAPP_SHARELINK_MSG_CFG)
                        + " https://invite.solsavan.example/refercustomer?invitedby=" + user.getUserId(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Every drawer entry opens without crashing. One version behind prompts, more opens the store. */
    @Test
    public void drawerEntriesOpenAndUpdatePromptFollowsLatestVersion() throws Exception {
        TestEnv.signIn("9000010007", "Gopal");
        TestActivity home = launchHome();
        // Taps positions 0 to 6, skipping 5 because it dials; 7, logout, lies outside the loop.
        for (int i = 0; i < 7; i++)
            if (i != 5)
                pick(home, i);
        SolsaVanApp app = (SolsaVanApp) home.getApplication();
        try {
            // With a published latest version of 2, a fresh launch should show only the update
            // snackbar and start no store intent.
            FirebaseRemoteConfig.publish("android_custapp_latestver", "2");
            app.fetchConfig();
            TestActivity prompted = launchHome();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(prompted.findViewById(R.id.snackbar_text));
            assertEquals(null, storeIntent(prompted));
            // With 3, launch starts a view intent at the store page for this package.
            FirebaseRemoteConfig.publish("android_custapp_latestver", "3");
            app.fetchConfig();
            TestActivity store = launchHome();
            assertTrue(storeIntent(store).getDataString().endsWith("details?id=" + store.getPackageName()));
        } finally {
            // Restores "1" even when an assertion fails, so later launches see no update prompt.
            FirebaseRemoteConfig.publish("android_custapp_latestver", "1");
            app.fetchConfig();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent storeIntent(TestActivity home) {
        // Drains started intents and returns the first ACTION_VIEW one, or null when there is
        // none.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction()))
                return i;
        return null;
    }
}
