/*
 * Stand-in for the map renderer's OnMapReadyCallback (Google Maps SDK, not a dependency).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
