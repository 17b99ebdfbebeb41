/*
 * Static helpers for snackbars, network and email checks, hiding the keyboard and converting dp to
 * pixels; none of them keeps state.
 */
package net.solsavan.customer.uiutils;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.snackbar.Snackbar;
import com.solsavan.teutilslib.ConnectionDetector;

import net.solsavan.customer.SolsaVanApp;

/**
 * Small UI helpers shared by the screens.
 */
public class CommonUtils {

    public static void showSnackbar(Activity activity, String message) {
        // Returns quietly for a null or finishing activity, so late callbacks can call this
        // without checking first.
        if (activity == null || activity.isFinishing())
            return;
        View root = activity.findViewById(android.R.id.content);
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
    }

    public static boolean isNetworkAvailable() {
        return ConnectionDetector.getInstance(SolsaVanApp.getContext()).isConnectingToInternet();
    }

    public static boolean isEmailValid(String email) {
        // Null gives false instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyBoard(Activity activity) {
        // Nothing happens when no view has focus, since the window token comes from the focused
        // view.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPixel(int dp, Context context) {
        // The float result is truncated, e.g. at density 1.5, 10 dp gives 15 and 3 dp gives 4 (4.5
        // cut down).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
