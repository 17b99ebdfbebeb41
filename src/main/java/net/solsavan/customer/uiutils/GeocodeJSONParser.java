/*
 * Turns a geocoding response into one address object built from its first result. That object
 * holds the formatted address, with a landmark from the response put in front of it, plus the
 * city, state and postal code from the address components and the result's coordinates under
 * "loc". Parsing errors are logged rather than thrown, so callers get null for a null input, an
 * empty result list, or a failure before the address object is built.
 */
package net.solsavan.customer.uiutils;

import android.util.Log;

import com.solsavan.models.TransportRequestItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse the Google Geocoding result in JSON format
 */
public class GeocodeJSONParser {

    public static final String TAG = "DirnsParser";

    /**
     * Receives a JSONObject and returns the address object of the first result
     */
    public JSONObject parse(JSONObject jObject) {

        // A null input returns null at once, the same result a failed parse gives.
        if (jObject == null) {
            return null;
        }
        JSONObject addrObj = null;

        try {

            // getJSONArray throws when "results" is missing, which lands in the catch below and
            // returns null.
            JSONArray jGeoResults = jObject.getJSONArray("results");

            if (jGeoResults != null && jGeoResults.length() > 0) {
                // Only the first result is used; any later matches are ignored.
                JSONObject addressObj = (JSONObject) jGeoResults.get(0);
                JSONArray jaddressComponents = addressObj.getJSONArray("address_components");
                String formatted_address = addressObj.getString("formatted_address");
                // landmark is put in front of the address unless it is already part of it.
                if (jObject.has("landmark")) {
                    String landmark = jObject.getString("landmark");
                    // With landmark "Gate 2" and address "Main Rd, City", the text becomes "Gate
                    // 2,Main Rd, City". A landmark already found inside the address is not added
                    // again.
                    if (landmark != null && !landmark.isEmpty() && !formatted_address.contains(landmark)) {
                        formatted_address = landmark + "," + formatted_address;
                    }
                }
                JSONObject geoMetField = null;
                // Geometry is optional; without it no "loc" is added. A geometry that lacks
                // "location" throws and ends the whole parse.
                if (addressObj.has("geometry")) {
                    JSONObject geoMetrics = addressObj.getJSONObject("geometry");
                    geoMetField = geoMetrics.getJSONObject("location");
                }
                String city = null;
                String state = null;
                String pin = null;
                // imss starts empty rather than null and collects sublocality names in component
                // order, each preceded by a space. A level 2 "A" followed by a level 1 "B" gives "
                // A B".
                String imss = "";
                // When several components share a type, the last one wins for city, state and
                // postal code. Types that never appear leave those values null.
                for (int i = 0; i < jaddressComponents.length(); i++) {
                    JSONObject compObj = jaddressComponents.getJSONObject(i);

                    JSONArray compTypes = compObj.getJSONArray("types");
                    List<String> typesAry = new ArrayList<>();
                    for (int j = 0; j < compTypes.length(); j++) {
                        typesAry.add(compTypes.getString(j));
                    }
                    if (typesAry.contains("locality")) {
                        city = compObj.getString("long_name");
                    }
                    if (typesAry.contains("postal_code")) {
                        pin = compObj.getString("long_name");
                    }
                    if (typesAry.contains("administrative_area_level_1")) {
                        state = compObj.getString("long_name");
                    }
                    if (typesAry.contains("sublocality_level_2")) {
                        imss = imss + " " + compObj.getString("long_name");
                    }
                    if (typesAry.contains("sublocality_level_1")) {
                        imss = imss + " " + compObj.getString("long_name");
                    }
                }

                addrObj = TransportRequestItem.createAddrObject(formatted_address, imss, city, state, pin, null, null, false);
                // The coordinates are added only when both objects exist, so a result without
                // geometry returns an address with no "loc".
                if (addrObj != null && geoMetField != null) {
                    addrObj.put("loc", geoMetField);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return addrObj;
    }
}
