/*
 * Stand-in for FirebaseUI auth's phone sign-in screen (sign-in service, not served). It signs in
 * the phone number it is given (the builder's default number, e.g. "+919876543210") into the
 * stand-in FirebaseAuth and finishes with RESULT_OK and an IdpResponse. Without a usable number it
 * finishes with RESULT_CANCELED and an IdpResponse carrying an error.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class SignInStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String number = getIntent().getStringExtra(AuthUI.EXTRA_DEFAULT_NUMBER);
        if (number != null && number.matches("\\+[1-9][0-9]{6,14}")) {
            FirebaseAuth.getInstance().signInWithPhoneNumber(number);
            setResult(RESULT_OK, IdpResponse.successIntent(number));
        } else {
            setResult(RESULT_CANCELED, IdpResponse.errorIntent(ErrorCodes.UNKNOWN_ERROR,
                    "not a phone number: " + number));
        }
        finish();
    }
}
