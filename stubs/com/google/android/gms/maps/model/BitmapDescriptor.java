/*
 * Stand-in for the map renderer's BitmapDescriptor (Google Maps SDK, not a dependency): names the
 * drawable resource a marker is drawn with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id (for tests). */
    public int getResourceId() {
        return resourceId;
    }
}
