/*
 * Holds one distance pricing slab read from JSON: the inclusive distance range it covers, a fixed
 * offset price and offset distance, a per-km client rate and a per-km return-trip cost.
 * RatePlan.getCostOfTrip picks the first slab whose range contains the rounded trip distance and
 * combines these values into a price.
 */
package com.solsavan.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Slab {

    public static final String DISTANCEFROM= "distancefrom";
    public static final String DISTANCETO =  "distanceto";
    public static final String CLIENTRATEPERKM = "clientrateperkm";
    public static final String SLABOFFSETPRICE = "slaboffsetprice";
    public static final String SLABOFFSETDISTANCE = "slaboffsetdistance";
    public static final String RETURNTRIPCOSTPERKM = "returntripcostperkm";

    /**
     * Each field defaults to 0 when its key is missing or the object is null.
     */
    private float mDistanceFrom;
    private float mDistanceTo;
    private double mClientRatePerKm;
    private double mSlabOffsetPrice;
    private float mSlabOffsetDistance;
    private double mReturnTripCostPerKm;

    public Slab(JSONObject jsonSlab){
        constructSlabFromJSON(jsonSlab);
    }

    public float getmDistanceFrom(){return mDistanceFrom;}
    public float getmDistanceTo(){return mDistanceTo;}
    public double getmClientRatePerKm(){return mClientRatePerKm;}
    public double getmSlabOffsetPrice(){return mSlabOffsetPrice;}
    public float getmSlabOffsetDistance(){return mSlabOffsetDistance;}
    public double getmReturnTripCostPerKm(){return mReturnTripCostPerKm;}

    /**
     * Distances are read as strings and parsed to float, while rates use getDouble. A
     * JSONException stops at the failing key, so earlier values are kept and later ones stay 0.
     */
    private void constructSlabFromJSON(JSONObject jsonSlab){
        if(jsonSlab == null) return;
        try{
            if(jsonSlab.has(DISTANCEFROM))
                mDistanceFrom = Float.parseFloat(jsonSlab.getString(DISTANCEFROM));
            if(jsonSlab.has(DISTANCETO))
                mDistanceTo = Float.parseFloat(jsonSlab.getString(DISTANCETO));
            if(jsonSlab.has(CLIENTRATEPERKM))
                mClientRatePerKm = jsonSlab.getDouble(CLIENTRATEPERKM);

            if(jsonSlab.has(SLABOFFSETPRICE))
                mSlabOffsetPrice = jsonSlab.getDouble(SLABOFFSETPRICE);
            if(jsonSlab.has(SLABOFFSETDISTANCE))
                mSlabOffsetDistance = Float.parseFloat(jsonSlab.getString(SLABOFFSETDISTANCE));
            if(jsonSlab.has(RETURNTRIPCOSTPERKM))
                mReturnTripCostPerKm = jsonSlab.getDouble(RETURNTRIPCOSTPERKM);


        }catch (JSONException e){
            System.out.println("Error::Slab::"+e.getMessage());
        }

    }
}
