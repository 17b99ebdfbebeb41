/*
 * Holds one overtime pricing slab read from a JSON object: start and end bounds, an offset time
 * and cost, and a unit size with its cost per unit. RatePlan creates one slab for each entry of
 * its client overtime slab array and returns them from getOvertimeSlabs.
 */
package com.solsavan.models;

import org.json.JSONException;
import org.json.JSONObject;

public class OvertimeSlab {
    public static final String OT_START = "otstart";
    public static final String OT_END = "otend";
    public static final String OT_OFFSETTIME =  "otoffsettime";
    public static final String OT_OFFSETCOST =   "otoffsetcost";
    public static final String OT_UNIT =       "otunit";
    public static final String OT_UNITCOST =    "otunitcost";

    /**
     * Each field stays 0 when its key is absent or the object is null.
     */
    private float mOtStart;
    private float mOtEnd;
    private float mOtOffsetTime;
    private float mOtOffsetCost;
    private float mOtUnit;
    private float mOTUnitCost;

    public OvertimeSlab(JSONObject jsonSlab){
        constructSlabFromJSON(jsonSlab);
    }

    public float getOTStart(){return mOtStart;}
    public float getOTEnd(){return mOtEnd;}
    public float getOTOffsetTime(){return mOtOffsetTime;}
    public float getOTOffsetCost(){return mOtOffsetCost;}
    public float getOTUnit(){return mOtUnit;}
    public float getOTUnitCost(){return mOTUnitCost;}


    /**
     * Each value is read as a string and parsed to float, so both "2.5" and 2.5 in the JSON give
     * 2.5. A failed read or parse stops at that key: fields set before it keep their values and
     * later ones stay 0.
     */
    private void constructSlabFromJSON(JSONObject jsonSlab){
        if(jsonSlab == null) return;
        try{
            if(jsonSlab.has(OT_START))
                mOtStart = Float.parseFloat(jsonSlab.getString(OT_START));
            if(jsonSlab.has(OT_END))
                mOtEnd = Float.parseFloat(jsonSlab.getString(OT_END));
            if(jsonSlab.has(OT_OFFSETTIME))
                mOtOffsetTime = Float.parseFloat(jsonSlab.getString(OT_OFFSETTIME));
            if(jsonSlab.has(OT_OFFSETCOST))
                mOtOffsetCost = Float.parseFloat(jsonSlab.getString(OT_OFFSETCOST));

            if(jsonSlab.has(OT_UNIT))
                mOtUnit = Float.parseFloat(jsonSlab.getString(OT_UNIT));

            if(jsonSlab.has(OT_UNITCOST))
                mOTUnitCost = Float.parseFloat(jsonSlab.getString(OT_UNITCOST));

        }catch (JSONException | NumberFormatException e){
            System.out.println("Error::OvertimeSlab::"+e.getMessage());
        }
    }
}
