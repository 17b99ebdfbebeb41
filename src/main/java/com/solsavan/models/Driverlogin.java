/*
 * Models a driver's login record and shift window. The constructor stores the caller's shift start
 * and end and stamps mLastUpdated. parseJSON may then replace the window with hour and minute
 * values from the JSON placed on the current day, moving one end by a day for overnight shifts.
 * isLoggedIn, isDutyRunning and getDuration read this state against the current time on each call,
 * so their answers change as time passes. A JSON error stops parsing at that point and keeps what
 * was read.
 */
package com.solsavan.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Driverlogin {

    private static final String TAG = "DrvDeduction";

    public static final String ID = "_id";
    public static final String DATE = "created";
    public static final String STATUS = "status";
    public static final String SHIFT_START = "shiftstart";
    public static final String SHIFT_END = "shiftend";
    public static final String ISBLOCKED = "isblocked";
    public static final String DURATION = "duration";
    public static final String SHIFT_HOUR = "hour";
    public static final String SHIFT_MINS = "mins";

    public String id;
    private Date mDate;
    private String mStatus;
    private Date mShiftStart;
    private Date mShiftEnd;
    private float mDuration;

    /**
     * Set once at construction and never changed, so getDuration counts minutes from when the
     * object was built.
     */
    private Date mLastUpdated;
    private boolean mIsBlocked;

    private JSONObject mDriverloginJSON;

    public Date getDate() {
        return mDate;
    }

    public boolean isLoggedIn(){
        // Status must equal ACTIVE ignoring case; a missing status counts as logged out.
        return (mStatus != null && mStatus.equalsIgnoreCase("ACTIVE"));
    }

    public boolean isBlocked() {
        return mIsBlocked;
    }

    public Date getShiftStart(){
        return mShiftStart;
    }
    public Date getShiftEnd(){
        return mShiftEnd;
    }

    public float getDuration(){
        Date now = new Date();
        float duration = mDuration;
        // While on duty, add the whole minutes elapsed since this object was created
        if(isLoggedIn() &&
                mShiftStart != null && mShiftEnd != null &&
                mShiftStart.getTime() <= now.getTime() && now.getTime() <= mShiftEnd.getTime()){
                // Long division keeps whole minutes only: with a stored duration of 30 and 7
                // minutes 40 seconds since construction, this returns 37. The window check here
                // includes the shift end.
                duration = duration + (now.getTime() - mLastUpdated.getTime())/(1*60*1000);
        }
        return duration;
    }

    public boolean isDutyRunning() {
        Date now = new Date();
        // Unlike getDuration, the shift end is excluded here, so at the exact end instant duty is
        // over.
        if(isLoggedIn() &&
                mShiftStart != null && mShiftEnd != null &&
                mShiftStart.getTime() <= now.getTime() && now.getTime() < mShiftEnd.getTime()){
            return true;
        }
        return false;
    }

    public Driverlogin(JSONObject driverloginJSON, Date startShift, Date endShift) {
        mDriverloginJSON = driverloginJSON;

        mDuration = 0;
        mStatus = null;
        mIsBlocked = false;
        mShiftStart = startShift;
        mShiftEnd = endShift;
        mLastUpdated = new Date();
        parseJSON();
    }

    private void parseJSON(){
        try{
            if(mDriverloginJSON.has(ID))
                this.id = mDriverloginJSON.getString(ID);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (mDriverloginJSON.has(DATE)) {
                String dateStr = mDriverloginJSON.getString(DATE);
                mDate = formatter.parse(dateStr);
            }

            if (mDriverloginJSON.has(STATUS)){
                mStatus = mDriverloginJSON.getString(STATUS);
            }

            if (mDriverloginJSON.has(SHIFT_START)){
                JSONObject startObj = mDriverloginJSON.getJSONObject(SHIFT_START);
                if(startObj.has(SHIFT_HOUR) && startObj.has(SHIFT_MINS)) {
                    int startHr = startObj.getInt(SHIFT_HOUR);
                    int startMin = startObj.getInt(SHIFT_MINS);
                    // Only hour and minute are set; the date, seconds and milliseconds come from
                    // the current time.
                    Calendar calStart = Calendar.getInstance();
                    calStart.set(
                            Calendar.HOUR_OF_DAY,
                            startHr);
                    calStart.set(Calendar.MINUTE, startMin);
                    mShiftStart = calStart.getTime();
                }
            }

            if (mDriverloginJSON.has(SHIFT_END)){
                JSONObject endObj =mDriverloginJSON.getJSONObject(SHIFT_END);
                if(endObj.has(SHIFT_HOUR) && endObj.has(SHIFT_MINS)) {
                    int endHr = endObj.getInt(SHIFT_HOUR);
                    int endMin = endObj.getInt(SHIFT_MINS);
                    Calendar calEnd = Calendar.getInstance();
                    calEnd.set(Calendar.HOUR_OF_DAY, endHr);
                    calEnd.set(Calendar.MINUTE, endMin);
                    // A shift ending earlier in the day than it starts runs past midnight
                    if (mShiftStart != null && calEnd.getTime().before(mShiftStart)) {
                        // For a shift of 22:00 to 06:00, at 02:00 the end today is still ahead, so
                        // the start moves back to yesterday's 22:00; at 23:00 the end moves to
                        // 06:00 tomorrow. The start compared here may be the constructor argument
                        // when the JSON has no shiftstart, which is why shiftstart is read first.
                        if (new Date().before(calEnd.getTime())) {
                            Calendar calPrevStart = Calendar.getInstance();
                            calPrevStart.setTime(mShiftStart);
                            calPrevStart.add(Calendar.DATE, -1);
                            mShiftStart = calPrevStart.getTime();
                        } else {
                            calEnd.add(Calendar.DATE, 1);
                        }
                    }
                    mShiftEnd = calEnd.getTime();
                }
            }

            if (mDriverloginJSON.has(DURATION)) {
                // Read as a whole number and stored as float; getDuration adds elapsed minutes to
                // it.
                mDuration = (float)(mDriverloginJSON.getLong(DURATION));
            }

            //If isblocked is missing then put false
            if (mDriverloginJSON.has(ISBLOCKED)){
                // optBoolean also gives false when the value is present but not a boolean.
                mIsBlocked = mDriverloginJSON.optBoolean(ISBLOCKED, false);
            }

        }catch (JSONException exp){
            System.out.println("Error::DriverLogin::JSONException::" + exp.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
