/*
 * Stand-in for FirebaseUI auth's FirebaseUiException (sign-in screens, not served): the error of a
 * failed sign-in, with one of the ErrorCodes.
 */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
