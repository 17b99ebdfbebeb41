package net.solsavan.customer.trips;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import net.solsavan.customer.R;
import net.solsavan.customer.TestEnv;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.login.TermsConditionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TmpExploreTest {
    @Test
    public void explore() throws Exception {
        TestEnv.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestEnv.signIn("9811100099", "Explorer");
        java.lang.reflect.Method m = TripsFlowTest.class.getDeclaredMethod("book", String.class);
        m.setAccessible(true);
        TripsFlowTest t = new TripsFlowTest(); t.setUp();
        String id = (String) m.invoke(t, "9811100099");
        backend.BackendServer s = TestEnv.backend();
        s.assignTrip(id); s.startTrip(id); s.completeTrip(id);
        TestActivity home = Robolectric.buildActivity(TestActivity.class).setup().get();
        TripDetailsActivity d = TestEnv.next(home, TripDetailsActivity.class);
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.driverRatingBar) != null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("EXP texts " + TestEnv.visibleTexts(d));
        d.findViewById(R.id.tripCostBtn).performClick();
        BookingCostSplitActivity b = TestEnv.next(d, BookingCostSplitActivity.class);
        System.out.println("EXP split " + TestEnv.visibleTexts(b));
        d.findViewById(R.id.tapToViewInvoiceTV).performClick();
        TermsConditionsActivity tc = TestEnv.next(d, TermsConditionsActivity.class);
        System.out.println("EXP tc " + TestEnv.visibleTexts(tc));
        d.findViewById(R.id.proceedCL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
        System.out.println("EXP after mail " + TestEnv.visibleTexts(d) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.callDriverBtn).performClick();
        Intent call = shadowOf(d).getNextStartedActivity();
        System.out.println("EXP call " + call);
        d.findViewById(R.id.fab).performClick();
        System.out.println("EXP fab " + ShadowDialog.getLatestDialog());
    }
}
