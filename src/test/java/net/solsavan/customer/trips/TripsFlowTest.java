/*
 * Robolectric tests of a signed-in customer's trips. Each test books trips through TestEnv and
 * moves them through server states with BackendServer (assign, start, complete, cancel). It then
 * drives the home screen's trip tabs, the trip details screen and the rating and issue screens,
 * checking both the UI and the server records. tripAt prepares a trip at a chosen state, openTrips
 * shows one tab's list, and row waits for that list's first filled item. Paging is checked by
 * listening on the shared request queue for requests to the DONE list.
 */
package net.solsavan.customer.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;

import net.solsavan.customer.R;
import net.solsavan.customer.TestEnv;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.issues.IssuesActivity;
import net.solsavan.customer.login.TermsConditionsActivity;
import net.solsavan.customer.uiutils.CancelDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;

/** Trips of a signed-in customer, booked on the server and moved through its states. */
@RunWith(RobolectricTestRunner.class)
public class TripsFlowTest {

    /**
     * Set fresh in each setUp from TestEnv.backend. Tests use it to move trips between states and
     * to read their records.
     */
    private BackendServer server;

    @After
    public void tearDown() throws Exception {
        TestEnv.settle();
    }

    @Before
    public void setUp() {
        server = TestEnv.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Opens the drawer's trips entry on the home screen and returns the given tab's list. */
    private RecyclerView openTrips(TestActivity home, int tab, int rvId) {
        // The 300 ms idle lets the fragment swap run before findFragmentById looks up the trips
        // fragment in the container.
        home.onNavigationDrawerSelected(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TripsNewFragment trips = (TripsNewFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        androidx.viewpager.widget.ViewPager vp = trips.getView().findViewById(R.id.tripsVP);
        // Passing false switches tabs without animation. The idle that follows lets the new page's
        // views attach.
        vp.setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is searched from the pager's root view, so rvId must be unique in the whole
        // hierarchy. The tests use tab 0 for tripLiveRV and tab 1 for tripCompletedRV.
        return vp.getChildAt(0).getRootView().findViewById(rvId);
    }

    private static View row(RecyclerView rv) {
        // Waits until position 0 has a bound holder whose view contains tripStatusTV, so callers
        // get a trip row and not some other row type.
        TestEnv.waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null
                && rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tripStatusTV) != null);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Signs in, books a trip and moves it on the server through the given number of steps. */
    private String tripAt(String contact, int steps) throws Exception {
        TestEnv.signIn(contact, "Trip Customer");
        String id = TestEnv.bookTrip(contact);
        // steps counts server transitions: 0 leaves the trip booked, 1 assigned, 2 started and 3
        // completed. Each transition runs only after the earlier ones.
        if (steps > 0) server.assignTrip(id);
        if (steps > 1) server.startTrip(id);
        if (steps > 2) server.completeTrip(id);
        return id;
    }

    @Test
    public void bookedTripIsLiveThenCompletedWithCost() throws Exception {
        String id = tripAt("9811100001", 0);
        // The live list shows the numeric tid rather than the _id, so the wait looks for that.
        String tid = String.valueOf(server.trip(id).getInt("tid"));
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        openTrips(home, 0, R.id.tripLiveRV);
        TestEnv.waitFor(() -> TestEnv.visibleTexts(home).contains(tid));
        assertTrue(TestEnv.visibleTexts(home).contains("UNASSIGNED"));

        server.assignTrip(id);
        server.startTrip(id);
        // The cost is truncated to a whole number and the fare is checked only by prefix. For
        // example, a cost of 312.5 gives 312, and "Rs. 312" is a prefix of "Rs. 312.5".
        long cost = (long) server.completeTrip(id).getDouble("tripcost");
        assertTrue(cost > 0);
        // The same home activity reopens the trips entry, so the completed tab loads the server
        // state set after the first look.
        RecyclerView done = openTrips(home, 1, R.id.tripCompletedRV);
        View r = row(done);
        assertTrue(((TextView) r.findViewById(R.id.fareTV)).getText().toString().startsWith("Rs. " + cost));
    }

    @Test
    public void liveRowCancelsAndReportsRealTimeIssue() throws Exception {
        // One step leaves the trip assigned, which keeps it in the live tab with its report and
        // cancel buttons.
        String id = tripAt("9811100002", 1);
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        View r = row(openTrips(home, 0, R.id.tripLiveRV));
        r.findViewById(R.id.reportIssueBtn).performClick();
        RecyclerView issues = ShadowDialog.getLatestDialog().findViewById(R.id.issueRV);
        // The dialog's issue list is idled so its holders bind before the item at position 1 is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        issues.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestEnv.waitFor(() -> TestEnv.visibleTexts(home).contains("Issue reported"));

        r.findViewById(R.id.cancelTripBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CancelDialog dialog = (CancelDialog) home.getSupportFragmentManager().findFragmentByTag("Cancel Trip");
        ((Spinner) dialog.getView().findViewById(R.id.reportReasonSP)).setSelection(1);
        dialog.getView().findViewById(R.id.cancelTripBtn).performClick();
        // The cancel request completes later, so the test waits on the server status instead of
        // asserting at once.
        TestEnv.waitFor(() -> "CANCELED".equals(server.trip(id).optString("status")));
        assertEquals("Driver is late", server.trip(id).optString("cancelreason"));
        // a cancelled trip's row offers no repeat
        assertEquals(View.GONE, row(openTrips(home, 1, R.id.tripCompletedRV)).findViewById(R.id.repeatTripBtn).getVisibility());
    }

    /** Seven done trips come in pages of five; after a pull to refresh, scrolling reaches them all and asks no page twice. */
    @Test
    public void completedListPagesAfterRefresh() throws Exception {
        TestEnv.signIn("9811100006", "Trip Customer");
        for (int i = 0; i < 7; i++) // cancelled trips are done trips too, and leave no dues that stop a booking
            TestEnv.call("DELETE", "/v1/app/transportrequests/" + TestEnv.bookTrip("9811100006") + "?cancelreason=Plans%20changed",
                    server.tokenFor("9811100006"), null);
        // Records the page query parameter of every DONE list request when it is queued, in queue
        // order.
        List<String> pages = new ArrayList<>();
        RequestQueue.RequestEventListener log = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("status=DONE"))
                pages.add(Uri.parse(request.getUrl()).getQueryParameter("page"));
        };
        // The listener is removed in finally so a failed assertion does not leave it on the shared
        // queue for later tests.
        TestEnv.queue().addRequestEventListener(log);
        try {
            TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
            RecyclerView rv = openTrips(home, 1, R.id.tripCompletedRV);
            scrollUntilAllShow(rv, 7);
            // The first pass loads every page. Clearing the log keeps only the requests made after
            // the refresh.
            pages.clear();
            // onRefresh is reached through SwipeRefreshLayout's private mListener field, the same
            // callback a pull gesture fires. The test therefore depends on that field's name.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(rv.getParent())).onRefresh();
            scrollUntilAllShow(rv, 7);
            // After the refresh, the first two requests must be pages 0 then 1, and no page may
            // repeat. The list itself is the failure message, so a duplicate shows which pages
            // were asked for.
            assertEquals(Arrays.asList("0", "1"), pages.subList(0, 2));
            assertEquals(pages.toString(), new HashSet<>(pages).size(), pages.size());
        } finally {
            TestEnv.queue().removeRequestEventListener(log);
        }
    }

    /** Scrolls to the end of the list as a person does, until the given number of trips show. */
    private static void scrollUntilAllShow(RecyclerView rv, int trips) {
        TestEnv.waitFor(() -> {
            // Each poll scrolls to the last position, which lets the list ask for the next page.
            // With seven trips the count settles at 8, the seven rows plus the loading row.
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            return rv.getAdapter().getItemCount() == trips + 1; // the trips and the loading row
        });
    }

    @Test
    public void assignedTripDetailsShowDriverVehicleAndRoute() throws Exception {
        String id = tripAt("9811100003", 1);
        JSONObject trip = server.trip(id);
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        row(openTrips(home, 0, R.id.tripLiveRV)).performClick();
        // Clicking the live row starts TripDetailsActivity, which TestEnv.next returns.
        TripDetailsActivity details = TestEnv.next(home, TripDetailsActivity.class);
        String driver = trip.getString("drivername");
        TestEnv.waitFor(() -> TestEnv.visibleTexts(details).contains(driver));
        assertTrue(TestEnv.visibleTexts(details).toString(), TestEnv.visibleTexts(details).contains(trip.getString("regno")));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.tripDetailContainer)).getMapAsync(m -> map[0] = m);
        TestEnv.waitFor(() -> map[0] != null && map[0].getMarkers().size() >= 3);

