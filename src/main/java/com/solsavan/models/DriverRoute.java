/*
 * Holds one route point read from JSON: an address, a latitude and longitude taken from a
 * GeoJSON-style loc object, and a distance. Missing keys, a null object or a parse error leave the
 * defaults, a null address and zeros.
 */
package com.solsavan.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverRoute {
    public static final String TAG ="DriverRoute";


    public static final String ADDRESS = "addr";
    public static final String LOCATION = "loc";
    public static final String COORDINATES = "coordinates";
    public static final String DISTANCE = "dist";

    private float dist;
    private double latitude;
    private double longitude;
    private String address;

    public DriverRoute(JSONObject jsonObject) {
        parseDriverRoute(jsonObject);
    }

    private void parseDriverRoute(JSONObject jsonObject) {
        if (jsonObject == null) return;
        try {
            if (jsonObject.has(ADDRESS)) {
                this.address = jsonObject.getString(ADDRESS);
            }
            if (jsonObject.has(LOCATION)) {
                JSONObject locObj = jsonObject.getJSONObject(LOCATION);
                // An empty loc object is skipped without looking for coordinates.
                if (locObj != null && locObj.length() > 0) {
                    if (locObj.has(COORDINATES)) {
                        JSONArray coordsArr = locObj.getJSONArray(COORDINATES);
                        // Coordinates are stored as [longitude, latitude]
                        if (coordsArr.length() == 2) {
                            // For loc coordinates [77.5, 12.9] this gives latitude 12.9 and
                            // longitude 77.5; arrays of any other length leave both at 0.
                            this.latitude = coordsArr.getDouble(1);
                            this.longitude = coordsArr.getDouble(0);
                        }
                    }
                }
            }
            if(jsonObject.has(DISTANCE)){
                // Read last and narrowed to float, so an error in addr or loc leaves dist at 0.
                this.dist = (float)jsonObject.getDouble(DISTANCE);
            }

        } catch (JSONException exp) {
            System.out.println("Error::DriverRoute::JSONException::" + exp.getMessage());
        }
    }

    public float getDist(){
        return this.dist;
    }
    public double getLatitude(){
        return this.latitude;
    }

    public double getLongitude(){
        return this.longitude;
    }

    public String getAddress() {
        return this.address;
    }
}
