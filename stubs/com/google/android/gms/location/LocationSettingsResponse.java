/*
 * Stand-in for play-services-location's LocationSettingsResponse: the answer when the host's
 * location is on.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
