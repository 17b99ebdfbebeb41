/*
 * Stand-in for the map renderer's UiSettings (Google Maps SDK, not a dependency): keeps the
 * settings the app makes.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControls, myLocationButton = true, scrollGestures = true, otherGestures = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        otherGestures = enabled;
    }

    // Getters for tests.

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    /** Zoom, tilt and rotate gestures (changed only through setAllGesturesEnabled). */
    public boolean isOtherGesturesEnabled() {
        return otherGestures;
    }
}
