/*
 * Tests the Confirm booking screen through to TripSearch, checking the trip records the test
 * BackendServer holds. openConfirm builds Confirm the way Book Now does: it waits for the home
 * screen to load the user, builds the pickup/drop wrapper, stores a trip JSON in the
 * UserSessionManager, fetches the rate plan's offers from the server and launches the activity
 * with them. bookNow and bookCash build on a Confirm from openConfirm. The static home field is
 * set by openConfirm and reused by the reorder test. Remote-config values changed by a test are
 * restored in finally.
 */
package net.solsavan.customer.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Spinner;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Offers;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.TestEnv;
import net.solsavan.customer.home.DropLocationAddressObject;
import net.solsavan.customer.home.LocationWrapperObject;
import net.solsavan.customer.home.PickUpAddressObject;
import net.solsavan.customer.home.ReceiverAddressActivity;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.offers.OffersActivity;
import net.solsavan.customer.easycash.AddWalletActivity;
import net.solsavan.customer.payments.PaymentDisplayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConfirmBookingTest {

    /**
     * A fresh handle from TestEnv.backend before each test, used to read and change trips and
     * invoices.
     */
    private BackendServer server;
    /**
     * Static because the static openConfirm sets it; each call replaces the previous home.
     */
    private static TestActivity home;

    @After
    public void tearDown() throws Exception {
        TestEnv.settle();
    }

    @Before
    public void setUp() {
        server = TestEnv.backend();
    }

    /** Signs in, lets the home screen load the user, then opens Confirm as Book Now does (MG Road -> Koramangala, mini truck). */
    static ConfirmBookingNewActivity openConfirm(String contact) throws Exception {
        SolsaVanApp app = (SolsaVanApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home = Robolectric.buildActivity(TestActivity.class).setup().get();
        TestEnv.waitFor(() -> app.getUser_2() != null);
        // Each place's JSON text is stored in the address object, and its autocompaddr is stored
        // as the display address.
        JSONObject pick = new JSONObject().put("autocompaddr", "MG Road, Shanthala Nagar, Ashok Nagar, Bengaluru, Karnataka 560001, India").put("city", "Bengaluru");
        JSONObject drop = new JSONObject().put("autocompaddr", "80 Feet Road, Koramangala 5th Block, Bengaluru, Karnataka 560095, India").put("city", "Bengaluru");
        List<DropLocationAddressObject> drops = new ArrayList<>();
        drops.add(new DropLocationAddressObject(12.9352, 77.6245, drop.toString(), drop.getString("autocompaddr")));
        // The rate plan id matches the one the offers are fetched for below.
        LocationWrapperObject wrapper = new LocationWrapperObject(new PickUpAddressObject(12.9755, 77.6066, pick.toString(), pick.getString("autocompaddr")), drops);
        wrapper.setRatePlanId("rp-blr-tata-ace");
        wrapper.setMultiDrop(false);
        // GeoJSON order is longitude then latitude, so 77.6066 comes before 12.9755, the reverse
        // of the PickUpAddressObject arguments.
        JSONObject pickLoc = new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(77.6066).put(12.9755)).put("accurate", true);
        UserSessionManager session = new UserSessionManager(app, null, 0);
        JSONObject trip = TransportRequestItem.createTransportRequestItem(new Date(), session.getUserDetails().get("userid"), "Asha", contact,
                TransportRequestItem.TransportType.SINGLE, session.getAltContact(), null, session.getGoodsDesc(), 0.75, pick,
                new JSONArray().put(drop), LocationWrapperObject.buildDropLocJSONArr(drops), pickLoc, 6, 0, 25, true, false, false, null, "rp-blr-tata-ace");
        // The trip JSON is stored in the session before Confirm is built.
        session.setTrackingTranReqJSONStr(trip.toString());
        // the offers of the chosen plan card (BottomVehicleFragment loads them from B4)
        Offers offers = new Offers((JSONArray) TestEnv.call("GET", "/v1/app/offers/customer/"
                + session.getUserDetails().get("userid") + "/rp-blr-tata-ace", session.getAuthToken(), null));
        Intent intent = new Intent(app, ConfirmBookingNewActivity.class).putExtra("offers_wrapper", offers)
                .putExtra("trip_creation_type", "new_trip").putExtra("location_wrapper", wrapper);
        return Robolectric.buildActivity(ConfirmBookingNewActivity.class, intent).setup().get();
    }

    /** Taps Book Now and Yes on the confirmation dialog. */
    static void bookNow(ConfirmBookingNewActivity confirm) {
        confirm.findViewById(R.id.bookNowCL).performClick();
        // Waits until the confirmation dialog exists and has inflated its Yes button.
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yesBtn) != null);
        TextView payMethod = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paymethodTV);
        // The payment line must read CASH or ONLINE; a mismatch prints the actual text.
        assertTrue(payMethod.getText().toString(), payMethod.getText().toString().matches("Payment method: (CASH|ONLINE)"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yesBtn).performClick();
    }

    /** Books on CASH from a freshly opened Confirm screen and returns the TripSearch screen it opens. */
    static TripSearchNewActivity bookCash(ConfirmBookingNewActivity confirm) {
        // Rs. 288.0 is the 338 estimate less the 50 of the auto-applied FIRST50, so the wait ends
        // once the offer is applied.
        TestEnv.waitFor(() -> TestEnv.visibleTexts(confirm).contains("Rs. 288.0"));
        bookNow(confirm);
        return TestEnv.next(confirm, TripSearchNewActivity.class);
    }

    /** The host's contacts provider, holding one contact with a phone number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c;
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[]{"+91 98450-12345"});
            } else {
                c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[]{"7", "1", "Ravi Kumar"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cashBookingWithReceiverContactReachesTripSearchAndServerHoldsItUnassigned() throws Exception {
        TestEnv.signIn("9000019001", "Asha");
        ConfirmBookingNewActivity confirm = openConfirm("9000019001");
        // estimate 338 for 6 km on the mini truck, the listed offer FIRST50 auto-applied
        TestEnv.waitFor(() -> TestEnv.visibleTexts(confirm).contains("Rs. 288.0"));
        assertTrue(TestEnv.visibleTexts(confirm).toString(), TestEnv.visibleTexts(confirm).contains("ONLINE"));

        // Registers the provider under the contacts authority so the app's contact lookups reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        confirm.findViewById(R.id.addReceiverContactBtn).performClick();
        ShadowActivity.IntentForResult toReceivers = shadowOf(confirm).getNextStartedActivityForResult();
        ReceiverAddressActivity receivers = Robolectric.buildActivity(ReceiverAddressActivity.class, toReceivers.intent).setup().get();
        RecyclerView rows = receivers.findViewById(R.id.dropLocationRV);
        // The first drop row's button starts an ACTION_PICK for a contact.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.alternateNumberAddBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(receivers).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked URI ends in 7, the _ID the provider returns.
        shadowOf(receivers).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        shadowOf(Looper.getMainLooper()).idle();
        // The provider's "+91 98450-12345" is shown as "9845012345".
        assertTrue(TestEnv.visibleTexts(receivers).contains("9845012345"));
        receivers.findViewById(R.id.doneCL).performClick();
        // The receiver screen replies with result code 700, which is passed to Confirm.
        assertEquals(700, shadowOf(receivers).getResultCode());
        shadowOf(confirm).receiveResult(toReceivers.intent, 700, shadowOf(receivers).getResultIntent());

        shadowOf(confirm).clearNextStartedActivities(); // the screens started for results above
        TripSearchNewActivity search = bookCash(confirm);
        JSONObject trip = server.trips("9000019001").get(0);
        assertEquals("UNASSIGNED", trip.getString("status"));
        assertEquals("CASH", trip.getString("paymt"));
        assertEquals("FIRST50", trip.optString("discname"));
        // The number and name saved on the first drop are the contact's, as shown on the receiver
        // screen.
        assertEquals("9845012345", trip.getJSONArray("dropaddr").getJSONObject(0).getString("dropcontact"));
        assertEquals("Ravi Kumar", trip.getJSONArray("dropaddr").getJSONObject(0).getString("dropcustomername"));
        assertTrue(TestEnv.visibleTexts(search).contains(trip.getString("tid")));

        // The booking confirmation push keeps the screen waiting; the push of the assignment goes home
        TestEnv.push("customer@fcm.example", "title", "SolsaVan Booking Confirmation", "msg", "Booked");
        // After the confirmation push, TripSearch starts nothing.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        String regno = server.assignTrip(trip.getString("_id")).getString("regno");
        // A push whose data has msgtype VIEW_TRIP and the trip id sends TripSearch back to
        // TestActivity.
        TestEnv.push("customer@fcm.example", "title", "Vehicle assigned", "msg", regno + " is on its way",
                "data", new JSONObject().put("msgtype", "net.solsavan.customer.VIEW_TRIP").put("id", trip.getString("_id")).toString());
        assertEquals(TestActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    /** TripSearch counts down customer_assign_wait, then shows "not found"; cancelling sends the reason and goes home. */
    @Test
    public void tripSearchCountsDownThenCancelsWithAReason() throws Exception {
        // Set to 3000 only while booking; finally puts back 900000 so later tests get the long
        // wait.
        FirebaseRemoteConfig.publish("customer_assign_wait", "3000");
        TripSearchNewActivity search;
        try {
            TestEnv.signIn("9000021001", "Asha");
            search = bookCash(openConfirm("9000021001"));
        } finally {
            FirebaseRemoteConfig.publish("customer_assign_wait", "900000");
        }
        assertEquals(View.VISIBLE, search.findViewById(R.id.tripAssignCounterTV).getVisibility());
        // Sleeps 3.5 s, longer than the 3000 wait set above.
        Thread.sleep(3500);
        // Robolectric does not report the window visible to the Chronometer, so its ticks wait for this
        search.findViewById(R.id.tripAssignCounterTV).dispatchWindowVisibilityChanged(View.VISIBLE);
        // Lets the Chronometer ticks queued on the main looper run for two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, search.findViewById(R.id.tripAssignCounterTV).getVisibility());
        assertTrue(TestEnv.visibleTexts(search).contains(search.getString(R.string.msg_vehicle_notfound)));

        // The first tap opens the cancel dialog and, until that dialog is cancelled, leaves the
        // button disabled.
        search.findViewById(R.id.cancelTripBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // closed by back or a tap outside: the button works again
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.findViewById(R.id.cancelTripBtn).isEnabled());
        search.findViewById(R.id.cancelTripBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.reportReasonSP)).setSelection(1);
        dialog.findViewById(R.id.cancelTripBtn).performClick();
        // Cancelling finishes with a start of TestActivity, which may take a server round trip.
        TestEnv.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals(TestActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        JSONObject trip = server.trips("9000021001").get(0);
        assertEquals("CANCELED", trip.getString("status"));
        assertEquals("Driver is late", trip.getString("cancelreason"));
    }

    /** Repeat from the trip list (BaseActivity.onReorder) reorders the old trip and TripSearch shows the new one. */
    @Test
    public void repeatedBookingShowsItsNewTrip() throws Exception {
        TestEnv.signIn("9000019004", "Asha");
        bookCash(openConfirm("9000019004"));
        // The trip is taken through assign, start and complete so it is a finished trip to repeat.
        String oldId = server.trips("9000019004").get(0).getString("_id");
        server.assignTrip(oldId);
        server.startTrip(oldId);
        server.completeTrip(oldId);
        // Uses the home screen built by openConfirm above.
        home.onReorder(new TransportRequestItem(server.trip(oldId)));
        ConfirmBookingNewActivity confirm = TestEnv.next(home, ConfirmBookingNewActivity.class);
        TestEnv.waitFor(() -> ((TextView) confirm.findViewById(R.id.fareTV)).getText().length() > 0);
        bookNow(confirm);
        TripSearchNewActivity search = TestEnv.next(confirm, TripSearchNewActivity.class);
        // Index 0 must be the new trip, since it carries reorderof pointing to the old one.
        JSONObject trip = server.trips("9000019004").get(0);
        assertEquals(oldId, trip.getString("reorderof"));
        assertEquals("UNASSIGNED", trip.getString("status"));
        assertTrue(TestEnv.visibleTexts(search).contains(trip.getString("tid")));
    }

    /** Unpaid dues at the limit are offered PaymentDisplayActivity; ONLINE beyond the wallet is sent to add money. */
    @Test
    public void blockedCustomerIsOfferedPaymentAndOnlineWithoutBalanceGoesToAddMoney() throws Exception {
        TestEnv.signIn("9000019002", "Asha");
        // Three unpaid invoices of 100 make the 300.0 outstanding the dues dialog shows.
        for (int i = 0; i < 3; i++)
            server.addUnpaidInvoice("9000019002", 100);
        ConfirmBookingNewActivity confirm = openConfirm("9000019002");
        TestEnv.waitFor(() -> TestEnv.visibleTexts(confirm).contains("Rs. 288.0"));
        // The latest dialog is the unpaid-dues one, shown once the fare is loaded.
        AlertDialog unpaid = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) unpaid.findViewById(R.id.outstandingAmountText)).getText().toString().contains("300.0"));
        unpaid.findViewById(R.id.unpaidPayBtn).performClick();
        Intent pay = shadowOf(confirm).getNextStartedActivityForResult().intent;
        assertEquals(PaymentDisplayActivity.class.getName(), pay.getComponent().getClassName());
        // The dues dialog is closed by hand so the booking steps can go on without paying.
        unpaid.dismiss();

        RecyclerView modes = confirm.findViewById(R.id.paymentRV);
        // Selects the second payment mode, which this test treats as ONLINE.
        modes.findViewHolderForAdapterPosition(1).itemView.performClick();
        confirm.findViewById(R.id.bookNowCL).performClick();
        AlertDialog wallet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Insufficient Balance", ((TextView) wallet.findViewById(R.id.unpaidTitleTV)).getText().toString());
        wallet.findViewById(R.id.unpaidPayBtn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(confirm).getNextStartedActivityForResult();
        assertEquals(AddWalletActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(304, add.requestCode);
        // The amount is the 288 fare plus the 300 dues: 588.0.
        assertEquals(588.0, add.intent.getDoubleExtra("payment_amount", 0), 0.01);
        // No trip is created while the wallet is short.
        assertTrue(server.trips("9000019002").isEmpty());
    }

    /** Removes the applied offer, opens Offers, applies the listed offer at row (or the typed code when row < 0). */
    private static void applyOffer(ConfirmBookingNewActivity confirm, int row, String code) {
        // Removes the applied offer first, so each call starts from the 338 fare without a
        // discount.
        confirm.findViewById(R.id.cancelIV).performClick();
        confirm.findViewById(R.id.offersCL).performClick();
        ShadowActivity.IntentForResult started = shadowOf(confirm).getNextStartedActivityForResult();
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, started.intent).setup().get();
        assertTrue(TestEnv.visibleTexts(offers).containsAll(Arrays.asList("FIRST50", "TRUCK10")));
        if (row >= 0) {
            ((RecyclerView) offers.findViewById(R.id.offersRV)).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.offerApplyBtn).performClick();
        } else {
            ((EditText) offers.findViewById(R.id.promoCodeET)).setText(code);
            offers.findViewById(R.id.applyPromoBtn).performClick();
        }
        // Applying a listed offer or a code finishes Offers, whose result is then given to
        // Confirm.
        assertTrue(offers.isFinishing());
        shadowOf(confirm).receiveResult(started.intent, shadowOf(offers).getResultCode(), shadowOf(offers).getResultIntent());
    }

    @Test
    public void offersAndCouponsAreCheckedByTheServer() throws Exception {
        TestEnv.signIn("9000019003", "Asha");
        ConfirmBookingNewActivity confirm = openConfirm("9000019003");
        TestEnv.waitFor(() -> TestEnv.visibleTexts(confirm).contains("Rs. 288.0"));
        // 10 % of 250 is 25, and 338 less 25 gives Rs. 313.0.
        applyOffer(confirm, 1, null); // TRUCK10: 10 % of the 250 minimum fare
        TestEnv.waitFor(() -> TestEnv.visibleTexts(confirm).contains("Rs. 313.0"));
        // The code is typed in lower case; 338 less 100 gives Rs. 238.0.
        applyOffer(confirm, -1, "save100");
        TestEnv.waitFor(() -> TestEnv.visibleTexts(confirm).contains("Rs. 238.0"));
        applyOffer(confirm, -1, "NOSUCH");
        TestEnv.waitFor(() -> "Coupon NOSUCH is not valid".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected code leaves no discount, so the full 338 remains.
        assertTrue(TestEnv.visibleTexts(confirm).contains("Rs. 338.0"));
    }
}
