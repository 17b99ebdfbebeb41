/*
 * Wraps one vehicle JSON document: the constructor sets defaults for the tracking and feature
 * settings, then parseVehicleJSON copies every field that is present into typed members, which the
 * getters return. The wrapped JSONObject itself is kept, so setLatAndLng changes its coordinates
 * array as well as the cached latitude and longitude. Static helpers build or patch JSON to send:
 * a minimal object with id and location, a one-field update document, and in-place position,
 * battery and monitoring updates. Every method here stores coordinates as [longitude, latitude],
 * at index 0 and then index 1.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {

    public static final String TAG = "Vehicle";

    /**
     * Top-level keys of the vehicle document; ID and VEHICLEJSON_ID are the same "_id" key.
     */
    public static final String ID = "_id";
    public static final String REGNO = "regno";
    public static final String MODEL = "model";
    public static final String CAPACITY = "capacity";
    public static final String CITY = "city";
    public static final String STATUS = "status";
    public static final String ATTACHMENT_TYPE = "attachmenttype";
    public static final String RC_IMG = "rcimg";
    public static final String FC_IMG = "fcimg";
    public static final String INS_IMG = "insuranceimg";
    public static final String CELL_MODEL = "cell";
    public static final String IMEI_NUM = "imeinum";
    public static final String SIM_NUM = "simnum";
    public static final String APP_VERSION = "appversion";
    public static final String OS_VERSION = "osv";
    public static final String BATTERY_LVL = "appbatt";
    public static final String SETTINGS = "settings";
    /**
     * Keys read from inside the settings object. The two "enabled" constants share a name without
     * clashing because each is looked up in its own sub-object, assignedmonitoring or debug. The
     * wait-auto-off enabled and distance keys are likewise read from the waitautoff sub-object.
     */
    public static final String SETTINGS_TRACKING_ACCURACY = "trackingaccuracymetres";
    public static final String SETTINGS_TRACKING_FREQUENCY = "trackingfreq";
    public static final String SETTINGS_IDLE_TRACKING_FREQUENCY = "idletrackingfreq";
    public static final String SETTINGS_ASSIGNED_MONITORING = "assignedmonitoring";
    public static final String SETTINGS_ASSIGNED_MONITORING_ENABLED = "enabled";
    public static final String SETTINGS_ASSIGNED_MONITORING_FREQUENCY = "monitoringfrequency";
    public static final String SETTINGS_ROUTEERROR_THRESHOLD = "routeerrormetres";
    public static final String SETTINGS_WAIT_AUTO_OFF_ENABLED = "waitautoffenabled";
    public static final String SETTINGS_WAIT_AUTO_OFF_DISTANCE = "waitautoffdistance";
    public static final String SETTINGS_HB_DISPLACEMENT = "hbdisp";
    public static final String SETTINGS_CC = "cc";
    public static final String SETTINGS_DEBUG = "debug";
    public static final String SETTINGS_DEBUG_ENABLED = "enabled";
    public static final String SETTINGS_DEBUG_URL = "url";
    public static final String SETTINGS_WAIT_AUTO_OFF = "waitautoff";
    public static final String SETTINGS_STATIONARY_FILTER = "stationaryfilter";
    public static final String SETTINGS_GEOFENCE_ENABLED = "geofenceenabled";
    public static final String SETTINGS_TRIPCOMPLETIONREQ_TIMEOUT = "tripcompletionreqtimeout";
    public static final String SETTINGS_STARTPROXIMITYENABLED = "startproximityenabled";
    public static final String SETTINGS_PICKUPCASHCOL_ENABLED = "pickupcashcolenabled";

    public static final String DRIVER = "driver";
    /**
     * Known string values for attachment type, load area, status and category; parseVehicleJSON
     * stores whatever strings arrive without checking them against these.
     */
    public static final String ATTACHMENTTYPE_ATTACHED = "ATTACHED";
    public static final String ATTACHMENTTYPE_ONDEMAND = "ON_DEMAND";
    public static final String LOADAREATYPE_OPEN = "OPEN";
    public static final String LOADAREATYPE_CONTAINER = "CONTAINER";
    public static final String LOADAREATYPE_TARPAUL = "TARPAUL";
    public static final String LOADAREATYPE_ANY = "ANY";
    public static final String ADDRESS = "originaddr";
    public static final String ADDRESS_ADDR = "autocompaddr";
    public static final String ASSIGNMENT_PREF_POINTS = "assignmentpreferencepoints";

    public static final String AVAILABLE_STATUS = "AVAILABLE";
    public static final String UNAVAILABLE_STATUS = "UNAVAILABLE";
    public static final String IN_USE_STATUS = "IN_USE";

    public static final String VEHICLE_CATEGORY_BIKE = "BIKE";
    public static final String VEHICLE_CATEGORY_MINITRUCK = "MINI_TRUCK";

    /**
     * Keys that the static helpers write back into a vehicle document when position or monitoring
     * state changes.
     */
    public static final String VEHICLEJSON_ID = "_id";
    public static final String VEHICLEJSON_LOC = "loc";
    public static final String VEHICLEJSON_LOC_COORDINATES = "coordinates";
    public static final String VEHICLEJSON_LOC_TS = "locts";
    public static final String VEHICLEJSON_MONTYPE = "montype";
    public static final String VEHICLEJSON_MONTYPE_ID = "montypeid";
    public static final String VEHICLEJSON_MONSTART = "monstart";
    public static final String VEHICLEJSON_DESTLOC = "destloc";

    //vehicle model details
    public static final String VEHICLEMODEL = "vehiclemodel";
    /**
     * These are read from the nested vehiclemodel object, so a top-level model or capacity key
     * does not set getModel or getCapacity.
     */
    public static final String VEHICLEMODEL_MODEL = "model";
    public static final String VEHICLEMODEL_CAPACITY = "capacity";

    /**
     * The constructor gives each settings field a default, and parseVehicleJSON overwrites only
     * those whose keys appear under settings.
     */
    private long mTrackingFreq;
    private long mIdleTrackingFreq;
    /**
     * Distances and accuracy are floats but are parsed with getInt, which truncates a fraction:
     * 12.7 in the JSON is stored as 12.0.
     */
    private float mRouteErrorMtrs;
    private float mTrackingAccuracyMtrs;
    private boolean mProxStartEnabled;
    private boolean mAssignedMonitoringEnabled;
    private boolean mWaitAutoOffMonitoringEnabled;
    private float mWaitAutoOffDistance;
    private float mTripCompletionTimeout;
    private float mHBDisp;
    private boolean mStationaryFltrEnabled;
    private boolean mPickupcashCollEnabled;
    private String mCCNum;
    private boolean mDebugEnabled;
    private String mDebugURL;
    private boolean mGeofencesEnabled;
    public String getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.mVehicleId = vehicleId;
    }

    private String mVehicleId;
    private String mregno;
    private String mmodel;
    private String mStatus;
    /**
     * The document passed to the constructor, not a copy, so edits made by setLatAndLng are
     * visible to any other holder of that object.
     */
    private JSONObject mvehicleJSON;
    /**
     * The loc sub-object of mvehicleJSON; it stays null when the document has no loc.
     */
    private JSONObject mvehicleLocJSON;
    private double mlatitiude;
    private double mlongitude;
    private String mAttachmentType;
    private double mcapacity;
    private String mCity;
    private String mRcImg;
    private String mFCImg;
    private String mInsImg;
    private String mDriverId;
    private String mStandAddress;
    /**
     * Stays 0 when the document lacks assignmentpreferencepoints.
     */
    private int mAssgnmentPrefScore;

    public double getLatitiude() {
        return mlatitiude;
    }
    public boolean getDebugEnabled() {return mDebugEnabled;}
    public boolean getGeofencesEnabled() {return mGeofencesEnabled;}
    public String getDebugURL() {return mDebugURL;}
    public float getTrackingAccuracy() { return mTrackingAccuracyMtrs; }
    public long getTrackingFrequency() { return mTrackingFreq; }
    public boolean getPickupCashCollEnabled() {return mPickupcashCollEnabled;}
    public boolean getStationaryFltrEnabled() {return mStationaryFltrEnabled;}
    public long getIdleTrackingFrequency() { return mIdleTrackingFreq; }
    /**
     * Half the tracking interval, using integer division: the default 5000 ms gives 2500, and 5001
     * also gives 2500.
     */
    public long getFastestTrackingFrequency() { return (mTrackingFreq/2); }
    public float getRouteErrorThreshold() { return mRouteErrorMtrs; }
    public boolean getStartProximityEnabled() { return  mProxStartEnabled; }
    public boolean getAssignedMonitoringEnabled() { return mAssignedMonitoringEnabled; }
    public boolean getWaitAutoOffMonitoringEnabled() { return mWaitAutoOffMonitoringEnabled;}
    public float getWaitAutoOffDistance() { return mWaitAutoOffDistance; }
    public float getHBDisplacement() { return mHBDisp; }
    public String getSupportNum() { return mCCNum; }

    public double getLongitude() {
        return mlongitude;
    }

    public JSONObject getVehicleJSON() {
        return mvehicleJSON;
    }

    public JSONObject getVehicleLocJSON() {
        return mvehicleLocJSON;
    }
    public String getAttachmentType() {return mAttachmentType;}
    public String getStatus() { return mStatus; }
    public String getCity() { return mCity; }
    public String getRCImgUrl() {return mRcImg;}
    public String getFCImgUrl() {return mFCImg;}
    public String getInsImgUrl() {return mInsImg;}
    public String getDriverId() {return mDriverId;}
    public String getStandAddress() {return mStandAddress;}
    public String getRegno() {
        return mregno;
    }

    public void setRegno(String regno) {
        this.mregno = regno;
    }

    public String getModel() {
        return mmodel;
    }

    public void setModel(String model) {
        this.mmodel = model;
    }

    public double getCapacity() {
        return mcapacity;
    }

    public int getAssgnmentPrefScore() {return mAssgnmentPrefScore;}

    public void setCapacity(double capacity) {
        this.mcapacity = capacity;
    }

    /**
     * Moves the vehicle both in the wrapped JSON and in the cached fields, so that
     * getVehicleLocJSON, getLatitiude and getLongitude stay in agreement.
     */
    public void setLatAndLng(double latitude, double longitude) {
        // Nothing happens when no document is wrapped.
        if (mvehicleJSON != null) {
            try {
                mvehicleLocJSON  = mvehicleJSON.getJSONObject(VEHICLEJSON_LOC);
                JSONArray coordsJSON = mvehicleLocJSON.getJSONArray(VEHICLEJSON_LOC_COORDINATES);
                // Putting at an existing index replaces that element, so the array keeps its two
                // entries.
                coordsJSON.put(0, longitude);
                coordsJSON.put(1, latitude);
                // The cached values change only after the JSON writes succeed. If loc or
                // coordinates is missing, getJSONObject or getJSONArray throws first, and the
                // fields keep their old values.
                mlatitiude = latitude;
                mlongitude = longitude;
            }
            catch(JSONException e) {

            }
        }
    }

    //construct min vehicle
    public static JSONObject constructMinVehicle(Vehicle vehicle) {
        // Sends only the id and location. When the vehicle has no loc, putting a null value leaves
        // that key out of the result.
        JSONObject vehicleMinJSON = null;
        try {
            vehicleMinJSON = new JSONObject();
            vehicleMinJSON.put(VEHICLEJSON_ID, vehicle.getVehicleId());
            vehicleMinJSON.put(VEHICLEJSON_LOC, vehicle.getVehicleLocJSON());
        } catch (JSONException ex) {

        }
        return vehicleMinJSON;
    }

    //construct document based on id and key,value pair field
    public static JSONObject createDocUpdateVehicleJSON(String vehicleId, String key, String val) {
        // Builds a two-field update document; for example ("v1", "status", "IN_USE") gives
        // {"_id":"v1","status":"IN_USE"}. If a put fails, the error is logged and the object built
        // so far is returned.
        JSONObject vehicleDocJSON = null;
        try {
            vehicleDocJSON = new JSONObject();
            vehicleDocJSON.put(VEHICLEJSON_ID, vehicleId);
            vehicleDocJSON.put(key, val);

        } catch (JSONException ex) {
            TELogger.log(Log.ERROR, TAG, "createDocUpdateVehicleJSON::" + ex.getMessage());
        }
        return vehicleDocJSON;
    }

    //update Position JSON
    public static JSONObject updatePosnInVehicleJSON(JSONObject vehicleJSON, Position posn, Position destPosn, String montype, String montypeid, long locts, long monstart) {

        // Edits the given document in place and returns it. Null comes back when posn or
        // vehicleJSON is null, or when loc or its coordinates array is missing.
        if (posn == null || vehicleJSON == null)
            return null;
        JSONObject locJSON = null;
        try {

            locJSON = vehicleJSON.getJSONObject(Vehicle.VEHICLEJSON_LOC);
            JSONArray coordsJSON = locJSON.getJSONArray(Vehicle.VEHICLEJSON_LOC_COORDINATES);
            coordsJSON.put(0, posn.getLongitude());
            coordsJSON.put(1, posn.getLatitude());

            // destloc is rebuilt as a new GeoJSON Point each time a destination is given. With no
            // destination, any earlier destloc stays in the document.
            if (destPosn != null) {
                JSONObject destLocJSON = new JSONObject();
                destLocJSON.put("type", "Point");
                JSONArray destCoordsJSON = new JSONArray();
                destCoordsJSON.put(0, destPosn.getLongitude());
                destCoordsJSON.put(1, destPosn.getLatitude());
                destLocJSON.put("coordinates", destCoordsJSON);
                vehicleJSON.put(VEHICLEJSON_DESTLOC, destLocJSON);
            }
            // Null strings and non-positive timestamps are skipped rather than written, so the
            // earlier montype, montypeid, locts or monstart values remain.
            if (montype != null) {
                vehicleJSON.put(VEHICLEJSON_MONTYPE, montype);
            }
            if (montypeid != null) {
                vehicleJSON.put(VEHICLEJSON_MONTYPE_ID, montypeid);
            }
            if (locts > 0) {
                vehicleJSON.put(VEHICLEJSON_LOC_TS, locts);
            }
            if (monstart > 0) {
                vehicleJSON.put(VEHICLEJSON_MONSTART, monstart);
            }
        } catch (JSONException ex) {
            TELogger.log(Log.ERROR, TAG, "updatePosnInVehicleJSON::" + ex.getMessage());
            return null;
        }
        return vehicleJSON;
    }

    /**
     * Both arguments must be non-null, since only JSONException is caught. The coordinates are
     * overwritten and the battery level is stored under the appbatt key.
     */
    public static void updateVehicleDetails(JSONObject vehicleJSON, Position posn, float battLvl) {
        try {
            JSONObject locJSON = vehicleJSON.getJSONObject(Vehicle.VEHICLEJSON_LOC);
            JSONArray coordsJSON = locJSON.getJSONArray(Vehicle.VEHICLEJSON_LOC_COORDINATES);
            coordsJSON.put(0, posn.getLongitude());
            coordsJSON.put(1, posn.getLatitude());
            vehicleJSON.put(Vehicle.BATTERY_LVL, battLvl);
            // After this call the document carries no top-level capacity key.
            vehicleJSON.remove(Vehicle.CAPACITY);
        } catch (JSONException ex) {

        }
    }

    /**
     * Each field is set only when its key is present, so absent keys keep the constructor
     * defaults. The first JSONException ends parsing, and every later field keeps its default as
     * well.
     */
    private void parseVehicleJSON() {

        // Holds the label of the section being read, so the error log names where parsing stopped.
        String key = "";
        try {
            if (mvehicleJSON.has(ID)) {
                key = ID;
                setVehicleId(mvehicleJSON.getString(ID));
            }
            if (mvehicleJSON.has(REGNO)) {
                key = REGNO;
                setRegno(mvehicleJSON.getString(REGNO));
            }
            if (mvehicleJSON.has(CITY)) {
                key = CITY;
                mCity = mvehicleJSON.getString(CITY);
            }
            // Model and capacity come from this nested object; capacity stays 0 when it is absent.
            if (mvehicleJSON.has(VEHICLEMODEL)) {
                key = VEHICLEMODEL;
                JSONObject vehicleModelJSON = mvehicleJSON.getJSONObject(VEHICLEMODEL);
                if (vehicleModelJSON.has(VEHICLEMODEL_MODEL))
                    setModel(vehicleModelJSON.getString(VEHICLEMODEL_MODEL));
                if (vehicleModelJSON.has(VEHICLEMODEL_CAPACITY))
                    setCapacity(vehicleModelJSON.getDouble(VEHICLEMODEL_CAPACITY));
            }
            if (mvehicleJSON.has(STATUS)) {
                key = STATUS;
                mStatus = mvehicleJSON.getString(STATUS);
            }
            // A loc that is present must hold a coordinates array with longitude at 0 and latitude
            // at 1; otherwise parsing stops here.
            key = VEHICLEJSON_LOC;
            if (mvehicleJSON.has(VEHICLEJSON_LOC)) {
                mvehicleLocJSON  = mvehicleJSON.getJSONObject(VEHICLEJSON_LOC);
                JSONArray coordsJSON = mvehicleLocJSON.getJSONArray(VEHICLEJSON_LOC_COORDINATES);
                mlatitiude = coordsJSON.getDouble(1);
                mlongitude = coordsJSON.getDouble(0);
            }
            key = DRIVER;
            if (mvehicleJSON.has(DRIVER)) {mDriverId = mvehicleJSON.getString(DRIVER);}
            key = ATTACHMENT_TYPE;
            if (mvehicleJSON.has(ATTACHMENT_TYPE)) {mAttachmentType = mvehicleJSON.getString(ATTACHMENT_TYPE);}
            if (mvehicleJSON.has(RC_IMG)) mRcImg = mvehicleJSON.getString(RC_IMG);
            if (mvehicleJSON.has(FC_IMG)) mFCImg = mvehicleJSON.getString(FC_IMG);
            if (mvehicleJSON.has(INS_IMG)) mInsImg = mvehicleJSON.getString(INS_IMG);
            // Each setting overrides its default only when present; for example, a settings object
            // holding only trackingfreq 10000 changes getTrackingFrequency and leaves the other
            // settings at their defaults.
            if (mvehicleJSON.has(SETTINGS)) {
                JSONObject settingsJSON = mvehicleJSON.getJSONObject(SETTINGS);
                key = SETTINGS_STARTPROXIMITYENABLED;
                if (settingsJSON.has(SETTINGS_STARTPROXIMITYENABLED))
                    mProxStartEnabled = settingsJSON.getBoolean(SETTINGS_STARTPROXIMITYENABLED);
                key = SETTINGS_ASSIGNED_MONITORING;
                if (settingsJSON.has(SETTINGS_ASSIGNED_MONITORING)) {
                    JSONObject settingsAssignedMonJSON = settingsJSON.getJSONObject(SETTINGS_ASSIGNED_MONITORING);
                    if (settingsAssignedMonJSON.has(SETTINGS_ASSIGNED_MONITORING_ENABLED))
                        mAssignedMonitoringEnabled = settingsAssignedMonJSON.getBoolean(SETTINGS_ASSIGNED_MONITORING_ENABLED);
                }
                key = SETTINGS_WAIT_AUTO_OFF;
                if (settingsJSON.has(SETTINGS_WAIT_AUTO_OFF)) {
                    JSONObject settingsWaitAutoOffJSON = settingsJSON.getJSONObject(SETTINGS_WAIT_AUTO_OFF);
                    if (settingsWaitAutoOffJSON.has(SETTINGS_WAIT_AUTO_OFF_ENABLED))
                        mWaitAutoOffMonitoringEnabled = settingsWaitAutoOffJSON.getBoolean(SETTINGS_WAIT_AUTO_OFF_ENABLED);
                    if (settingsWaitAutoOffJSON.has(SETTINGS_WAIT_AUTO_OFF_DISTANCE))
                        mWaitAutoOffDistance = settingsWaitAutoOffJSON.getInt(SETTINGS_WAIT_AUTO_OFF_DISTANCE);
                }
                key = SETTINGS_TRACKING_ACCURACY;
                if (settingsJSON.has(SETTINGS_TRACKING_ACCURACY))
                    mTrackingAccuracyMtrs = settingsJSON.getInt(SETTINGS_TRACKING_ACCURACY);
                key = SETTINGS_TRACKING_FREQUENCY;
                // Both frequencies are in milliseconds, matching the constructor defaults.
                if (settingsJSON.has(SETTINGS_TRACKING_FREQUENCY))
                    mTrackingFreq = settingsJSON.getLong(SETTINGS_TRACKING_FREQUENCY);
                key = SETTINGS_IDLE_TRACKING_FREQUENCY;
                if (settingsJSON.has(SETTINGS_IDLE_TRACKING_FREQUENCY))
                    mIdleTrackingFreq = settingsJSON.getLong(SETTINGS_IDLE_TRACKING_FREQUENCY);
                key = SETTINGS_ROUTEERROR_THRESHOLD;
                if (settingsJSON.has(SETTINGS_ROUTEERROR_THRESHOLD))
                    mRouteErrorMtrs = settingsJSON.getInt(SETTINGS_ROUTEERROR_THRESHOLD);
                key = SETTINGS_TRIPCOMPLETIONREQ_TIMEOUT;
                if (settingsJSON.has(SETTINGS_TRIPCOMPLETIONREQ_TIMEOUT))
                    mTripCompletionTimeout = settingsJSON.getInt(SETTINGS_TRIPCOMPLETIONREQ_TIMEOUT);
                key = SETTINGS_GEOFENCE_ENABLED;
                if (settingsJSON.has(SETTINGS_GEOFENCE_ENABLED))
                    mGeofencesEnabled = settingsJSON.getBoolean(SETTINGS_GEOFENCE_ENABLED);
                key = SETTINGS_PICKUPCASHCOL_ENABLED;
                if (settingsJSON.has(SETTINGS_PICKUPCASHCOL_ENABLED))
                    mPickupcashCollEnabled = settingsJSON.getBoolean(SETTINGS_PICKUPCASHCOL_ENABLED);
                key = SETTINGS_STATIONARY_FILTER;
                if (settingsJSON.has(SETTINGS_STATIONARY_FILTER))
                    mStationaryFltrEnabled = settingsJSON.getBoolean(SETTINGS_STATIONARY_FILTER);
                key = SETTINGS_HB_DISPLACEMENT;
                if (settingsJSON.has(SETTINGS_HB_DISPLACEMENT))
                    mHBDisp = settingsJSON.getInt(SETTINGS_HB_DISPLACEMENT);
                key = SETTINGS_CC;
                if (settingsJSON.has(SETTINGS_CC))
                    mCCNum = settingsJSON.getString(SETTINGS_CC);
                key = SETTINGS_DEBUG;
                if (settingsJSON.has(SETTINGS_DEBUG)) {
                    JSONObject settingsDebugJSON = settingsJSON.getJSONObject(SETTINGS_DEBUG);
                    key = SETTINGS_DEBUG_ENABLED;
                    if (settingsDebugJSON.has(SETTINGS_DEBUG_ENABLED))
                        mDebugEnabled = settingsDebugJSON.getBoolean(SETTINGS_DEBUG_ENABLED);
                    key = SETTINGS_DEBUG_URL;
                    if (settingsDebugJSON.has(SETTINGS_DEBUG_URL))
                        mDebugURL = settingsDebugJSON.getString(SETTINGS_DEBUG_URL);
                }
            }
            if (mvehicleJSON.has(ADDRESS)) {
                key = ADDRESS;
                JSONObject aadrJSON = mvehicleJSON.getJSONObject(ADDRESS);
                if (aadrJSON.has(ADDRESS_ADDR))
                    mStandAddress = aadrJSON.getString(ADDRESS_ADDR);
            }
            //falls back to 0 when the value is not a number
            if (mvehicleJSON.has(ASSIGNMENT_PREF_POINTS)) {
                key = ASSIGNMENT_PREF_POINTS;
                mAssgnmentPrefScore = mvehicleJSON.optInt(ASSIGNMENT_PREF_POINTS, 0);
            }
        } catch (JSONException ex) {
            // On failure, both the key and the whole document are logged at error level.
            TELogger.log(Log.ERROR, TAG, "parseVehicleJSON:: " + key + " " + ex.getMessage());
            TELogger.log(Log.ERROR, TAG, "parseVehicleJSON:: " + key + " " + mvehicleJSON.toString());
        }
    }

    /**
     * The defaults must be assigned before parseVehicleJSON runs, because the parser only
     * overwrites fields whose keys exist. Reversing the order would replace parsed values with
     * defaults.
     */
    public Vehicle(JSONObject vehicleJSON) {
        mvehicleJSON = vehicleJSON;
        mTrackingAccuracyMtrs = 75.0f;
        mTrackingFreq = 5000; //in ms -- default 5 seconds
        // 5 * 60 * 1000 = 300000 ms.
        mIdleTrackingFreq = 5 * 60 * 1000; //in ms -- default 5 minutes
        // Returned by getSupportNum unless settings.cc overrides it.
        mCCNum = "05550100100";
        mHBDisp = 10.0f;
        // The -1 values remain whenever the matching setting is absent from the document.
        mRouteErrorMtrs = -1.0f;
        mProxStartEnabled = false;
        mAssignedMonitoringEnabled = false;
        mWaitAutoOffMonitoringEnabled = false;
        mStationaryFltrEnabled = false;
        mPickupcashCollEnabled = false;
        mWaitAutoOffDistance = -1.0f;
        mDebugEnabled = false;
        mGeofencesEnabled = false;
        mTripCompletionTimeout = -1.0f;
        parseVehicleJSON();
    }
}
