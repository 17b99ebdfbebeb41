/*
 * Stand-in for play-services-location's LocationSettingsStatusCodes (the status codes the app
 * reads from a failed settings check).
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    /** Settings are not met, but the user could change them (same value as the common status code). */
    public static final int RESOLUTION_REQUIRED = 6;
    /** Settings are not met and cannot be changed from the app. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
