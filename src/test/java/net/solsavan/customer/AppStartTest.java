/*
 * Checks the app's start in Robolectric: where the splash routes with and without a stored token,
 * city lookup against the configured boundaries, and a fetched remote config replacing the
 * defaults and setting the stored server URL. setUp points the app at the backend before each
 * test.
 */
package net.solsavan.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.home.TestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** The application's start and the launcher's routing. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The Robolectric application instance, used directly for city lookup and config.
     */
    private SolsaVanApp app;

    @After
    public void tearDown() throws Exception {
        TestEnv.settle();
    }

    @Before
    public void setUp() {
        TestEnv.backend();
        app = (SolsaVanApp) RuntimeEnvironment.getApplication();
    }

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock forward by the splash duration, so the splash's delayed
        // start runs; launch then returns the intent it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_DURATION));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensWelcomeWithoutTokenAndHomeWithOne() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());

        // Storing a session token changes the route from welcome to home.
        TestEnv.signIn("9000000001", "Asha");
        assertEquals(TestActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void citiesComeFromRemoteConfigBoundaries() {
        assertEquals("Bengaluru", app.getCity(12.9716, 77.5946).getCityname());
        assertTrue(app.checkLocInServiceArea(17.44, 78.38));
        // Mysuru lies outside every city.
        assertNull(app.getCity(12.3052, 76.6552));
        assertFalse(app.checkLocInServiceArea(12.3052, 76.6552));

        // With an empty city list, no city matches, yet every point counts as inside the service
        // area.
        app.setCities(new ArrayList<>());
        assertNull(app.getCity(12.9716, 77.5946));
        assertTrue(app.checkLocInServiceArea(12.3052, 76.6552));
    }

    @Test
    public void fetchedConfigIsActivatedOverTheDefaultsAndSetsTheServerUrl() {
        FirebaseRemoteConfig config = app.getConfig();
        String url = TestEnv.backend().url();
        // Removes the stored prodURL that backend() wrote, so the final assertion shows that
        // fetchConfig writes it back.
        app.getSharedPreferences(UserSessionManager.PREFER_NAME, Context.MODE_PRIVATE).edit().remove("prodURL").commit();

        app.fetchConfig();
        // The fetch completes asynchronously, so the test waits until prod_url equals the
        // backend's URL.
        TestEnv.waitFor(() -> url.equals(config.getString("prod_url")));
        assertTrue(config.getBoolean("customer_autoapplyoffer"));
        assertEquals(5L, config.getLong("drop_points_max"));
        assertEquals(url, new UserSessionManager(app, null, 0).getProdURL());
    }
}
