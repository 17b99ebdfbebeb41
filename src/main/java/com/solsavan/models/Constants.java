/*
 * Shared tuning values for location tracking and heartbeats, in metres and milliseconds as named,
 * plus JSON keys for GeoJSON-style points.
 */
package com.solsavan.models;

public class Constants {

    public static final float TRACKING_ACCURACY_METRES = 75;
    public static final float ACCURACY_METRES = 40;

    public static final float SMALLEST_DISPLACEMENT_METRES = 10;

    /**
     * 5*1000 is 5 seconds; the heartbeat interval 5*60*1000 is 300000 ms, five minutes.
     */
    public static final long LOCATION_UPDATE_INTERVAL_IN_MS = 5*1000;
    public static final long HEARTBEAT_INTERVAL_IN_MILLISECONDS = 5*60*1000;
    public static final float HEARTBEAT_DISPLACEMENT_METRES = 10;

    public static final float PROXIMITY_PICKUPDROP_METRES = 5;

    public static final String VALUE_POINT = "Point";
    public static final String TYPE = "type";
    public static final String COORDINATES = "coordinates";
    public static final String Setting = "setting";

    public static final String SUPPORT_NUMBER = "08000000000";



}
