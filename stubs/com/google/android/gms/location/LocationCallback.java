/*
 * Stand-in for play-services-location's LocationCallback: hears the fixes the stand-in
 * FusedLocationProviderClient hands on from the platform LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
