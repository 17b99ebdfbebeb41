/*
 * Stand-in for FirebaseUI auth's AuthUI (sign-in screens, not served): builds the intent of the
 * sign-in screen stand-in, SignInStandInActivity, which the app's manifest declares with an
 * intent filter for ACTION_SIGN_IN (category DEFAULT).
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {

    /** The action the sign-in screen stand-in answers. */
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.standin.SIGN_IN";
    static final String EXTRA_DEFAULT_NUMBER = "com.firebase.ui.auth.standin.DEFAULT_NUMBER";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class SignInIntentBuilder {
        private List<IdpConfig> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = new ArrayList<>(providers);
            return this;
        }

        /** The stand-in screen shows no logo. */
        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(ACTION_SIGN_IN);
            for (IdpConfig config : providers)
                if (config.defaultNumber != null)
                    intent.putExtra(EXTRA_DEFAULT_NUMBER, config.defaultNumber);
            return intent;
        }
    }

    /** A sign-in provider: only phone numbers are offered. */
    public static final class IdpConfig {
        final String defaultNumber;

        private IdpConfig(String defaultNumber) {
            this.defaultNumber = defaultNumber;
        }

        public static final class PhoneBuilder {
            private String defaultNumber;

            public PhoneBuilder setDefaultNumber(String number) {
                defaultNumber = number;
                return this;
            }

            /** The stand-in screen takes the default number as given, whatever its country. */
            public PhoneBuilder setWhitelistedCountries(List<String> countries) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig(defaultNumber);
            }
        }
    }
}
