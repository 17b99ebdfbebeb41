package net.solsavan.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.User;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.notifications.TEMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Test support: the replacement backend, a signed-in customer, and waiting on the main looper. */
public final class TestEnv {

    private static BackendServer sServer;

    private TestEnv() {
    }

    /**
     * Starts the replacement backend once and points this app's settings at it. Also does the
     * host's part that Robolectric leaves out: creating the manifest's FirebaseInitProvider.
     */
    public static BackendServer backend() {
        if (sServer == null)
            sServer = BackendServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(ctx).isEmpty() || FirebaseApp.getInstance().getApplicationContext() != ctx) {
            FirebaseApp.clearInstancesForTest();
            Robolectric.setupContentProvider(FirebaseInitProvider.class, ctx.getPackageName() + ".firebaseinitprovider");
        }
        ctx.getSharedPreferences(UserSessionManager.PREFER_NAME, Context.MODE_PRIVATE).edit()
                .putString("prodURL", sServer.url()).putString("mapsURL", sServer.url()).commit();
        FirebaseRemoteConfig.publish("prod_url", sServer.url());
        return sServer;
    }

    /** Cancels the requests still on their way, so that no reply of one test reaches the next. */
    public static void settle() throws Exception {
        queue().cancelAll(request -> true);
    }

    /** The app's Volley queue, the one that every request of the app goes through. */
    public static RequestQueue queue() throws Exception {
        Field queue = VolleyHelper.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(VolleyHelper.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Signs a new customer in through the server and keeps the session as a login does. */
    public static User signIn(String contact, String name) throws Exception {
        BackendServer server = backend();
        server.seedCustomer(contact, "secret12", name, "Bengaluru");
        JSONObject reply = post("/v1/app/customers/auth/signin",
                new JSONObject().put("username", contact).put("password", "secret12"));
        User user = new User(reply.getJSONObject("user").toString());
        UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication(), null, 0);
        session.createUserLoginSession(user.getUserName(), user.getEmail(), user.getDisplayname(), user.getUserId(), "secret12");
        session.setAuthToken(reply.getString("token"));
        session.setBillingPeriod(user.getBillingPeriod());
        session.setUserJSONStr(reply.getJSONObject("user").toString());
        session.setContact(user.getContact());
        session.setCity(user.getCity());
        session.setRole("user");
        return user;
    }

    public static JSONObject post(String path, JSONObject body) throws Exception {
        return (JSONObject) call("POST", path, null, body);
    }

    /** A request to the backend, with the token when one is given; the reply must be 200 and JSON. */
    public static Object call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = open(method, path, token, body);
        assertEquals(200, c.getResponseCode());
        return new JSONTokener(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).nextValue();
    }

    /** A raw request; the reply's body with its HTTP status under "status". */
    public static JSONObject reply(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = open(method, path, token, body);
        int status = c.getResponseCode();
        byte[] in = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new JSONObject(new String(in, StandardCharsets.UTF_8)).put("status", status);
    }

    /** Waits until the server refuses the token (the app's sign-out has reached it). */
    public static void waitTokenRefused(String token) {
        waitFor(() -> {
            try {
                return reply("GET", "/users/me", token, null).getInt("status") == 401;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static HttpURLConnection open(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /** Books a trip as the app's confirm screen does (POST /v1/app/transportrequests) and returns its id. */
    public static String bookTrip(String contact) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject pick = new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(77.5946).put(12.9716));
        JSONObject drop = new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(77.6408).put(12.9784));
        JSONObject body = new JSONObject().put("schedule", iso.format(new Date())).put("pickuploc", pick)
                .put("pickuplocs", new JSONArray().put(pick)).put("droploc", new JSONArray().put(drop))
                .put("pickupaddr", new JSONObject().put("autocompaddr", "MG Road, Bengaluru"))
                .put("dropaddr", new JSONArray().put(new JSONObject().put("autocompaddr", "Indiranagar, Bengaluru")))
                .put("rateplan", "rp-blr-tata-ace").put("transporttype", "SINGLE").put("estdistance", 6).put("paymt", "CASH");
        return ((JSONObject) call("POST", "/v1/app/transportrequests", backend().tokenFor(contact), body)).getString("_id");
    }

    /** Hands a push message (data keys and values) to the app's messaging service as the host delivers it. */
    public static void push(String from, String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from);
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(TEMessagingService.class).create().get().handleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies of the server arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits for the activity to start another one, and builds that one as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(String.valueOf(started[0]), started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The texts a person sees on the screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
