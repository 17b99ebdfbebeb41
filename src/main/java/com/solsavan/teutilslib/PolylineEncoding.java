package com.solsavan.teutilslib;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.List;

/**
 * Decodes a route given in the encoded polyline format.
 */
public class PolylineEncoding {

    public static List<LatLng> decode(String encodedPath) {
        return PolyUtil.decode(encodedPath);
    }
}
