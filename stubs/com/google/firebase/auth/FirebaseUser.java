/*
 * Stand-in for Firebase Auth's FirebaseUser (sign-in service, not served): a user signed in with a
 * phone number. Its ID token is signin.IdTokens.sign(phoneNumber), which the replacement backend
 * checks against the contact.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import signin.IdTokens;

public final class FirebaseUser {

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** A stable id derived from the phone number. */
    public String getUid() {
        return "phone-" + phoneNumber.replace("+", "");
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(IdTokens.sign(phoneNumber)));
    }
}
