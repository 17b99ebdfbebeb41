/*
 * Models a pricing plan parsed from JSON and computes trip charges from it. The constructor sets
 * zero defaults, then reads display data, capacity, plan types, overtime slabs, a load/unload
 * waiting rule, distance slabs and an optional time plan. getCostOfTrip adds the price of the
 * distance slab that covers the rounded trip distance to the waiting charge from getLoadTimeCost.
 * The static selectRateplan works on a separate JSON array of capacity entries and returns the id
 * of the plan chosen for a transport type and value.
 */
package com.solsavan.models;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatePlan {
    private static final String TAG = "RatePlan";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String DISP_NAME = "disptext";
    public static final String DISP_SHORT_NAME = "dispshorttext";
    public static final String DISP_NOTES = "dispnotes";
    public static final String DISP_INLIST = "dispinlst";
    public static final String CAPACITY = "capacity";
    public static final String DRIVER = "driver";
    public static final String CLIENT = "client";
    public static final String PLAN_TYPE = "plantype";
    public static final String CLIENT_OTSLABS = "overtimerateslabs";
    public static final String LOADUNLOADRATE = "loadunloadrate";
    public static final String LOADUNLOAD_TYPE = "measuretype";
    public static final String LOADUNLOAD_TYPE_WAIT = "WAIT";

    public static final String LOADUNLOAD_TYPE_TRIP = "TRIP";
    public static final String FREE_PERIOD = "freeperiod";
    public static final String LOADUNLOAD_TIMEUNIT = "loadunloadtimeunit";
    public static final String LOADUNLOAD_TIMEUNIT_COST = "loadunloadtimeunitcost";
    public static final String SLABS = "slabs";
    public static final String TIME_SLABS = "timebasedslabs";
    public static final String TIME_PLAN = "timerateplan";
    public static final String TIME_PLAN_MAXSLAB = "maxslab";
    public static final String TIME_PLAN_MAXSLAB_UNITTIME = "unittime";
    public static final String TIME_PLAN_MAXSLAB_UNITCOST = "unittimecost";
    public static final String DRIVER_PLAN_TYPE_BOX = "BOX";
    public static final String VEHICLE_CATEGORY = "vehiclecategory";


    private JSONObject mRatePlanJSON;
    private String mRateplanId;
    private String mRatePlanName;
    private String mDispPlanName;
    private String mDispPlanShortName;
    private String mDispPlanNotes;
    private boolean mIsDIspInUI = false;
    private String mDriverPlanType;
    private String mClientPlanType;
    private List<Slab> mListSlabs;
    private List<TimeSlab> mListTimeSlabs;
    private List<OvertimeSlab> mListOTSlabs;
    private float mCapacity;
    /**
     * mFreePeriod is the load time charged at zero, mLoadUnloadUnit is the size of each billed
     * block, and mLoadUnloadUnitCost is the price per block. All three stay 0 when loadunloadrate
     * is absent.
     */
    private int mFreePeriod;
    private double mLoadUnloadUnitCost;
    private int mLoadUnloadUnit;
    /**
     * True only when loadunloadrate.measuretype equals TRIP, ignoring case.
     */
    private boolean mIsRideTime;
    private String mVehCategory;
    private float mTPUnittime;
    private double mTPUnitcost;

    /**
     * Defaults are set before parsing, so a key the JSON lacks, or a step skipped after a parse
     * error, leaves a zero, false or empty-list value.
     */
    public RatePlan(JSONObject ratePlanJson){
        mRatePlanJSON = ratePlanJson;
        mListSlabs = new ArrayList<Slab>();
        mListTimeSlabs = new ArrayList<TimeSlab>();
        mListOTSlabs = new ArrayList<OvertimeSlab>();
        mLoadUnloadUnitCost = 0;
        mLoadUnloadUnit = 0;
        mFreePeriod = 0;
        mCapacity = 0.00f;
        mTPUnitcost = 0d;
        mTPUnittime = 0f;
        mIsDIspInUI = false;
        mIsRideTime = false;
        constructRatePlanFromJSON();
    }


    /**
     * Only fills capacity when parsing left it at 0, so a capacity in the plan's own JSON wins
     * over the one passed in. Rateplans uses this to apply the capacity from the wrapping entry.
     */
    public void setCapacity(float capacity){
        if(mCapacity == 0.0f){
            this.mCapacity = capacity;
        }
    }
    public JSONObject getRateplanJSON(){return mRatePlanJSON;}
    public float getCapacity(){return mCapacity;}
    public List<Slab> getSlabs(){return mListSlabs;}
    public List<OvertimeSlab> getOvertimeSlabs(){return mListOTSlabs;}
    public List<TimeSlab> getTimeSlabs(){return mListTimeSlabs;}
    public float getTimeslabMaxUnittime(){return mTPUnittime;}
    public double getTimeslabMaxUnitcost(){return mTPUnitcost;}
    public String getRatePlanName(){return mRatePlanName;}
    public String getRateplanId(){return mRateplanId;}
    public String getRatePlanDisplayName(){return mDispPlanName;}
    public String getRatePlanDisplayShortName(){return mDispPlanShortName;}
    public String getRatePlanDisplayNotes(){return mDispPlanNotes;}
    public boolean isDisplayInUIList(){return mIsDIspInUI;}
    public String getDriverRatePlanType(){return mDriverPlanType;}
    public String getClientRatePlanType(){return mClientPlanType;}
    /**
     * A plan counts as having waiting charges only when the unit cost is positive, whatever the
     * free period or unit size.
     */
    public boolean hasWaitingPlan(){return (mLoadUnloadUnitCost > 0);}
    public boolean isIsRideTimePlan(){return mIsRideTime;}
    public boolean hasOvertimePlan(){return (mListOTSlabs != null && mListOTSlabs.size() > 0);}
    public boolean hasTimePlan(){return (mListTimeSlabs != null && mListTimeSlabs.size() > 0);}

    public float getLoadFreePeriod(){return mFreePeriod;}
    public float getLoadUnit(){return mLoadUnloadUnit;}
    public double getLoadUnitCost(){return mLoadUnloadUnitCost;}
    public String getVehicleCategory(){return mVehCategory;}

    /**
     * Returns null for a null or empty array, the chosen entry's plan id otherwise, and an empty
     * string on any JSON error. Each entry needs an integer capacity and a rateplan value. When
     * nothing matches, idOfRateplan stays -1, the lookup at that index throws, and the catch turns
     * that into an empty string.
     */
    public static String selectRateplan(JSONArray rateplanJSON,
                                        TransportRequestItem.TransportType selectedTransportType,float tripDistance){

        String selRateplanId = "";
        int idOfRateplan = -1;
        int actualCapacity = 9999;
        if(rateplanJSON == null || rateplanJSON.length() == 0) return null;
        try {
            for (int i = 0; i < rateplanJSON.length(); i++) {
                JSONObject jsonRatePlan = rateplanJSON.getJSONObject(i);
                int capacity = jsonRatePlan.getInt(RatePlan.CAPACITY);
                // DAY, LITE and OUTSTATION only match their fixed capacity codes;
                // other types take the smallest capacity equal to the given value
                if(selectedTransportType.equals(TransportRequestItem.TransportType.DAY)){
                    // tripDistance is compared against the exact values 1.0, 1.5 and 3.0, each
                    // paired with one capacity code. There is no break, so the last matching entry
                    // in the array wins; LITE and OUTSTATION below work the same way with their
                    // own codes.
                    if((capacity == 111 && tripDistance == 1.0f)
                                || (capacity == 112 && tripDistance == 1.5f)
                                || (capacity == 113 && tripDistance == 3.0f)){
                            idOfRateplan = i;
                    }
                }else if(selectedTransportType.equals(TransportRequestItem.TransportType.LITE)){
                    if((capacity == 331 && tripDistance == 1.0f)
                                || (capacity == 332 && tripDistance == 1.5f)
                                ){
                        idOfRateplan = i;
                    }
                }else if(selectedTransportType.equals(TransportRequestItem.TransportType.OUTSTATION)){
                    if((capacity == 441 && tripDistance == 1.0f)
                                || (capacity == 442 && tripDistance == 1.5f)
                        ){
                        idOfRateplan = i;
                    }
                }else if(tripDistance == capacity){
                    if(actualCapacity > capacity) {
                        actualCapacity = capacity;
                        idOfRateplan = i;
                    }
                }
            }
            if(rateplanJSON.get(idOfRateplan) != null){
                JSONObject jsonRateplan = rateplanJSON.getJSONObject(idOfRateplan);
                // The rateplan value may be an embedded plan object carrying _id or just the id
                // string; both cases yield the id.
                Object objRateplan = jsonRateplan.get("rateplan");
                if(objRateplan instanceof  JSONObject){
                    JSONObject rplan = jsonRateplan.getJSONObject("rateplan");
                    selRateplanId =  rplan.getString("_id");
                }else {
                    selRateplanId =  jsonRateplan.getString("rateplan");
               }
            }

        } catch (JSONException e) {
            Log.e("RatePlan", e.getMessage());
            selRateplanId = "";
        }

        return selRateplanId;
    }
    /**
     * Charges whole blocks: the time beyond the free period is divided by the unit, rounded up,
     * and multiplied by the unit cost. For example, with free period 10, unit 5 and cost 20, a
     * load time of 22 leaves 12 chargeable; 12 / 5 is 2 with a remainder, so 3 blocks cost 60.
     * mLoadUnloadUnit must be non-zero or the modulo throws ArithmeticException; getCostOfTrip
     * checks this before calling.
     */
    public double getLoadTimeCost(long totalLoadTime){
        double totalLoadCharge = 0.0;
        double tmpTotalLoadCharge = 0.0;
        if(totalLoadTime <= mFreePeriod) return 0.0f;

        long totalLoadTimeChargeable = totalLoadTime - mFreePeriod;
        if(totalLoadTimeChargeable % mLoadUnloadUnit == 0){
            tmpTotalLoadCharge = (totalLoadTimeChargeable/mLoadUnloadUnit);
            totalLoadCharge = tmpTotalLoadCharge * mLoadUnloadUnitCost;
        }else{
            tmpTotalLoadCharge = ((totalLoadTimeChargeable/mLoadUnloadUnit) + 1);
            totalLoadCharge = tmpTotalLoadCharge * mLoadUnloadUnitCost;
        }
        return totalLoadCharge;
    }

    /**
     * Returns -1 when the distance is not positive or no slab covers it. Otherwise the result is
     * the slab's fixed price, plus a per-km charge beyond the slab's offset distance, plus a
     * return charge on the whole distance, plus the waiting charge. The waiting charge is skipped
     * when the plan has no load unit.
     */
    public double getCostOfTrip(float tripDistance, long totalLoadTime){
        double costOfTrip = -1;
        double loadTimePrice = 0;

        if(mLoadUnloadUnit != 0)
            loadTimePrice = getLoadTimeCost(totalLoadTime);

        if(tripDistance <=0) return costOfTrip;

        for(int slabId=0; slabId < mListSlabs.size();slabId++){
            Slab tmpSlab = mListSlabs.get(slabId);
            // Building the BigDecimal from the float's string form keeps its printed value, so
            // HALF_UP rounds 12.5 to 13 and 12.4 to 12 before the slab bounds are tested.
            BigDecimal tripDist = new BigDecimal(Float.toString(tripDistance));
            tripDist = tripDist.setScale(0, BigDecimal.ROUND_HALF_UP);

            // Both bounds are inclusive, and the first slab in list order that contains the
            // rounded distance is used, so overlapping slabs resolve to the earlier one.
            if(tripDist.floatValue() >= tmpSlab.getmDistanceFrom() &&
                    tripDist.floatValue() <= tmpSlab.getmDistanceTo()){

                double slabOffsetPrice = tmpSlab.getmSlabOffsetPrice();
                // Example: take a slab with offset price 100, offset distance 5, rate 10 per km
                // and return cost 2 per km, and a distance of 12.4 rounded to 12. The cost is 100
                // + (12 - 5) * 10 + 12 * 2 = 194, plus any waiting charge.
                double extraDistanceCharge = (tripDist.floatValue() - tmpSlab.getmSlabOffsetDistance())
                            *tmpSlab.getmClientRatePerKm();
                double returnTripCharge = tripDist.floatValue()*tmpSlab.getmReturnTripCostPerKm();

                costOfTrip = slabOffsetPrice +
                        extraDistanceCharge + returnTripCharge + loadTimePrice ;

                return costOfTrip;
            }
        }
        return costOfTrip;
    }

    /**
     * Most sections are read only when their key is present. A JSONException ends parsing with
     * nothing logged, so fields after the failing key keep their constructor defaults; the display
     * short name is read last and is lost on any earlier error.
     */
    private void constructRatePlanFromJSON(){
        try {

            if(mRatePlanJSON == null) return;

            if(mRatePlanJSON.has(ID))
                mRateplanId = mRatePlanJSON.getString(ID);

            if(mRatePlanJSON.has(NAME))
                mRatePlanName = mRatePlanJSON.getString(NAME);

            if(mRatePlanJSON.has(DISP_NAME))
                mDispPlanName = mRatePlanJSON.getString(DISP_NAME);

            if(mRatePlanJSON.has(DISP_NOTES))
                mDispPlanNotes = mRatePlanJSON.getString(DISP_NOTES);

            if(mRatePlanJSON.has(DISP_INLIST))
                mIsDIspInUI = mRatePlanJSON.getBoolean(DISP_INLIST);

            if(mRatePlanJSON.has(CAPACITY))
                mCapacity = Float.parseFloat(mRatePlanJSON.getString(CAPACITY));

            JSONObject tmpObj;
            if(mRatePlanJSON.has(DRIVER)) {
                tmpObj = mRatePlanJSON.getJSONObject(DRIVER);
                if(tmpObj.has(PLAN_TYPE))
                    mDriverPlanType = tmpObj.getString(PLAN_TYPE);
            }

            if(mRatePlanJSON.has(VEHICLE_CATEGORY))
                mVehCategory = mRatePlanJSON.getString(VEHICLE_CATEGORY);


            if(mRatePlanJSON.has(CLIENT)) {
                tmpObj = mRatePlanJSON.getJSONObject(CLIENT);
                if(tmpObj.has(PLAN_TYPE))
                    mClientPlanType = tmpObj.getString(PLAN_TYPE);

                // Each object in overtimerateslabs becomes one OvertimeSlab in array order, and
                // hasOvertimePlan turns true once any is added.
                if(tmpObj.has(CLIENT_OTSLABS)){
                    JSONArray jsonSlabs = tmpObj.getJSONArray(CLIENT_OTSLABS);
                    for(int slabCount=0; jsonSlabs != null && slabCount < jsonSlabs.length() ; slabCount++) {
                        JSONObject tmpslabObj = jsonSlabs.getJSONObject(slabCount);
                        if (tmpslabObj == null) continue;
                        mListOTSlabs.add(new OvertimeSlab(tmpslabObj));
                    }
                }
            }

            // The instanceof check means a loadunloadrate that is not an object, such as a number
            // or JSON null, is ignored instead of raising an error that would stop parsing.
            if(mRatePlanJSON.has(LOADUNLOADRATE) && mRatePlanJSON.get(LOADUNLOADRATE) instanceof JSONObject) {
                tmpObj = mRatePlanJSON.getJSONObject(LOADUNLOADRATE);
                if(tmpObj.has(LOADUNLOAD_TYPE)) {
                    String ruleType = tmpObj.optString(LOADUNLOAD_TYPE);
                    // An empty, missing or non-TRIP measuretype, including WAIT, leaves the plan
                    // marked as not ride-time.
                    if((ruleType == null || ruleType.isEmpty()) || !ruleType.equalsIgnoreCase(LOADUNLOAD_TYPE_TRIP)){
                      mIsRideTime = false;
                    }else{
                        mIsRideTime = true;
                    }
                }else{
                    mIsRideTime = false;
                }

                if(tmpObj.has(FREE_PERIOD))
                    mFreePeriod = tmpObj.getInt(FREE_PERIOD);
                if(tmpObj.has(LOADUNLOAD_TIMEUNIT))
                    mLoadUnloadUnit = tmpObj.getInt(LOADUNLOAD_TIMEUNIT);
                if(tmpObj.has(LOADUNLOAD_TIMEUNIT_COST))
                    mLoadUnloadUnitCost = tmpObj.getDouble(LOADUNLOAD_TIMEUNIT_COST);
            }


            // Distance slabs keep their JSON order, which getCostOfTrip depends on when it takes
            // the first covering slab.
            if(mRatePlanJSON.has(SLABS)){
                JSONArray jsonSlabs = mRatePlanJSON.getJSONArray(SLABS);
                for(int slabCount=0; jsonSlabs != null && slabCount < jsonSlabs.length() ; slabCount++){
                    JSONObject tmpslabObj = jsonSlabs.getJSONObject(slabCount);
                    if(tmpslabObj == null) continue;
                    mListSlabs.add(new Slab(tmpslabObj));
                }
            }

            // Unlike the other sections, timebasedslabs is required once timerateplan exists.
            // Without it, getJSONArray throws and the rest of parsing, including maxslab and the
            // short name, is skipped.
            if(mRatePlanJSON.has(TIME_PLAN)){
                JSONObject tpObj = mRatePlanJSON.getJSONObject(TIME_PLAN);
                JSONArray jsonSlabs = tpObj.getJSONArray(TIME_SLABS);
                for(int slabCount=0; jsonSlabs != null && slabCount < jsonSlabs.length() ; slabCount++){
                    JSONObject tmpslabObj = jsonSlabs.getJSONObject(slabCount);
                    if(tmpslabObj == null) continue;
                    mListTimeSlabs.add(new TimeSlab(tmpslabObj));
                }
                if(tpObj.has(TIME_PLAN_MAXSLAB)){
                    JSONObject tpMaxSlabObj = tpObj.getJSONObject(TIME_PLAN_MAXSLAB);
                    if(tpMaxSlabObj.has(TIME_PLAN_MAXSLAB_UNITTIME))
                        mTPUnittime = Float.parseFloat(tpMaxSlabObj.getString(TIME_PLAN_MAXSLAB_UNITTIME));
                    if(tpMaxSlabObj.has(TIME_PLAN_MAXSLAB_UNITCOST))
                        mTPUnitcost = Double.parseDouble(tpMaxSlabObj.getString(TIME_PLAN_MAXSLAB_UNITCOST));
                }
            }

            if(mRatePlanJSON.has(DISP_SHORT_NAME))
                mDispPlanShortName = mRatePlanJSON.getString(DISP_SHORT_NAME);

        } catch (JSONException e) {
        }

    }



}
