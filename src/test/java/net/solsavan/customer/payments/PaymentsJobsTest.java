/*
 * Robolectric tests of the payment screens reached from the home screen's navigation drawer, run
 * against a BackendServer that each test both seeds (unpaid invoices, cashback) and reads back
 * (invoice status and balance, wallet balance). openDrawer builds a fresh TestActivity on a chosen
 * drawer entry. payOutstanding and confirmPaytm walk the chooser and confirmation dialogs in
 * order, and snackbarText reads the outcome off the decor view. PaytmPGService.setPaidForTests
 * decides whether a Paytm payment succeeds, and the After hook resets it to unpaid so no test
 * inherits another's setting.
 */
package net.solsavan.customer.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.paytm.pgsdk.PaytmPGService;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.R;
import net.solsavan.customer.TestEnv;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.rateplans.RatePlanInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

/** Payments, wallet, cashback and pricing from the home screen's drawer, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsJobsTest {

    @After
    public void unpaid() throws Exception {
        PaytmPGService.setPaidForTests(false);
        TestEnv.settle();
    }

    /**
     * The entry index picks the drawer item: these tests use 2 for dues and payment history, 3 for
     * wallet and cashback, and 4 for pricing. Idling the main looper for 300 ms lets the work
     * posted by the selection run before the caller looks for views.
     */
    private static TestActivity openDrawer(int entry) {
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        home.onNavigationDrawerSelected(entry);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return home;
    }

    /**
     * Uses List.contains, so it matches an exact text only. A longer string that merely contains
     * the target does not count.
     */
    private static boolean shows(TestActivity a, String text) {
        return TestEnv.visibleTexts(a).contains(text);
    }

    /** Answers the Paytm confirmation with YES. */
    private static void confirmPaytm() {
        // The dialog may appear later, so this waits for a latest dialog that is also showing
        // rather than reading it once. Without the isShowing check, an earlier dismissed dialog
        // could be clicked.
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Order matters here. The outstanding button opens a chooser dialog, the paytmTV entry in it
     * opens the confirmation, and confirmPaytm accepts that. The chooser is read right after the
     * click with no wait.
     */
    private static void payOutstanding(TestActivity home) {
        home.findViewById(R.id.payOutstandingBtn).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.findViewById(R.id.paytmTV).performClick();
        confirmPaytm();
    }

    /**
     * Returns null when no snackbar text view is attached. That lets the wait conditions compare a
     * constant with equals without their own null check.
     */
    private static String snackbarText(TestActivity a) {
        View sb = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return sb == null ? null : ((TextView) sb).getText().toString();
    }

    @Test
    public void payOutstandingFailsUnpaidThenSettlesWhenPaid() throws Exception {
        String c = "9100000028";
        TestEnv.signIn(c, "Dues Payer");
        BackendServer server = TestEnv.backend();
        // The returned invoice id is used later to read the balance and status straight from the
        // server.
        String inv = server.addUnpaidInvoice(c, 250);
        TestActivity home = openDrawer(2);
        TestEnv.waitFor(() -> shows(home, "Rs. 250.0"));
        // A blocked booking opens the same dues on PaymentDisplayActivity.
        PaymentDisplayActivity dues = Robolectric.buildActivity(PaymentDisplayActivity.class,
                new Intent(home, PaymentDisplayActivity.class)).setup().get();
        TestEnv.waitFor(() -> TestEnv.visibleTexts(dues).contains("Rs. 250.0"));

        // Payments are not marked paid at this point, so this attempt fails. Both the snackbar and
        // a toast report it, and the server balance stays at 250.
        payOutstanding(home);
        TestEnv.waitFor(() -> "Payment failed".equals(snackbarText(home)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment failed:"));
        assertEquals(250, server.invoice(inv).getDouble("balance"), 0.001);

        // After switching to paid, the same flow must mark the invoice paid and bring its balance
        // to 0 on the server.
        PaytmPGService.setPaidForTests(true);
        payOutstanding(home);
        TestEnv.waitFor(() -> "Payment successful".equals(snackbarText(home)));
        JSONObject settled = server.invoice(inv);
        assertEquals("paid", settled.getString("status"));
        assertEquals(0, settled.getDouble("balance"), 0.001);

        // The payment history tab lists the payment against the invoice.
        String invNo = settled.getString("invoiceid");
        // A new home activity reloads the payment screens. Page 1 of payVP is the history tab,
        // whose row must show the zero balance, the method and the invoice number read from the
        // server.
        TestActivity again = openDrawer(2);
        ((ViewPager) again.findViewById(R.id.payVP)).setCurrentItem(1);
        TestEnv.waitFor(() -> shows(again, "Rs. 0.0") && shows(again, "paytm") && shows(again, invNo));
    }

    @Test
    public void walletTopUpShowsBalanceAndUnusedMoneyIsRefunded() throws Exception {
        String c = "9100000029";
        TestEnv.signIn(c, "Wallet User");
        BackendServer server = TestEnv.backend();
        // Set before the screen opens so the single add-money confirmation succeeds. After that,
        // the server wallet is expected to hold 1000.
        PaytmPGService.setPaidForTests(true);
        TestActivity home = openDrawer(3);
        TestEnv.waitFor(() -> shows(home, "Rs. 0.0") && shows(home, "₹ 2500"));
        home.findViewById(R.id.addMoneyBtn).performClick();
        confirmPaytm();
        TestEnv.waitFor(() -> "Payment successful".equals(snackbarText(home)));
        assertEquals(1000, server.walletBalance(c), 0.001);

        // A reopened screen must show the new balance. The condition also checks that refundBtn
        // exists and is visible, since the wait has to cover it not being there yet.
        TestActivity again = openDrawer(3);
        TestEnv.waitFor(() -> shows(again, "Rs. 1000.0") && again.findViewById(R.id.refundBtn) != null
                && again.findViewById(R.id.refundBtn).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.refundBtn).performClick();
        // snackbarText is called twice in the condition. A null from the first call short-circuits
        // before startsWith runs.
        TestEnv.waitFor(() -> snackbarText(again) != null && snackbarText(again).startsWith("Refund of Rs. 1000.0"));
        assertEquals(0, server.walletBalance(c), 0.001);
    }

    @Test
    public void cashbackListsCreditsAndSumsOnlyUsableOnes() throws Exception {
        String c = "9100000031";
        TestEnv.signIn(c, "Cashback User");
        BackendServer server = TestEnv.backend();
        // The two credits differ in amount and in their second argument. The assertion below
        // expects both amounts listed but only the 80 credit counted in the balance.
        server.addCashback(c, 80, 10);
        server.addCashback(c, 50, -1);
        TestActivity home = openDrawer(3);
        ((ViewPager) home.findViewById(R.id.cashVP)).setCurrentItem(1);
        TestEnv.waitFor(() -> shows(home, "Rs. 80.0") && shows(home, "Rs. 50.0"));
        List<String> texts = TestEnv.visibleTexts(home);
        // The balance is taken as the text that follows the "Cashback balance" label in
        // visibleTexts order.
        assertEquals("Rs. 80.0", texts.get(texts.indexOf("Cashback balance") + 1));
    }

    @Test
    public void pricingListsCityPlansAndInfoShowsVehicleDimensions() throws Exception {
        TestEnv.signIn("9100000033", "Plan Reader");
        TestActivity home = openDrawer(4);
        TestEnv.waitFor(() -> shows(home, "Bike - 20 kg") && shows(home, "Rs. 60"));
        // The cast relies on the pricing fragment's root view being the RecyclerView itself. Three
        // city plans are expected.
        RecyclerView list = (RecyclerView) home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(3, list.getAdapter().getItemCount());

        // The booking card's info button sends the plan's JSON (here the city's pickup plan).
        JSONArray plans = ((JSONObject) TestEnv.call("GET", "/v1/app/users/rateplans/me?city=Bengaluru",
                new UserSessionManager(home, null, 0).getAuthToken(), null)).getJSONArray("rateplans");
        String pickup = null;
        // Picks the plan whose capacity is exactly 1.5. If several match, the last one wins; if
        // none match, pickup stays null.
        for (int i = 0; i < plans.length(); i++)
            if (plans.getJSONObject(i).getDouble("capacity") == 1.5)
                pickup = plans.getJSONObject(i).getJSONObject("rateplan").toString();
        RatePlanInfoActivity info = Robolectric.buildActivity(RatePlanInfoActivity.class,
                new Intent(home, RatePlanInfoActivity.class).putExtra("trip_rate_plan_wrapper", pickup)).setup().get();
        // Waits on the length field first, since the info screen may fill its views after setup.
        // The other fields are then read directly.
        TestEnv.waitFor(() -> "8 Ft".equals(((TextView) info.findViewById(R.id.vehicleLengthTV)).getText().toString()));
        assertEquals("5 Ft", ((TextView) info.findViewById(R.id.vehicleWidthTV)).getText().toString());
        assertEquals("6 Ft", ((TextView) info.findViewById(R.id.wheelbaseTextView)).getText().toString());
        assertEquals("1000 Kgs", ((TextView) info.findViewById(R.id.vehicleLoadTV)).getText().toString());
        assertTrue(TestEnv.visibleTexts(info).contains("Pickup 8ft - 1.5 ton"));
    }
}
