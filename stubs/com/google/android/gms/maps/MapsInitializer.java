/*
 * Stand-in for the map renderer's MapsInitializer (Google Maps SDK, not a dependency): the
 * stand-in map needs no set-up, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns 0 (success). */
    public static int initialize(Context context) {
        return 0;
    }
}