        // the vehicle's position, pushed on its topic, puts its marker there
        TestEnv.push("/topics/" + trip.getString("vehicle"), "lat", "12.9611", "lng", "77.6012");
        // The check compares marker coordinates exactly with the values in the pushed strings.
        assertTrue(map[0].getMarkers().stream().anyMatch(m -> m.getPosition().latitude == 12.9611 && m.getPosition().longitude == 77.6012));
    }

    /** A completed trip's menu by its labels, its invoice page and its invoice mailed. */
    @Test
    public void completedTripMenuInvoicePageAndMail() throws Exception {
        String id = tripAt("9811100007", 3);
        // The user's email is set first so the mail action has an address. The server's lastMail
        // for that address is checked at the end.
        TestEnv.call("PUT", "/v1/app/users", server.tokenFor("9811100007"), new JSONObject().put("email", "trips@example.com"));
        String invoiceNo = server.trip(id).getString("invoiceno");
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        TripDetailsActivity details = TestEnv.next(home, TripDetailsActivity.class); // the status opens the trip to rate
        TestEnv.waitFor(() -> TestEnv.visibleTexts(details).contains("Tap to view invoice"));

        details.findViewById(R.id.showSettingsIV).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ArrayList<View> found = new ArrayList<>();
        // The menu item is found by its visible label and clicked through its parent. The issues
        // screen must receive the trip JSON under KEY_REQUESTITEM with this trip's _id.
        menu.findViewsWithText(found, details.getString(R.string.activity_titile_report_issue), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        assertEquals(id, new JSONObject(TestEnv.next(details, IssuesActivity.class).getIntent().getStringExtra("KEY_REQUESTITEM")).getString("_id"));

        details.findViewById(R.id.tapToViewInvoiceTV).performClick();
        TermsConditionsActivity page = TestEnv.next(details, TermsConditionsActivity.class);
        // The URL the WebView last loaded is fetched directly, and its body must contain the
        // invoice heading with the trip's invoice number.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Invoice " + invoiceNo));
        }

        details.findViewById(R.id.proceedCL).performClick(); // MAIL INVOICE
        // The positive button confirms the mail. Success shows the action_emailinv_success text,
        // and the server records a mail that starts with the invoice heading.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> TestEnv.visibleTexts(details).contains(details.getString(R.string.action_emailinv_success)));
        assertTrue(server.lastMail("trips@example.com").startsWith("Invoice " + invoiceNo));
    }

    @Test
    public void ratingHighAsksStoreRatingLowOpensFeedbackTicket() throws Exception {
        tripAt("9811100004", 3);
        // A second completed trip is made so each pass of the loop has a trip to rate. Which trip
        // opens is read from the details intent.
        String second = TestEnv.bookTrip("9811100004");
        server.assignTrip(second);
        server.startTrip(second);
        server.completeTrip(second);
        // Five stars must lead to the "Rate this app" alert. Two stars must lead to a feedback
        // dialog whose submission creates a ticket.
        for (float stars : new float[]{5f, 2f}) {
            TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
            TripDetailsActivity details = TestEnv.next(home, TripDetailsActivity.class);
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.driverRatingBar) != null);
            Dialog rate = ShadowDialog.getLatestDialog();
            assertTrue(TestEnv.visibleTexts(details).contains("Tap to view invoice")); // the trip's invoice was read
            ((RatingBar) rate.findViewById(R.id.driverRatingBar)).setRating(stars);
            rate.findViewById(R.id.submitRatingBtn).performClick();
            String rated = details.getIntent().getStringExtra("_id");
            // The server's drvrating is compared with the stars just set, with 0 used when the
            // field is absent.
            TestEnv.waitFor(() -> server.trip(rated).optDouble("drvrating", 0) == stars);
            // Waiting for a different latest dialog makes sure the follow-up dialog is the one
            // read next, not the rating dialog.
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != rate);
            if (stars == 5f) {
                TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && "Rate this app".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            } else {
                TestEnv.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.feedbackET) != null);
                Dialog feedback = ShadowDialog.getLatestDialog();
                ((EditText) feedback.findViewById(R.id.feedbackET)).setText("Driver was rude");
                feedback.findViewById(R.id.submitFeedbackBtn).performClick();
                TestEnv.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ticket created: "));
            }
        }
    }

    @Test
    public void ticketFromCompletedTripShowsItsNumber() throws Exception {
        JSONObject trip = server.trip(tripAt("9811100005", 3));
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The home screen first starts a screen for the completed trip. Consuming that start here
        // keeps it from being taken for the issues screen below.
        TestEnv.waitFor(() -> shadowOf(home).getNextStartedActivity() != null); // the rating screen the status opens
        View r = row(openTrips(home, 1, R.id.tripCompletedRV));
        r.findViewById(R.id.reportIssueBtn).performClick();
        IssuesActivity issues = TestEnv.next(home, IssuesActivity.class);
        ((EditText) issues.findViewById(R.id.comment)).setText("Charged twice");
        issues.findViewById(R.id.reportIssueCL).performClick();
        TestEnv.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Ticket created: \\w+"));
        assertTrue(issues.isFinishing());
        // The toast text after the prefix is parsed as the ticket number. The ticket it names on
        // the server must carry the trip's driver and registration.
        JSONObject ticket = server.ticket(Integer.parseInt(ShadowToast.getTextOfLatestToast().substring("Ticket created: ".length())));
        assertEquals(trip.getString("driver"), ticket.getString("driver"));
        assertEquals(trip.getString("regno"), ticket.getString("regno"));
    }
}
