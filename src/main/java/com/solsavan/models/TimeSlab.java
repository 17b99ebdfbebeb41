/*
 * Holds one pricing slab read once from JSON: a time range, a distance cap, a per-km rate beyond
 * the cap and the slab's own rate. Every key is optional, and a missing key, or a null object,
 * leaves its field at zero.
 */
package com.solsavan.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlab {
	private float mTimeFrom;
	private float mTimeTo;
	private float mDistCap;
	private double mRateperkmaftercap;
	private double mTimeSlabRate;

	public static final String TIME_FROM = "timefrom";
    public static final String TIME_TO = "timeto";
    public static final String DIST_CAP = "distancecap";
    public static final String RATE_PER_KM_AFTER_CAP = "rateperkmaftercap";
    public static final String TIMESLAB_RATE = "timeslabrate";

	public TimeSlab(JSONObject timeSlabJSON) {
        constructSlabFromJSON(timeSlabJSON);
    }

    public float getTimeFrom() {
		return mTimeFrom;
	}

	public float getTimeTo() {
		return mTimeTo;
	}

	public float getDistCap() {
		return mDistCap;
	}

	public double getRatePerKMAfterCap() {
		return mRateperkmaftercap;
	}

    public double getSlabRate() {
        return mTimeSlabRate;
    }

    private void constructSlabFromJSON(JSONObject timeSlabJSON) {

        if(timeSlabJSON == null) return;

        try {

        	// Time and cap values go through getString and Float.parseFloat, so both 6 and "6.5"
        	// are accepted, giving 6.0 and 6.5; a non-numeric string throws NumberFormatException,
        	// which the JSONException catch below does not handle.
        	if(timeSlabJSON.has(TIME_FROM)) {
        		mTimeFrom = Float.parseFloat(timeSlabJSON.getString(TIME_FROM));
        	}

        	if(timeSlabJSON.has(TIME_TO))
        		mTimeTo = Float.parseFloat(timeSlabJSON.getString(TIME_TO));

        	if(timeSlabJSON.has(DIST_CAP))
        		mDistCap = Float.parseFloat(timeSlabJSON.getString(DIST_CAP));

        	if(timeSlabJSON.has(RATE_PER_KM_AFTER_CAP))
        		mRateperkmaftercap = timeSlabJSON.getDouble(RATE_PER_KM_AFTER_CAP);

            if(timeSlabJSON.has(TIMESLAB_RATE))
                mTimeSlabRate = timeSlabJSON.getDouble(TIMESLAB_RATE);

        } catch (JSONException e) {
            System.out.println("Error::TimeSlab::" + e.getMessage());
        }

    }
}
