/*
 * Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig): developer mode off.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final boolean mDeveloperModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mDeveloperModeEnabled = builder.mDeveloperModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return mDeveloperModeEnabled;
    }

    /**
     * Lacks the SDK's setDeveloperModeEnabled, so this value cannot be set.
     */
    public static class Builder {
        private boolean mDeveloperModeEnabled;

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
