/*
 * Stand-in for play-services-location's LocationRequest. Play services deliver nothing under the
 * host (Robolectric), so the location classes the app uses are replaced by plain code that hands
 * on the platform LocationManager's fixes.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3_600_000L;
    long fastestInterval = 600_000L;
    int priority = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
