/*
 * Stand-in for the map renderer's Dot pattern item (Google Maps SDK, not a dependency).
 */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {

    public Dot() {
        super(0);
    }
}
