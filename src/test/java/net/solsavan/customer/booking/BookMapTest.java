/*
 * Drives booking on the home-screen map end to end: openHome signs in, grants fine location and
 * builds TestActivity, then keeps the home activity and its BookMapNewFragment in fields that
 * every later helper reads, so it must run first in each test. pick walks the tap-to-search chain
 * (field, LocationPickUpNewActivity, PlaceSearchActivity) and hands each screen's result back by
 * hand, since the activities are built separately and not linked by a real task stack. The tests
 * then check the map, the Realtime Database counter and the booking intent. The WorkerFilter
 * shadow moves adapter filtering off the main thread for all of them.
 */
package net.solsavan.customer.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.User;

import net.solsavan.customer.R;
import net.solsavan.customer.TestEnv;
import net.solsavan.customer.data.RDBUser;
import net.solsavan.customer.rateplans.RatePlanInfoActivity;
import net.solsavan.customer.home.LocationPickUpNewActivity;
import net.solsavan.customer.home.LocationWrapperObject;
import net.solsavan.customer.home.MultiDropSelectionActivity;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.uiutils.PlaceSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** Booking on the map from the home screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookMapTest.WorkerFilter.class)
public class BookMapTest {

    /** Filters as Android does (Robolectric's own runs them on the main thread, where Tasks.await refuses). */
    @Implements(Filter.class)
    public static class WorkerFilter {
        /**
         * The shadowed Filter whose protected performFiltering and publishResults are reached by
         * reflection.
         */
        @RealObject Filter real;

        /**
         * Replaces Filter.filter(CharSequence, FilterListener) for every Filter in these tests.
         */
        @Implementation
        protected void filter(CharSequence text, Filter.FilterListener listener) throws Exception {
            // FilterResults is a nested class, looked up by name so its type can be given in the
            // reflective publishResults signature.
            Class<?> resultsType = Class.forName("android.widget.Filter$FilterResults");
            // Publishing goes through the main looper so adapter and view updates happen on the UI
            // thread, as on a device.
            Handler main = new Handler(Looper.getMainLooper());
            // Each call starts its own worker thread, so performFiltering may block, which it
            // can't do on the main thread.
            new Thread(() -> {
                Object results = ReflectionHelpers.callInstanceMethod(real, "performFiltering", ClassParameter.from(CharSequence.class, text));
                // The results reach the adapter only when the main looper runs this posted task.
                main.post(() -> ReflectionHelpers.callInstanceMethod(real, "publishResults", ClassParameter.from(CharSequence.class, text),
                        ClassParameter.from(resultsType, results)));
            }).start();
        }
    }

    /**
     * Set by openHome and read by pick, card, fare and the tests.
     */
    private TestActivity home;
    private BookMapNewFragment map;

    /**
     * TestEnv.settle runs after each test, before the next setUp.
     */
    @After
    public void tearDown() throws Exception {
        TestEnv.settle();
    }

    /**
     * TestEnv.backend runs before each test so the sign-in and searches below have a backend to
     * talk to.
     */
    @Before
    public void setUp() {
        TestEnv.backend();
    }

