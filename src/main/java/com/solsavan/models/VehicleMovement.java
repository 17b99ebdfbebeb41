/*
 * Builds a read-only record of a vehicle's movement from one server JSON object: the constructor
 * hands the object to parseJSON, which fills the private fields, and the getters only return them.
 * Parsing stops at the first JSONException or ParseException. That exception is logged rather than
 * thrown, so fields not yet reached keep their defaults.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VehicleMovement will return if vehicle is moving or not
 */

public class VehicleMovement {

    /**
     * Of these keys, parseJSON reads ID, STATUS, TO_ADDR, DIST, TOLOC and CREATED.
     */
    public static final String ID = "_id";
    public static final String RESULT = "result";
    public static final String TOLOC = "toloc";
    public static final String DIST = "dist";
    public static final String TO_ADDR = "toaddr";
    public static final String DEST_LAT = "destlat";
    public static final String DEST_LNG = "destlng";
    public static final String STATUS = "status";
    public static final String CREATED = "created";
    public static final String TRANSPORTREQUEST = "transportrequest";
    public static final String TRIPASSIGNED = "TRIPASSIGNED";

    public static final String MOVED     = "MOVED";
    public static final String MOVING    = "MOVING";
    public static final String NOTMOVING = "NOT MOVING";

    private String mstatus = "";
    private String mAddress = "";
    private Position mDestLoc = null;
    private float mDist = 0;
    private Date mCreated;

    private static final String TAG = "VehicleMovement";

    private String id;

    public VehicleMovement(JSONObject result) {
        parseJSON(result);
    }

    private void parseJSON(JSONObject object) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A missing _id throws here, so nothing else is read and every getter returns its
            // default.
            id = object.getString(ID);
            if (object.has(STATUS))
                mstatus = object.getString(STATUS);
            if (object.has(TO_ADDR)){
                String addr = object.getString(TO_ADDR);
                // org.json yields the text "null" for a JSON null, so that text is kept out of the
                // address.
                if (addr != null && !addr.equals("null"))
                    mAddress = addr;
            }
            if (object.has(DIST))
                mDist = (float) object.optDouble(DIST, 0);

            if (object.has(TOLOC)){
                JSONObject locObj = object.getJSONObject(TOLOC);
                if (locObj != null && locObj.has("coordinates")){
                    // coordinates are stored as [longitude, latitude]
                    JSONArray coordsAry = locObj.getJSONArray("coordinates");
                    // Only a pair is used, so [77.5, 12.9] gives latitude 12.9 and longitude 77.5;
                    // any other length leaves mDestLoc null.
                    if (coordsAry.length() == 2){
                        mDestLoc = new Position();
                        mDestLoc.setLatitude(coordsAry.getDouble(1));
                        mDestLoc.setLongitude(coordsAry.getDouble(0));
                    }
                }
            }

            if (object.has(CREATED)){
                // The pattern needs milliseconds and a literal Z read as UTC; a timestamp without
                // them throws ParseException and mCreated stays null.
                mCreated = dateFormat.parse(object.getString(CREATED));
            }
        } catch (JSONException jex){
            TELogger.log(Log.ERROR, TAG, object.toString() + "  " + jex.getMessage());
        } catch (ParseException pex){
            TELogger.log(Log.ERROR, TAG, pex.getMessage());
        }
    }

    public String getID() {
        return id;
    }

    public String getAddr(){
        return mAddress;
    }

    public float getDistance(){
        return mDist;
    }

    /**
     * Null unless toloc held a two-element coordinates array.
     */
    public Position getDestLoc(){
        return mDestLoc;
    }

    public String getStatus() {
        return mstatus;
    }

    public Date getCreatedTime() {
        return mCreated;
    }
}
