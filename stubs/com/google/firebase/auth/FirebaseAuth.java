/*
 * Stand-in for Firebase Auth's FirebaseAuth (sign-in service, not served): one process-wide
 * instance that remembers the signed-in user. The sign-in screen stand-in
 * (com.firebase.ui.auth.SignInStandInActivity) signs users in through signInWithPhoneNumber.
 */
package com.google.firebase.auth;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Stand-in only (used by the sign-in screen stand-in): signs in a phone number such as "+919876543210". */
    public FirebaseUser signInWithPhoneNumber(String phoneNumber) {
        currentUser = new FirebaseUser(phoneNumber);
        return currentUser;
    }
}
