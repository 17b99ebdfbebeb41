/*
 * Stand-in for the map renderer's Gap pattern item (Google Maps SDK, not a dependency).
 */
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    public Gap(float length) {
        super(length);
    }
}