    /**
     * setup() takes TestActivity through create, start and resume; the fragment in R.id.container
     * is cast, so a different fragment there throws ClassCastException.
     */
    private User openHome(String contact) throws Exception {
        User user = TestEnv.signIn(contact, "Map Customer");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = Robolectric.buildActivity(TestActivity.class).setup().get();
        map = (BookMapNewFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = map.getView().findViewById(R.id.homeViewPager);
        // The pager is filled asynchronously; the wait ends once it has at least one page, which
        // later steps depend on.
        TestEnv.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return user;
    }

    /** Taps the field, searches the query in PlaceSearchActivity, picks the first prediction and hands the picker's reply back. */
    private Intent pick(Activity host, int fieldId, String query) {
        // The click starts the picker; peekStarted leaves its intent on the started list and keeps
        // it so the picker's reply can be delivered against it.
        host.findViewById(fieldId).performClick();
        Intent pickerIntent = peekStarted(host);
        LocationPickUpNewActivity picker = TestEnv.next(host, LocationPickUpNewActivity.class);
        Intent searchIntent = peekStarted(picker);
        PlaceSearchActivity search = TestEnv.next(picker, PlaceSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_et)).setText(query);
        // Advances the main looper one second so tasks delayed after typing run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = search.findViewById(R.id.list_search);
        // Predictions arrive through WorkerFilter, so the list fills only after the worker and the
        // posted publish have run.
        TestEnv.waitFor(() -> list.getAdapter().getCount() > 0);
        // The first row is built straight from the adapter, not taken from the ListView's laid-out
        // children, and its predictedRow is tapped.
        list.getAdapter().getView(0, null, list).findViewById(R.id.predictedRow).performClick();
        assertTrue(search.isFinishing());
        // Delivers the search screen's result to the picker as onActivityResult against the intent
        // it started.
        shadowOf(picker).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The picker finishes only after handling that result, which may take asynchronous work,
        // hence the wait.
        TestEnv.waitFor(picker::isFinishing);
        Intent reply = shadowOf(picker).getResultIntent();
        shadowOf(host).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), reply);
        // Runs main-looper work posted while the host handled the reply.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Fails the test if nothing was started.
     */
    private static Intent peekStarted(Activity host) {
        Intent i = shadowOf(host).peekNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /**
     * get() throws NoSuchElementException when no BottomVehicleFragment is attached yet.
     */
    private Fragment card() {
        return map.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof BottomVehicleFragment).findFirst().get();
    }

    private String fare() {
        return ((TextView) card().getView().findViewById(R.id.estimatedFareTV)).getText().toString();
    }

    @Test
    public void pickupAndDropBySearchGiveRouteEstimateAndBooking() throws Exception {
        User user = openHome("9000050001");
        pick(home, R.id.pickUpLocationTV, "Koramangala");
        pick(home, R.id.dropLocationTV, "Whitefield");
        // Each search that ended in a place adds to the user's counter in the Realtime Database.
        RDBUser[] counted = new RDBUser[1];
        FirebaseDatabase.getInstance().getReference().child("users").child(user.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                counted[0] = snapshot.getValue(RDBUser.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // onCancelled leaves the slot null, so a cancelled read keeps this wait running.
        TestEnv.waitFor(() -> counted[0] != null);
        // Two searches ended in a place: the pickup and the drop.
        assertEquals(2, counted[0].getPlaceCount());
        GoogleMap googleMap = map.googleMap;
        // Waits for a route polyline, a fare text with at least one digit and a marker titled
        // "truck".
        TestEnv.waitFor(() -> !googleMap.getPolylines().isEmpty() && fare().matches(".*\\d.*")
                && googleMap.getMarkers().stream().anyMatch(m -> "truck".equals(m.getTitle())));
        assertEquals(1, drops(googleMap));
        // The route is drawn in colorPrimary.
        assertEquals(home.getColor(R.color.colorPrimary), googleMap.getPolylines().get(0).getColor());
        assertTrue(TestEnv.visibleTexts(home).toString().contains("Koramangala"));
        assertTrue(TestEnv.visibleTexts(home).contains("Tata Ace"));

        card().getView().findViewById(R.id.ratePlanIV).performClick();
        assertNotNull(TestEnv.next(home, RatePlanInfoActivity.class));

        // Book Now must start Confirm with the "new_trip" type and a wrapper holding the single
        // drop picked above.
        map.getView().findViewById(R.id.bookNowTV).performClick();
        Intent booking = peekStarted(home);
        assertEquals("new_trip", booking.getStringExtra("trip_creation_type"));
        LocationWrapperObject wrapper = (LocationWrapperObject) booking.getSerializableExtra("location_wrapper");
        assertEquals(1, wrapper.getDropLocationAddressObjectList().size());
        assertNotNull(TestEnv.next(home, ConfirmBookingNewActivity.class));
    }

    /**
     * Counts markers titled "Drop"; the pickup and truck markers carry other titles.
     */
    private long drops(GoogleMap googleMap) {
        return googleMap.getMarkers().stream().filter(m -> "Drop".equals(m.getTitle())).count();
    }

    @Test
    public void pickupOutsideEveryCityShowsNoService() throws Exception {
        openHome("9000050002");
        // This place lies outside every served city, so the no-service message shows and no marker
        // is placed.
        pick(home, R.id.pickUpLocationTV, "Mysuru Palace");
        TestEnv.waitFor(() -> TestEnv.visibleTexts(home).contains(home.getString(R.string.msg_noservicearea)));
        assertTrue(map.googleMap.getMarkers().isEmpty());
    }

    @Test
    public void moreDropsUpToDropPointsMax() throws Exception {
        // The limit is set before openHome so the home screen is built with it, and set back to 5
        // in finally for later tests.
        FirebaseRemoteConfig.publish("drop_points_max", "2");
        try {
            openHome("9000050003");
            pick(home, R.id.pickUpLocationTV, "Koramangala");
            pick(home, R.id.dropLocationTV, "Whitefield");
            GoogleMap googleMap = map.googleMap;
            TestEnv.waitFor(() -> !googleMap.getPolylines().isEmpty());

            // The add-drop icon opens MultiDropSelectionActivity; the view is kept for the second
            // tap at the end.
            View add = map.getView().findViewById(R.id.addDropLocationIV);
            add.performClick();
            Intent editIntent = peekStarted(home);
            MultiDropSelectionActivity editor = TestEnv.next(home, MultiDropSelectionActivity.class);
            pick(editor, R.id.addDropLocationTV, "Jayanagar");
            pick(editor, R.id.addDropLocationTV, "Electronic City");
            RecyclerView rows = editor.findViewById(R.id.dropLocationRV);
            // Three rows: the Whitefield drop plus the two added in the editor.
            assertEquals(3, rows.getAdapter().getItemCount());
            // findViewHolderForAdapterPosition returns only laid-out holders, so the list is
            // measured and laid out at 1080×1920 first.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 1920);
            // Deletes the third row (Electronic City), leaving Whitefield and Jayanagar, two
            // drops.
            rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deleteDropLocationIV).performClick();
            assertEquals(2, rows.getAdapter().getItemCount());
            editor.findViewById(R.id.doneCL).performClick();
            // The editor replies with result code 302, which is passed on to home unchanged.
            assertEquals(302, shadowOf(editor).getResultCode());
            shadowOf(home).receiveResult(editIntent, 302, shadowOf(editor).getResultIntent());
            TestEnv.waitFor(() -> drops(googleMap) == 2 && !googleMap.getPolylines().isEmpty());
            assertTrue(((TextView) map.getView().findViewById(R.id.dropLocationTV)).getText().toString().contains("Jayanagar"));

            // Two drops now equal drop_points_max, so the tap starts nothing and the drop-limit
            // message shows.
            add.performClick();
            assertNull(shadowOf(home).peekNextStartedActivity());
            TestEnv.waitFor(() -> TestEnv.visibleTexts(home).contains(home.getString(R.string.booking_droplimitexceed)));
        } finally {
            FirebaseRemoteConfig.publish("drop_points_max", "5");
        }
    }
}
