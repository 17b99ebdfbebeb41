/*
 * Stand-in for FirebaseUI auth's ErrorCodes (sign-in screens, not served): the error codes the app
 * reads from a failed sign-in.
 */
package com.firebase.ui.auth;

public final class ErrorCodes {

    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
