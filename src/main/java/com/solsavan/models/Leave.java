/*
 * Reads one leave record from JSON (its _id, start date and optional reason) once in the
 * constructor; the getters only return the parsed fields. The static createLeave goes the other
 * way and builds the JSON body for a new leave, with nested driver and vehicle objects.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.ILeave;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leave model class
 */
public class Leave implements ILeave {


    private static final String TAG = "Payment";
    public static final String ID = "_id";
    /**
     * Holds the _id value and stays null when that key is missing.
     */
    public String id;
    public static final String LEAVEREASON = "leavereason";
    public static final String CONTACT = "contact";
    public static final String DATE = "startdate";
    public static final String DRIVER = "driver";
    public static final String DRIVERNAME = "drivername";
    public static final String VEHICLE = "vehicle";
    public static final String REGNO = "regno";

    private JSONObject mLeaveJSON;
    private Date mDate;
    private String mleavereason;

    public Leave(JSONObject jsonObj){
        mLeaveJSON = jsonObj;
        parseJSON();
    }

    /**
     * Reads run in the order _id, startdate, leavereason inside one try. A missing _id or
     * startdate, or a date not matching the pattern, ends parsing early and leaves the date and
     * reason null. The exception is printed and not rethrown.
     */
    private void parseJSON(){
        try {
            id = mLeaveJSON.getString(ID);
            // The pattern expects millisecond precision and a literal Z, and the next line reads
            // it as UTC. createLeave writes with the same pattern, so dates it produces parse back
            // here.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDate = format.parse(mLeaveJSON.getString(DATE));
            if(mLeaveJSON.has(LEAVEREASON))
                mleavereason = mLeaveJSON.getString(LEAVEREASON);
        } catch (JSONException e){
            System.out.println("Error::Leave::JSONException::"+e.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getLeaveReason(){
        return mleavereason;
    }

    @Override
    public Date getLeaveDate(){
        return mDate;
    }

    /**
     * startDate is formatted as UTC with the parse pattern, and a null startDate leaves out the
     * startdate key. The drivernumber argument is written as the vehicle's regno and vehicleid as
     * its _id. A JSONException while filling the object is logged, and the partly filled object is
     * still returned.
     */
    public static JSONObject createLeave(String drivernumber, String driverid, String vehicleid, String drivername,
                                         String leavereason, Date startDate) {
        JSONObject jobj = new JSONObject();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if(startDate != null)
                jobj.put(DATE, format.format(startDate));
            jobj.put(LEAVEREASON, leavereason);

            JSONObject driver = new JSONObject();
            driver.put(ID, driverid);
            driver.put(DRIVERNAME, drivername);
            jobj.put(DRIVER, driver);

            JSONObject vehicle = new JSONObject();
            vehicle.put(ID, vehicleid);
            vehicle.put(REGNO, drivernumber);
            jobj.put(VEHICLE, vehicle);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return jobj;
    }
}
