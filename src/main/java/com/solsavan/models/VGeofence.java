/*
 * Reads one geofence definition from JSON into fields that its getters expose: type, radius in
 * metres, expiration, whether enter and exit transitions are enabled, and an optional centre
 * point. Parsing happens once in the constructor, and nothing changes the fields afterwards.
 */
package com.solsavan.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VGeofence {

    private static final String TAG="GeofenceModel";
    private static final String FENCE_TYPE="fencetype";
    private static final String EXPIRATION_MS="expiration";
    private static final String RADIUS="radius";
    private static final String ENTER_TRANSITION="entertransition";
    private static final String EXIT_TRANSITION="exittransition";
    private static final String LOCATION="loc";
    private String mFenceType;
    private float mRadiusInMtrs;
    /**
     * Default of 3600000 ms, which is one hour, used when the JSON has no expiration.
     */
    private long mExpirationTime=3600000;
    private boolean mEnterTransition=false;
    private boolean mExitTransition=false;
    /**
     * Set to true only after a two-element coordinates array is read. Until then the centre
     * latitude and longitude read 0.0, and hasLocation tells that apart from a real point.
     */
    private boolean mHasLoc;
    private double mLatitude;
    private double mLongitude;

    public boolean hasLocation() {
        return mHasLoc;
    }

    public double getCenterLatitude() {
        return mLatitude;
    }

    public double getCenterLongitude() {
        return mLongitude;
    }

    public String getFenceType() {
        return mFenceType;
    }

    public boolean getEnterTransitionEnabled() {
        return mEnterTransition;
    }

    public boolean getExitTransitionEnabled() {
        return mExitTransition;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public float getRadiusInMtrs() {
        return mRadiusInMtrs;
    }
    /**
     * A null object leaves every default in place.
     */
    public VGeofence(JSONObject geofenceJSON){
        parseJSON(geofenceJSON);
    }
    /**
     * The first JSONException or NumberFormatException stops parsing, so later keys keep their defaults.
     */
    private void parseJSON(JSONObject geofenceJSON){
        if(geofenceJSON==null){
            return;
        }
        try {
            if(geofenceJSON.has(FENCE_TYPE)){
                mFenceType=geofenceJSON.getString(FENCE_TYPE);
            }
            if(geofenceJSON.has(EXPIRATION_MS)){
                // Expiration and radius are read as text and then parsed, so a JSON number works
                // as well as a numeric string, for example "250" becomes a radius of 250.0f
                // metres. A non-numeric string throws NumberFormatException and ends parsing.
                String expirationTimeStr=geofenceJSON.getString(EXPIRATION_MS);
                mExpirationTime=Long.parseLong(expirationTimeStr);
            }
            if(geofenceJSON.has(RADIUS)){
                String radiusStr=geofenceJSON.getString(RADIUS);
                mRadiusInMtrs=Float.parseFloat(radiusStr);
            }
            if(geofenceJSON.has(ENTER_TRANSITION)){
                mEnterTransition=geofenceJSON.getBoolean(ENTER_TRANSITION);
            }
            if(geofenceJSON.has(EXIT_TRANSITION)){
                mExitTransition=geofenceJSON.getBoolean(EXIT_TRANSITION);
            }
            if(geofenceJSON.has(LOCATION)){
                JSONObject locationJSON=geofenceJSON.getJSONObject(LOCATION);
                if(locationJSON.has("coordinates")){
                    // GeoJSON order: [longitude, latitude]
                    JSONArray locationArr=locationJSON.getJSONArray("coordinates");
                    // Arrays of any other length are ignored and mHasLoc stays false. For example,
                    // [20.25, 10.5] gives latitude 10.5 and longitude 20.25.
                    if(locationArr.length()==2){
                        mLatitude=locationArr.getDouble(1);
                        mLongitude=locationArr.getDouble(0);
                        mHasLoc=true;
                    }
                }
            }
        } catch (JSONException | NumberFormatException ex) {

        }
    }
}
