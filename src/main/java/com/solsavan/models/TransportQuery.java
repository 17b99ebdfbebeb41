/*
 * Wraps one transport query received as a JSON object, read once at construction into typed fields
 * that the getters return, while keeping that same JSON object for serialization. The constructor
 * sets defaults, then parseJSON reads each key that is present. A JSONException or ParseException
 * stops the parse at that key, so later keys keep their defaults. setStatus, setCurrentLoc and the
 * two ETA setters write back into that same JSON object, so getJSONStr shows their changes. Many
 * ITransportItem getters return null, 0 or false because a query carries no such data, and isQuery
 * returns true.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.ITransportItem;
import com.solsavan.teutilslib.TELogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportQuery implements ITransportItem {


    /**
     * Values passed to setStatus. Their toString names are what gets written under the status key,
     * and PENDING's name is compared with the parsed status.
     */
    public enum TransportQueryType {
        ACCEPTED,
        REJECTED,
        EXPIRED,
        INVALID,
        PENDING
    }

    public static final String ACCEPT_TRANS_QUERY = "ACCEPTED";
    public static final String REJECT_TRANS_QUERY = "REJECTED";
    public static final String EXPIRE_TRANS_QUERY = "EXPIRED";
    public static final String PENDING_TRANS_QUERY = "PENDING";

    public static final String KEY_REQUEST_ITEM = "KEY_REQUESTITEM";

    private static final String TAG = "TransportQueryItem";

    /**
     * Key names for fields of the query JSON. Location values under these keys hold a coordinates
     * array in [longitude, latitude] order, as parseJSON and setCurrentLoc read and write it.
     */
    public static final String ID = "_id";
    public static final String STATUS = "status";
    public static final String DISTANCE = "distancetopickup";
    public static final String ESTIMATED_DISTANCE = "estdistance";
    public static final String ESTIMATED_DURATION = "estduration";
    public static final String ESTIMATED_TRIPCOST = "esttripcost";
    public static final String EST_DRV_EARN_LOWER = "estdrvearnl";
    public static final String EST_DRV_EARN_UPPER = "estdrvearnu";
    public static final String NUM_ITEMS = "numitems";
    public static final String CAPACITY = "capacity";
    public static final String ROUTE = "route";
    public static final String PICKUP_LOC = "pickuploc";
    public static final String PICKUP_ADDR_STR = "pickupaddr";
    public static final String COORDINATES = "coordinates";
    public static final String DROP_LOC = "droploc";
    public static final String SCHEDULE = "schedule";
    public static final String DROP_ADDR_STR = "dropaddr";
    public static final String TYPE = "type";
    public static final String GOODS_DESCRIPTION = "goodsdescription";
    public static final String VALUE_POINT = "Point";
    public static final String CURRENT_LOC = "driverloc";
    public static final String CREATED = "created";
    public static final String PAYMENTMETHOD = "paymt";
    public static final String PLAN_NAME = "rpdesc";
    public static final String ETADIST = "etadist";
    public static final String ETADURN = "etadurn";
    public static final String DRIVER_COLLECT_CASH = "driversendtripcost";
    public static final String IS_MULTIDROP = "ismdrop";
    public static final String DRV_INCENTIVE = "incentive";
    public static final String SUPPRESS_KM = "suppresskm";

    /**
     * Stays null when the JSON has no _id key.
     */
    public String id;
    private List<Position> latLngPositionLst;
    /**
     * Filled from droploc entries in array order. An entry whose coordinates array does not have
     * two elements adds nothing, so indexes can shift against the JSON array.
     */
    private List<Position> latLngDropLst;
    /**
     * Filled from the pickuplocs array in array order. Entries without a two-element coordinates
     * array are skipped.
     */
    private List<Position> latLngPickupLst;
    public String content;
    private float distance;
    private float estDistance;
    private long estDuration;
    private double estCost;
    private double mEstCostUpper;
    private double mEstCostLower;
    private double pickUpLatitude;
    private double pickUpLongitude;
    private double dropLatitude;
    private double dropLongitude;
    /**
     * Empty string, not null, when the key is missing or the parse stops before reaching it.
     */
    private String pickupAddr = "";
    private String dropAddr = "";
    /**
     * One Address per element of a dropaddr array. Each is linked by index to the drop position
     * with the same index, when one exists.
     */
    private List<Address> mDropAddrs;
    private Date scheduleDate;
    private Date mCreated;
    private float mNumItems;
    private JSONObject mTranQueryJSON;
    /**
     * Starts empty so the equals calls in the setters never see null. It holds the status read at
     * construction, and setStatus does not change it.
     */
    private String mstatus = "";
    private String mGoodsDescr;
    private float mCapacity;
    private String mPaymentMethod;
    private String mRpdesc;
    private boolean mcashCollectionEnabled;
    private boolean mIsMultiDrop;
    /**
     * Holds the input divided by 1000 when set by setETADist, otherwise the etadist value as read.
     */
    private float etaDistance;
    /**
     * Holds the input divided by 60 and rounded when set by setETADurn, otherwise the etadurn
     * value as read.
     */
    private long etaDuration;

    private double mDrvIncentive;
    private String mTripType;
    private String mAttachmentType;
    private int mSuppresskm;

    /**
     * Defaults are set before parseJSON runs, so a field whose key is missing, or comes after the
     * key where parsing stopped, keeps the value given here. The JSON object is kept by reference,
     * not copied.
     */
    public TransportQuery(JSONObject transportQueryJSON) {
        mTranQueryJSON = transportQueryJSON;
        latLngPositionLst = new ArrayList<>();
        latLngDropLst = new ArrayList<>();
        latLngPickupLst = new ArrayList<>();
        mDropAddrs = new ArrayList<>();
        mPaymentMethod = null;
        mcashCollectionEnabled = false;
        mIsMultiDrop = false;
        etaDistance = 0;
        etaDuration = 0;
        mDrvIncentive = 0.0f;
        mSuppresskm = 999;
        // Must stay last, because it overwrites the defaults above with values from the JSON.
        parseJSON();
    }

    /**
     * Serializes the JSON as it is now, including changes made by the setters.
     */
    public String transportQueryJSONStr() {
        return mTranQueryJSON.toString();
    }

    /**
     * Returns the same object the constructor received. The setters mutate it, so any other holder
     * of that object sees their changes.
     */
    public JSONObject transportQueryJSON() {
        return mTranQueryJSON;
    }

    /**
     * This getter and the other interface getters that return a constant null, 0 or false report
     * no value for a query. Only the getters backed by fields filled in parseJSON or the ETA
     * setters return data.
     */
    @Override
    public String tripId() {
        return null;
    }

    @Override
    public String vehicleId() {
        return null;
    }

    @Override
    public long getAssignDurn() {
        return 0;
    }

    @Override
    public double getWaitCost() {
        return 0;
    }

    @Override
    public Date getAssignedTime() {
        return null;
    }

    @Override
    public String getLoadAreaType() {
        return null;
    }

    @Override
    public int getOTP() {
        return 0;
    }

    @Override
    public float getDriverRating() {
        return 0;
    }

    @Override
    public double getPODCost() {
        return 0;
    }

    @Override
    public double getDiscount() {
        return 0;
    }

    @Override
    public int getCloseKm() {
        return 0;
    }

    @Override
    public double getWalletPayment() {
        return 0;
    }

    @Override
    public String getInvoiceId() {
        return null;
    }

    @Override
    public String getInvoiceNo() {
        return null;
    }

    @Override
    public List<Position> getActualPickupLocs() {
        return null;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String customerId() {
        return null;
    }

    @Override
    public Date scheduleDate() {
        return scheduleDate;
    }

    @Override
    public boolean isPODCollection() {
        return false;
    }

    @Override
    public String status() {
        return mstatus;
    }

    @Override
    public String getDriverid() {
        return null;
    }

    @Override
    public long getWaitDurn() {
        return 0;
    }

    @Override
    public int getOpenKm() {
        return 0;
    }

    @Override
    public float actualDistance() {
        return 0;
    }

    @Override
    public String getRegNo() {
        return null;
    }

    @Override
    public Date getTrackingEndTime() {
        return null;
    }

    @Override
    public String getCouponApplied() {
        return null;
    }

    @Override
    public double getBalance() {
        return 0;
    }

    @Override
    public List<Position> getActualDropLocs() {
        return null;
    }

    /***
     * Update the status to the passed value
     *
     * @param status
     */
    public void setStatus(TransportQueryType status) {

        // Only a query whose parsed status is PENDING is changed, and for any other status the
        // call does nothing. Only the JSON is written. mstatus keeps the parsed value, so status()
        // still returns PENDING after the call while getJSONStr shows the new status.
        if (mstatus.equals(TransportQueryType.PENDING.toString())) {
            try {
                mTranQueryJSON.put(STATUS, status.toString());
            } catch (JSONException e) {
                TELogger.log(Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    /***
     * Update the current position of the driver
     *
     * @param position
     */
    public void setCurrentLoc(Position position) {
        // Uses the same PENDING guard as setStatus, so a query in any other status never gets a
        // driverloc.
        if (mstatus.equals(TransportQueryType.PENDING.toString())) {
            JSONObject objGeoJSON = new JSONObject();
            try {
                // Builds a Point with longitude at index 0 and latitude at index 1, the same order
                // parseJSON reads. Any earlier driverloc value is replaced.
                objGeoJSON.put(TYPE, VALUE_POINT);
                JSONArray latLngArr = new JSONArray();
                latLngArr.put(0, position.getLongitude());
                latLngArr.put(1, position.getLatitude());
                objGeoJSON.put(COORDINATES, latLngArr);
                mTranQueryJSON.put(CURRENT_LOC, objGeoJSON);
            } catch (JSONException e) {
                TELogger.log(Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    /**
     * Divides the input by 1000 and stores the result in both the JSON and etaDistance. For
     * example, 2500 becomes 2.5. Unlike setStatus, it writes whatever the status is.
     */
    public void setETADist(float distance) {
        try {
            mTranQueryJSON.put(ETADIST, distance / 1000);
            etaDistance = distance / 1000;
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Writes the same rounded value to the JSON and to etaDuration. Halves round up: 89 gives 1
     * because 1.48 rounds down, and 90 gives 2 because 1.5 rounds up.
     */
    public void setETADurn(long durn) {
        try {
            // durn / 60.0 keeps the fraction, so Math.round rounds to the nearest minute.
            // For example, 119 gives 2.
            mTranQueryJSON.put(ETADURN, Math.round(durn / 60.0));
            etaDuration = Math.round(durn / 60.0);
        } catch (JSONException e) {
            // Errors here go to standard output rather than to TELogger as in the other setters.
            System.out
                    .println("Error::TransportQuery::JSONException::" + e.getMessage());
        }
    }

    /**
     * Stays 0.0 unless pickuploc has a two-element coordinates array.
     */
    public double pickupLatitude() {
        return this.pickUpLatitude;
    }

    public double pickupLongitude() {
        return this.pickUpLongitude;
    }

    /**
     * Comes from the last droploc entry with a two-element coordinates array, because the parse
     * loop overwrites it for each entry.
     */
    public double dropLatitude() {
        return dropLatitude;
    }

    public double dropLongitude() {
        return dropLongitude;
    }

    /**
     * Returns 999 unless the suppresskm key supplied another value.
     */
    public int getSuppresskm() {
        return mSuppresskm;
    }

    @Override
    public String pickupAddress() {
        return pickupAddr;
    }

    /**
     * For a dropaddr array, this is every address each followed by a line separator, so the string
     * ends with one. For a non-array value, it is that value as text.
     */
    @Override
    public String dropAddress() {
        return dropAddr;
    }

    public float distance() {
        return this.distance;
    }

    public float estimatedDistance() {
        return this.estDistance;
    }

    /**
     * Stays 0 when numitems is missing or holds the text "null".
     */
    public float numberOfItems() {
        return mNumItems;
    }

    public long estimatedDuration() {
        return this.estDuration;
    }

    public String goodsDescription() {
        return this.mGoodsDescr;
    }

    @Override
    public Date getCreated() {
        return mCreated;
    }

    @Override
    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    @Override
    public String getPlanShortName() {
        return mRpdesc;
    }

    @Override
    public boolean isMultiDrop() {
        return mIsMultiDrop;
    }

    @Override
    public float getETADistance() {
        return etaDistance;
    }

    @Override
    public long getETADuration() {
        return etaDuration;
    }

    @Override
    public boolean isCashCollection() {
        return mcashCollectionEnabled;
    }

    @Override
    public String getJSONStr() {
        return transportQueryJSONStr();
    }

    @Override
    public float getEstimatedDist() {
        return this.estDistance;
    }

    @Override
    public long getEstimatedDurn() {
        return this.estDuration;
    }

    @Override
    public double getEstimatedCost() {
        return this.estCost;
    }

    @Override
    public double getEstimatedCostUpper() {
        return mEstCostUpper;
    }

    @Override
    public double getEstimatedCostLower() {
        return mEstCostLower;
    }

    /**
     * Returns the same value as getEstimatedCostUpper, read from estcostr.
     */
    @Override
    public double getDriverEstimatedEarningUpper() {
        return mEstCostUpper;
    }

    /**
     * Returns the same value as getEstimatedCostLower, read from estcostr.
     */
    @Override
    public double getDriverEstimatedEarningLower() {
        return mEstCostLower;
    }

    /**
     * This getter and the two below return the internal lists, not copies, so a caller that
     * changes them changes this object.
     */
    @Override
    public List<Address> dropAddressLst() {
        return mDropAddrs;
    }

    @Override
    public List<Position> getPickupLocs() {
        return latLngPickupLst;
    }

    @Override
    public List<Position> getDropLocs() {
        return latLngDropLst;
    }

    public List<Position> getRoute() {
        return latLngPositionLst;
    }

    /**
     * Reads each known key in turn inside one try block. The first JSONException or ParseException
     * ends the whole parse, logs the full JSON and leaves the remaining fields at their defaults.
     * getJSONObject and getJSONArray throw when the value is not an object or an array, which also
     * stops the parse.
     */
    private void parseJSON() {
        try {

            if (mTranQueryJSON.has(ID)) {
                this.id = mTranQueryJSON.getString(ID);
            }

            if (mTranQueryJSON.has(PICKUP_ADDR_STR)) {
                this.pickupAddr = mTranQueryJSON.getString(PICKUP_ADDR_STR);
            }

            // The pattern requires milliseconds and a literal 'Z'. A timestamp without ".SSS"
            // throws ParseException, which ends the parse.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Timestamps are read as UTC whatever the device time zone is.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (mTranQueryJSON.has(SCHEDULE)) {
                this.scheduleDate = df
                        .parse(mTranQueryJSON.getString(SCHEDULE));
            }

            if (mTranQueryJSON.has(CREATED)) {
                this.mCreated = df
                        .parse(mTranQueryJSON.getString(CREATED));
            }

            if (mTranQueryJSON.has(STATUS)) {
                this.mstatus = mTranQueryJSON.getString(STATUS);
            }

            if (mTranQueryJSON.has(PLAN_NAME)) {
                this.mRpdesc = mTranQueryJSON.optString(PLAN_NAME, null);
            }

            // pickuploc must be a JSON object. Its coordinates are read with index 1 as latitude
            // and index 0 as longitude. An array of any other length leaves both at 0.0.
            if (mTranQueryJSON.has(PICKUP_LOC)) {
                JSONObject pickupLocJSON = mTranQueryJSON
                        .getJSONObject(PICKUP_LOC);
                if (pickupLocJSON != null && pickupLocJSON.length() > 0) {
                    if (pickupLocJSON.has(COORDINATES)) {
                        JSONArray latLngArr = pickupLocJSON
                                .getJSONArray(COORDINATES);
                        if (latLngArr.length() == 2) {
                            this.pickUpLatitude = latLngArr.getDouble(1);
                            this.pickUpLongitude = latLngArr.getDouble(0);
                        }
                    }
                }
            }

            if (mTranQueryJSON.has("transporttype")) {
                this.mTripType = mTranQueryJSON.getString("transporttype");
            }

            if (mTranQueryJSON.has("attachmenttype")) {
                this.mAttachmentType = mTranQueryJSON.getString("attachmenttype");
            }

            if (mTranQueryJSON.has(PAYMENTMETHOD)) {
                this.mPaymentMethod = mTranQueryJSON.getString(PAYMENTMETHOD);
            }

            if (mTranQueryJSON.has(DRIVER_COLLECT_CASH)) {
                this.mcashCollectionEnabled = mTranQueryJSON.getBoolean(DRIVER_COLLECT_CASH);
            }

            if (mTranQueryJSON.has(IS_MULTIDROP)) {
                this.mIsMultiDrop = mTranQueryJSON.getBoolean(IS_MULTIDROP);
            }

            // The instanceof check makes a non-array pickuplocs value get skipped instead of
            // throwing. Each element must be an object, or getJSONObject throws and ends the
            // parse.
            if (mTranQueryJSON.has("pickuplocs") && mTranQueryJSON.get("pickuplocs") instanceof JSONArray) {
                JSONArray pickupLocArry = mTranQueryJSON.getJSONArray("pickuplocs");
                if (pickupLocArry != null && pickupLocArry.length() > 0) {
                    int pickupLocLength = pickupLocArry.length();
                    JSONObject pickupLocJSON = null;
                    for (int i = 0; i < pickupLocLength; i++) {
                        pickupLocJSON = pickupLocArry.getJSONObject(i);
                        if (pickupLocJSON.has(COORDINATES)) {
                            JSONArray latLngArr = pickupLocJSON.getJSONArray(COORDINATES);
                            if (latLngArr.length() == 2) {
                                Position latLng = new Position(latLngArr.getDouble(1), latLngArr.getDouble(0));
                                if (pickupLocJSON.has("accurate")) {
                                    // accurate is set only when the key is present. Otherwise the
                                    // Position keeps its own default.
                                    latLng.setAccurate(pickupLocJSON.getBoolean("accurate"));
                                }
                                latLngPickupLst.add(latLng);
                            }
                        }
                    }
                }
            }

            // Must be parsed before dropaddr, which links each address to the drop position of the
            // same index.
            if (mTranQueryJSON.has(DROP_LOC) && mTranQueryJSON.get(DROP_LOC) instanceof JSONArray) {
                JSONArray dropLocArry = mTranQueryJSON.getJSONArray(DROP_LOC);
                if (dropLocArry != null && dropLocArry.length() > 0) {
                    int dropLocLength = dropLocArry.length();
                    JSONObject obj = null;
                    for (int i = 0; i < dropLocLength; i++) {
                        obj = dropLocArry.getJSONObject(i);
                        if (obj.has(COORDINATES)) {
                            JSONArray latLngArr = obj.getJSONArray(COORDINATES);
                            if (latLngArr.length() == 2) {
                                Position latLng = new Position();
                                // Overwritten on each pass, so the last valid entry wins. For
                                // example, with two valid drops, dropLatitude holds the second
                                // one's latitude.
                                this.dropLatitude = latLngArr.getDouble(1);
                                this.dropLongitude = latLngArr.getDouble(0);
                                latLng.setLongitude(this.dropLongitude);
                                latLng.setLatitude(this.dropLatitude);
                                latLngDropLst.add(latLng);
                            }
                        }
                    }

                }
            }

            // An array builds both the Address list and a joined string. A present value of any
            // other type goes to the else branch and is read as text.
            if (mTranQueryJSON.has(DROP_ADDR_STR) && mTranQueryJSON.get(DROP_ADDR_STR) instanceof JSONArray) {
                JSONArray dropAddrArry = mTranQueryJSON
                        .getJSONArray(DROP_ADDR_STR);

                // An empty array leaves dropAddr as the empty string and mDropAddrs empty.
                if (dropAddrArry.length() > 0) {
                    StringBuffer dropAddrs = new StringBuffer();
                    JSONObject obj = null;
                    for (int i = 0; i < dropAddrArry.length(); i++) {
                        obj = dropAddrArry.getJSONObject(i);
                        String addrVal = null;
                        Address addressObj = new Address();
                        // actualaddr is preferred. Without it autocompaddr is required, and
                        // getString throws if that is missing too, ending the parse.
                        if (obj.has("actualaddr")) {
                            addrVal = obj.getString("actualaddr");
                        } else {
                            addrVal = obj.getString("autocompaddr");
                        }
                        dropAddrs.append(addrVal);
                        // A separator follows every address, the last one included. For example,
                        // addresses A and B give A, separator, B, separator.
                        dropAddrs.append(System.getProperty("line.separator"));
                        addressObj.setAddr(addrVal);

                        // Links by index only while a drop position exists. For example, with two
                        // positions and three addresses, the third Address gets no location.
                        // Skipped droploc entries shift this pairing.
                        if (((latLngDropLst.size() - 1) >= i)) {
                            addressObj.setLoc(latLngDropLst.get(i));
                        }

                        mDropAddrs.add(addressObj);
                    }
                    this.dropAddr = dropAddrs.toString();
                }

            } else if (mTranQueryJSON.has(DROP_ADDR_STR)) {
                this.dropAddr = mTranQueryJSON.getString(DROP_ADDR_STR);
            }

            // The value is read as text and the literal text "null" leaves the field at 0. Other
            // non-numeric text makes parseFloat throw NumberFormatException, which neither catch
            // block handles, so it leaves the constructor.
            if (mTranQueryJSON.has(DISTANCE)) {
                String distanceStr = mTranQueryJSON.getString(DISTANCE);
                if (distanceStr != null && !distanceStr.equals("null")) {
                    this.distance = Float
                            .parseFloat(distanceStr);
                }
            }

            if (mTranQueryJSON.has(ESTIMATED_DISTANCE)) {
                String estDistanceStr = mTranQueryJSON
                        .getString(ESTIMATED_DISTANCE);
                if (estDistanceStr != null && !estDistanceStr.equals("null")) {
                    this.estDistance = Float
                            .parseFloat(estDistanceStr);
                }
            }

            // parseLong accepts only whole numbers. A value such as 12.5 throws
            // NumberFormatException, which neither catch block handles.
            if (mTranQueryJSON.has(ESTIMATED_DURATION)) {
                this.estDuration = Long
                        .parseLong(mTranQueryJSON.optString(
                                ESTIMATED_DURATION, "0"));
            }

            if (mTranQueryJSON.has(ETADIST)) {
                String estDistanceStr = mTranQueryJSON
                        .getString(ETADIST);
                if (estDistanceStr != null && !estDistanceStr.equals("null")) {
                    this.etaDistance = Float
                            .parseFloat(estDistanceStr);
                }
            }

            if (mTranQueryJSON.has(ETADURN)) {
                this.etaDuration = Long
                        .parseLong(mTranQueryJSON.optString(
                                ETADURN, "0"));
            }

            // optDouble gives 0 instead of throwing when the value cannot be read as a number.
            if (mTranQueryJSON.has(ESTIMATED_TRIPCOST)) {
                this.estCost = mTranQueryJSON.optDouble(
                        ESTIMATED_TRIPCOST, 0);
            }

            // estcostr must be an object, or getJSONObject throws and ends the parse. A missing
            // upper or lower becomes 0. These two values also back the driver earning getters.
            if (mTranQueryJSON.has("estcostr")) {
                JSONObject estCostObj = mTranQueryJSON.getJSONObject("estcostr");
                this.mEstCostUpper = estCostObj.optDouble("upper", 0);
                this.mEstCostLower = estCostObj.optDouble("lower", 0);
            }

            if (mTranQueryJSON.has(GOODS_DESCRIPTION)) {
                this.mGoodsDescr = mTranQueryJSON.getString(GOODS_DESCRIPTION);
            }

            if (mTranQueryJSON.has(CAPACITY)) {
                String capacityStr = mTranQueryJSON.getString(CAPACITY);
                if (capacityStr != null && !capacityStr.equals("null")) {
                    this.mCapacity = Float.parseFloat(capacityStr);
                }
            }

            if (mTranQueryJSON.has(NUM_ITEMS)) {
                String numItemsStr = mTranQueryJSON.getString(NUM_ITEMS);
                if (numItemsStr != null && !numItemsStr.equals("null")) {
                    this.mNumItems = Float.parseFloat(numItemsStr);
                }
            }

            if (mTranQueryJSON.has(DRV_INCENTIVE)) {
                this.mDrvIncentive = mTranQueryJSON.optDouble(
                        DRV_INCENTIVE, 0);
            }

            // optInt falls back to 999, the same default the constructor sets.
            if (mTranQueryJSON.has(SUPPRESS_KM)) {
                this.mSuppresskm = mTranQueryJSON.optInt(
                        SUPPRESS_KM, 999);
            }

        } catch (JSONException e) {

            // Logs the whole JSON before the message so the failing input can be seen. The object
            // stays partly filled, with the fields parsed before the failure.
            TELogger.log(Log.ERROR, TAG, mTranQueryJSON.toString());
            TELogger.log(Log.ERROR, TAG, e.getMessage());

        } catch (ParseException e) {
            TELogger.log(Log.ERROR, TAG, mTranQueryJSON.toString());
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    @Override
    public boolean isCloseKmEntry() {
        return false;
    }

    @Override
    public boolean isDelayed() { return false;}

    @Override
    public String getCity() {
        return null;
    }

    @Override
    public String getRateplanId() {
        return null;
    }

    @Override
    public String getTripType() {
        return mTripType;
    }

    /**
     * Always true for this type.
     */
    @Override
    public boolean isQuery() {
        return true;
    }

    @Override
    public long getTripDurn() {
        return 0;
    }

    @Override
    public String getPODStatus() {
        return null;
    }

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public double getLabourCost() {
        return 0;
    }

    @Override
    public double getTollCost() {
        return 0;
    }

    @Override
    public double getGSTTax() {
        return 0;
    }

    @Override
    public String getInvoiceURL() {
        return null;
    }

    @Override
    public double getCostofTrip() {
        return 0;
    }

    @Override
    public double getTrafficCost() {
        return 0;
    }

    @Override
    public double getDistCost() {
        return 0;
    }

    @Override
    public String getDriverContact() {
        return null;
    }

    @Override
    public String getDriverName() {
        return null;
    }

    @Override
    public String getDisplayTripType() {
        return null;
    }

    @Override
    public Date getTrackingStartTime() {
        return null;
    }

    @Override
    public String getInvoiceStatus() {
        return null;
    }

    @Override
    public double getParkingCost() {
        return 0;
    }

    @Override
    public double getAdjustment() {
        return 0;
    }

    @Override
    public double getConvFee() {
        return 0;
    }

    @Override
    public double getNightCost() {
        return 0;
    }

    @Override
    public double getRideCost() {
        return 0;
    }

    @Override
    public ArrayList<ArrayList<Date>> getWaitTimes() {
        return null;
    }

    @Override
    public String getCancelReason() {
        return null;
    }

    @Override
    public double getCredits() {
        return 0;
    }

    @Override
    public boolean getApplyCashback() {
        return false;
    }

    @Override
    public double getCashPayment() {
        return 0;
    }

    @Override
    public boolean getApplyWallet() {
        return false;
    }

    /**
     * Returns an empty string, while the other text getters that report no value return null.
     */
    @Override
    public String getCustomerName() {
        return "";
    }

    @Override
    public double getComm() {
        return 0;
    }

    @Override
    public double getPayment() {
        return 0;
    }

    @Override
    public double getCancelFee() {
        return 0;
    }

    @Override
    public String getCustomerContact() {
        return null;
    }

    @Override
    public String getCustomerAltContact() {
        return null;
    }

    @Override
    public double getDriverIncentive() {
        return mDrvIncentive;
    }

    @Override
    public String getDriverAttachmentType() {
        return mAttachmentType;
    }

    @Override
    public float getCapacity() {
        return mCapacity;
    }

    @Override
    public String getRoutePolyline() {
        return null;
    }

    @Override
    public String getEstRoutePolyline() {
        return null;
    }
}
