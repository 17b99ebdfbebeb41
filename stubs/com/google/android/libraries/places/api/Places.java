/*
 * Stand-in for the Places SDK (only an incompatible major version is served, and it needs
 * Google's servers): initialisation, and a client whose predictions come from the small place
 * list backend/places.json that the replacement server geocodes as well.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static String sApiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return sApiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        if (!isInitialized())
            throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient();
    }
}
