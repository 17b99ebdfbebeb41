package net.solsavan.customer.uiutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.notifications.TENotification;
import net.solsavan.customer.trips.TripDetailsActivity;

/**
 * Opens the screen a "click_action" names, as set by a tapped notification or a refer link.
 */
public class ClickActionHelper {

    public static final String ACTION_REFER_CUSTOMER = "net.solsavan.customer.REFER_CUSTOMER";

    /**
     * Drawer position of refer and earn on the home screen.
     */
    private static final int NAV_REFER_EARN = 6;

    /**
     * finishCaller closes the calling activity after the target screen is started. The home
     * screen passes false, since it stays under the trip screen and hosts the refer screen itself.
     */
    public static void startActivity(String clickAction, Bundle extras, Activity activity, boolean finishCaller) {
        if (clickAction == null || activity == null) {
            return;
        }

        if (clickAction.equals(ACTION_REFER_CUSTOMER)) {
            if (activity instanceof TestActivity) {
                // The home screen switches its content the same way its drawer does.
                ((TestActivity) activity).onNavigationDrawerSelected(NAV_REFER_EARN);
            } else {
                Intent homeIntent = new Intent(activity, TestActivity.class);
                homeIntent.putExtra(TEKeys.CLICK_ACTION_INTENT, clickAction);
                activity.startActivity(homeIntent);
            }
        } else if (clickAction.equalsIgnoreCase(TENotification.NOTIF_TYPE_VIEW_TRIP)
                || clickAction.equalsIgnoreCase(TENotification.NOTIF_TYPE_RATE_TRIP)) {
            // The trip screen offers the rating itself once the trip is loaded.
            Intent tripIntent = new Intent(activity, TripDetailsActivity.class);
            if (extras != null) {
                tripIntent.putExtra(TEKeys.TRIP_ID, extras.getString(TEKeys.TRIP_ID));
            }
            activity.startActivity(tripIntent);
        } else {
            return;
        }

        if (finishCaller) {
            activity.finish();
        }
    }
}
