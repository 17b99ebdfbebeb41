/*
 * Drives the customer account flows in Robolectric against the shared replacement backend: welcome
 * to login, the phone check leading to password or to sign-up with a city pick, sign-up by SMS
 * code, password and OTP login, profile edits and password change. It also checks a few user rules
 * directly over HTTP. Each test builds its own activities and follows started intents with
 * TestEnv.next, which idles the main looper until an activity is started and then builds it. setUp
 * must run before any activity is built, and tearDown cancels pending requests so a late reply
 * cannot reach the next test.
 */
package net.solsavan.customer;

import static net.solsavan.customer.TestEnv.backend;
import static net.solsavan.customer.TestEnv.next;
import static net.solsavan.customer.TestEnv.reply;
import static net.solsavan.customer.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.SignInStandInActivity;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.login.LoginNewActivity;
import net.solsavan.customer.login.PasswordActivity;
import net.solsavan.customer.login.ProfileNewActivity;
import net.solsavan.customer.login.ResetPasswordActivity;
import net.solsavan.customer.login.SignUpActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** The account jobs from their start, and the server's user rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The backend from TestEnv.backend(). Tests seed customers on it, read the SMS texts it would
     * send, and look up the tokens it issued. backend() starts it only once, so every test shares
     * it.
     */
    private BackendServer server;

    /**
     * Cancels every request still in the app's Volley queue; without this, a reply arriving late
     * could change the state a later test starts from.
     */
    @After
    public void tearDown() throws Exception {
        TestEnv.settle();
    }

    @Before
    public void setUp() {
        // backend() also writes the backend's URL into the app's stored settings and remote
        // config, so the app reaches it from its first request.
        server = backend();
        // Granted up front so reading the simulated location fix does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Sets the text directly, with no key events; the id must name an EditText on this activity.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Polls through waitFor, idling the main looper, until the exact string is among the visible
     * texts; fails after waitFor's time limit.
     */
    private static void shows(Activity a, String text) {
        waitFor(() -> TestEnv.visibleTexts(a).contains(text));
    }

    /**
     * Returns null while the field has no error, so callers can wait on null to tell that a
     * validation reply has arrived.
     */
    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /**
     * Follows the path a person takes: welcome, proceed, login. The picker start is drained so
     * that a later next() call sees only the activity started after proceed. Returns as soon as
     * proceed is tapped, and the phone check may still be pending.
     */
    private static LoginNewActivity login(String contact) {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcomeProceedBtn).performClick();
        LoginNewActivity login = next(welcome, LoginNewActivity.class);
        shadowOf(login).getNextStartedActivity(); // the phone hint picker
        type(login, R.id.phoneET, contact);
        login.findViewById(R.id.proceedCL).performClick();
        return login;
    }

    /** Home for a signed-in customer, then its drawer header: the profile. */
    private static ProfileNewActivity profile(String contact) throws Exception {
        // Seeds the customer and stores a signed-in session, so home opens signed in.
        TestEnv.signIn(contact, "Profile User");
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The header tap is made only once the app holds the loaded user.
        waitFor(() -> ((SolsaVanApp) home.getApplication()).getUser_2() != null);
        // a tap at the top of the drawer panel, where its header is
        View panel = home.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer).getView();
        // The panel is given a fixed 840 by 2400 size and laid out, so the touch at (40, 40) falls
        // inside its top area.
        panel.measure(View.MeasureSpec.makeMeasureSpec(840, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 840, 2400);
        // A down event and an up event at the same point, 50 ms apart, form a tap on whatever view
        // sits at the top of the panel.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 40, 0));
        return next(home, ProfileNewActivity.class);
    }

    @Test
    public void welcomeForwardsExtrasToLogin() throws Exception {
        // The click_action extra given to welcome must come through on login's intent, and welcome
        // must finish.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent().putExtra("click_action", "VIEW_TRIP")).setup().get();
        welcome.findViewById(R.id.welcomeProceedBtn).performClick();
        LoginNewActivity login = next(welcome, LoginNewActivity.class);
        assertEquals("VIEW_TRIP", login.getIntent().getStringExtra("click_action"));
        assertTrue(welcome.isFinishing());
        shadowOf(login).getNextStartedActivity(); // the phone hint picker

        // Signed in, login hands on to home and closes, with no phone hint picker.
        TestEnv.signIn("9000000400", "Known");
        // Built from login's own intent, so the extra is still present when the signed-in path
        // forwards it to home.
        LoginNewActivity signedIn = Robolectric.buildActivity(LoginNewActivity.class, login.getIntent()).setup().get();
        Intent home = shadowOf(signedIn).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("VIEW_TRIP", home.getStringExtra("click_action"));
        assertTrue(signedIn.isFinishing());
        assertNull(shadowOf(signedIn).getNextStartedActivity());
    }

    @Test
    public void phoneCheckThenPasswordOrCityDialogAndSignUp() {
        server.seedCustomer("9000000401", "secret12", "Known", "Bengaluru");
        // Nine digits, one short, so the phone field gets the invalid-phone error.
        LoginNewActivity login = login("900000040");
        assertEquals(login.getString(R.string.error_invalid_phone), error(login, R.id.phoneET).toString());
        // The picked credential carries "+919000000401", and the password screen is expected to
        // receive "9000000401", so the +91 prefix must be dropped along the way.
        login.onActivityResult(779, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY,
                new Credential.Builder("+919000000401").build())); // picked in the phone hint picker
        // The second proceed uses the picked number. It belongs to the seeded customer, so the
        // password screen opens.
        login.findViewById(R.id.proceedCL).performClick();
        PasswordActivity password = next(login, PasswordActivity.class);
        assertEquals("9000000401", password.getIntent().getStringExtra("username"));

        // A new number with a fix outside every city: the city dialog, then sign-up in the picked city.
        Location far = new Location(LocationManager.GPS_PROVIDER);
        // A fix at 28.61, 77.21, which lies outside every configured city boundary, is simulated
        // before login so that it is current when the new number is checked.
        far.setLatitude(28.61);
        far.setLongitude(77.21);
        far.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(far);
        LoginNewActivity login2 = login("9000000402");
        // The dialog is checked for cityRV as well as for being shown, so another dialog cannot
        // satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.cityRV) != null);
        RecyclerView cities = ShadowDialog.getLatestDialog().findViewById(R.id.cityRV);
        // The list's rows exist only after measure and layout; 1000 by 2000 leaves room for the
        // second row to be created.
        cities.measure(0, 0);
        cities.layout(0, 0, 1000, 2000);
        // Taps the second row. The assertion below expects that row to be Hyderabad, so the order
        // of the city list matters.
        cities.getChildAt(1).performClick();
        SignUpActivity signUp = next(login2, SignUpActivity.class);
        assertEquals("9000000402", signUp.getIntent().getStringExtra("contact"));
        assertEquals("Hyderabad", signUp.getIntent().getStringExtra("city"));
    }

    @Test
    public void newNumberSignsUpWithSmsCodeAndLandsHome() throws Exception {
        // Sign-up is built directly with the city and contact extras that the login path passes to
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class)
                .putExtra("city", "Bengaluru").putExtra("contact", "9000000501");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        type(signUp, R.id.nameET, "New Customer");
        type(signUp, R.id.emailET, "new@example.com");
        type(signUp, R.id.passwordET, "secret123");
        signUp.findViewById(R.id.sendOtpBtn).performClick();
        // Waits until the backend has recorded the code's SMS; before that, lastSms returns null.
        waitFor(() -> server.lastSms("9000000501") != null);
        // Delivers the recorded text as an SMS Retriever broadcast, under the send permission
        // those broadcasts carry, so the code reaches the app without being typed.
        signUp.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.lastSms("9000000501")), SmsRetriever.SEND_PERMISSION);
        // Reaching home shows that the code was accepted and sign-up finished.
        next(signUp, TestActivity.class);
        // Reads the session the app stored, checking the token and the display name it kept.
        UserSessionManager session = new UserSessionManager(signUp, null, 0);
        assertNotNull(session.getAuthToken());
        assertEquals("New Customer", session.getUserDetails().get("displayName"));
    }

    @Test
    public void passwordLoginWrongThenRight() {
        server.seedCustomer("9000000601", "secret12", "Pass User", "Bengaluru");
        PasswordActivity password = next(login("9000000601"), PasswordActivity.class);
        type(password, R.id.passwordET, "wrongpass");
        password.findViewById(R.id.signInCL).performClick();
        // Password checking waits on the server's reply, so the test waits for the error to appear
        // before comparing it.
        waitFor(() -> error(password, R.id.passwordET) != null);
        assertEquals(password.getString(R.string.error_incorrect_password), error(password, R.id.passwordET).toString());
        type(password, R.id.passwordET, "secret12");
        password.findViewById(R.id.signInCL).performClick();
        // The corrected password leads to home; a second error would leave next() to time out.
        next(password, TestActivity.class);
    }

    @Test
    public void otpLoginThroughSignInService() {
        server.seedCustomer("9000000701", "secret12", "Otp User", "Bengaluru");
        PasswordActivity password = next(login("9000000701"), PasswordActivity.class);
        password.findViewById(R.id.loginWithOtpTV).performClick();
        // The for-result record supplies the request code used below to return the result.
        ShadowActivity.IntentForResult signIn = shadowOf(password).getNextStartedActivityForResult();
        // The same start is drained from the plain list, so that next() below sees home and not
        // the sign-in start.
        shadowOf(password).getNextStartedActivity(); // the same start, in the list of all starts
        Activity service = Robolectric.buildActivity(SignInStandInActivity.class, signIn.intent).setup().get();
        shadowOf(password).callOnActivityResult(signIn.requestCode, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        next(password, TestActivity.class);
    }

    @Test
    public void profileEditChecksAndSaves() throws Exception {
        ProfileNewActivity profile = profile("9000000801");
        // The signed-in contact must be visible on the profile.
        assertTrue(TestEnv.visibleTexts(profile).contains("9000000801"));
        // The first tap on the edit icon comes before typing; each later tap submits the fields.
        profile.findViewById(R.id.editProfileIV).performClick();
        type(profile, R.id.userNameET, "Renamed User");
        type(profile, R.id.emailET, "renamed@example.com");
        // "29ABCDE1234" has 11 characters, so it trips the 15-character GSTIN message;
        // "29ABCDE1234F1Z5" below has exactly 15 and saves.
        type(profile, R.id.gstET, "29ABCDE1234");
        profile.findViewById(R.id.editProfileIV).performClick();
        shows(profile, "GSTIN should be 15 characters. Please remove any spaces");
        type(profile, R.id.gstET, "29ABCDE1234F1Z5");
        profile.findViewById(R.id.editProfileIV).performClick();
        shows(profile, profile.getString(R.string.profile_update_success));
        // The saved values are read back from the server with the customer's own token, not from
        // the screen.
        JSONObject me = get("/users/me", server.tokenFor("9000000801"));
        assertEquals("Renamed User", me.getString("displayName"));
        assertEquals("29ABCDE1234F1Z5", me.getString("gstid"));
    }

    @Test
    public void changePasswordThenLoggedOut() throws Exception {
        ProfileNewActivity profile = profile("9000000901");
        profile.findViewById(R.id.resetPasswordBtn).performClick();
        ResetPasswordActivity reset = next(profile, ResetPasswordActivity.class);
        // The token is captured before the change, so the test can confirm the server stops
        // accepting it afterwards.
        String oldToken = new UserSessionManager(reset, null, 0).getAuthToken();
        type(reset, R.id.newPasswordET, "newpass1");
        // The retyped password differs from the new one, so the mismatch message must show and
        // nothing is sent.
        type(reset, R.id.retypePasswordET, "newpass2");
        reset.findViewById(R.id.updateBtn).performClick();
        shows(reset, reset.getString(R.string.password_match_fail));
        type(reset, R.id.retypePasswordET, "newpass1");
        reset.findViewById(R.id.updateBtn).performClick();
        // A successful change ends at login, with the local token cleared.
        next(reset, LoginNewActivity.class);
        assertNull(new UserSessionManager(reset, null, 0).getAuthToken());
        // Polls until the server answers 401 for the old token.
        TestEnv.waitTokenRefused(oldToken);
        // Signing in with the new password must succeed; post asserts a 200 reply.
        TestEnv.post("/v1/app/customers/auth/signin", new JSONObject().put("username", "9000000901").put("password", "newpass1"));
    }

    /** Rules not covered by backend.BackendServerTest: status without a known token, the sign-up code. */
    @Test
    public void serverUserRules() throws Exception {
        // The literal string "null" goes out as "Bearer null", which no customer holds, so status
        // answers 401.
        assertEquals(401, reply("POST", "/v1/app/customers/status", "null", new JSONObject()).getInt("status"));
        server.seedCustomer("9000000991", "secret12", "Known", "Bengaluru");
        // A sign-up code for a number that is already registered is refused with 409.
        assertEquals(409, reply("POST", "/v1/app/customers/auth/signup/otp", null, new JSONObject().put("contact", "9000000991")).getInt("status"));
        TestEnv.post("/v1/app/customers/auth/signup/otp", new JSONObject().put("contact", "9000000992"));
        // Takes the six digits after "code is". If the SMS lacks that phrase, replaceAll returns
        // the whole text unchanged and the signup below fails.
        String code = server.lastSms("9000000992").replaceAll("(?s).*code is (\\d{6}).*", "$1");
        JSONObject body = new JSONObject().put("contact", "9000000992").put("password", "secret12").put("firstName", "New");
        // The wrong body is a copy made through toString, so its otp never reaches body. Its code
        // is "000000", or "111111" when the real code happens to be "000000", so it always
        // differs.
        JSONObject wrong = new JSONObject(body.toString()).put("otp", "000000".equals(code) ? "111111" : "000000");
        // A wrong code is refused with 101 in the body's code field.
        assertEquals(101, reply("POST", "/v3/app/customers/auth/signup", null, wrong).getInt("code"));
        assertTrue(TestEnv.post("/v3/app/customers/auth/signup", body.put("otp", code)).has("token"));
    }

    private JSONObject get(String path, String token) throws Exception {
        JSONObject r = reply("GET", path, token, null);
        // remove returns the status and takes it out of the body, so callers get only the server's
        // fields; 200 is compared against the boxed Integer.
        assertEquals(200, r.remove("status"));
        return r;
    }
}
