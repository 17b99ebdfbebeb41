/*
 * Stand-in for the map renderer's PatternItem (Google Maps SDK, not a dependency): one element of a
 * stroke pattern.
 */
package com.google.android.gms.maps.model;

public abstract class PatternItem {

    final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
