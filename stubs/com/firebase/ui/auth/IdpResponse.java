/*
 * Stand-in for FirebaseUI auth's IdpResponse (sign-in screens, not served): the outcome of the
 * sign-in screen, carried in its result intent as extras.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public final class IdpResponse {

    private static final String EXTRA_PHONE = "com.firebase.ui.auth.standin.PHONE";
    private static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.standin.ERROR_CODE";
    private static final String EXTRA_ERROR_MESSAGE = "com.firebase.ui.auth.standin.ERROR_MESSAGE";

    private final String phoneNumber;
    private final FirebaseUiException error;

    private IdpResponse(String phoneNumber, FirebaseUiException error) {
        this.phoneNumber = phoneNumber;
        this.error = error;
    }

    /** The response in a sign-in screen's result intent, or null when there is none (e.g. back pressed). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null)
            return null;
        if (resultIntent.hasExtra(EXTRA_ERROR_CODE))
            return new IdpResponse(null, new FirebaseUiException(
                    resultIntent.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR),
                    resultIntent.getStringExtra(EXTRA_ERROR_MESSAGE)));
        if (resultIntent.hasExtra(EXTRA_PHONE))
            return new IdpResponse(resultIntent.getStringExtra(EXTRA_PHONE), null);
        return null;
    }

    /** The error of a failed sign-in, or null after a successful one. */
    public FirebaseUiException getError() {
        return error;
    }

    /** Stand-in only: the result intent of a successful phone sign-in. */
    static Intent successIntent(String phoneNumber) {
        return new Intent().putExtra(EXTRA_PHONE, phoneNumber);
    }

    /** Stand-in only: the result intent of a failed sign-in. */
    static Intent errorIntent(int errorCode, String message) {
        return new Intent().putExtra(EXTRA_ERROR_CODE, errorCode).putExtra(EXTRA_ERROR_MESSAGE, message);
    }
}
