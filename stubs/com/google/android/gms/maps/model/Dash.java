/*
 * Stand-in for the map renderer's Dash pattern item (Google Maps SDK, not a dependency).
 */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public Dash(float length) {
        super(length);
    }
}
