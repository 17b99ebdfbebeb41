/*
 * Holds a discount offer with a name, measure type, value, end date and id. It is filled either
 * from a JSON object or directly by the three-value constructor, which sets no id. The class is
 * Serializable and exposes its fields only through getters.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer model class
 */
public class Offer implements Serializable {

    public static final String TAG = "Offer";
    public static final String ID = "_id";
    public static final String OFFERNAME = "discname";
    public static final String OFFER_TYPE = "measuretype";
    public static final String OFFER_VALIDTO = "end";
    public static final String OFFERVAL = "discval";

    public static final String OFFER_TYPE_CLASSIFICATION = "CLASSIFICATION";
    public static final String OFFER_TYPE_COUPON = "COUPON";

    private String mOffername = null;
    private String mOfferType = null;
    private double mOfferVal = 0;
    /**
     * Defaults to construction time, which is kept when the JSON has no end key or the end date
     * fails to parse.
     */
    private Date mOfferValidTo = new Date();
    private String mId;

    public Offer(JSONObject rsObj){
        parseOfferJSON(rsObj);
    }

    /**
     * Sets no id, so getID() returns null for offers made this way, and the valid-to date is the
     * moment of construction.
     */
    public Offer(String offername, String offerType, double offerval){
        mOffername = offername;
        mOfferType = offerType;
        mOfferVal = offerval;
        mOfferValidTo = new Date();
    }

    public String getOffername() {
        return mOffername;
    }

    public String getOfferType() {
        return mOfferType;
    }

    public double getOfferVal(){ return mOfferVal; }

    public Date getOfferValidTo(){
        return mOfferValidTo;
    }

    public String getID(){return mId;}

    /**
     * Every key is optional and read in the order _id, discname, measuretype, discval, end. A
     * present value that cannot be read as the expected type throws JSONException. That exception
     * is logged with the JSON text, and all later keys are skipped; a non-numeric discval, for
     * example, leaves the end date at its default. A bad end date only logs, since its
     * ParseException has its own catch.
     */
    private void parseOfferJSON(JSONObject json){

        try {
            if(json.has(ID))
                mId = json.getString(ID);

            if(json.has(OFFERNAME))
                mOffername = json.getString(OFFERNAME);

            if(json.has(OFFER_TYPE))
                mOfferType = json.getString(OFFER_TYPE);

            if(json.has(OFFERVAL))
                mOfferVal = json.getDouble(OFFERVAL);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                if(json.has(OFFER_VALIDTO))
                    mOfferValidTo = format.parse(json.getString(OFFER_VALIDTO));
            } catch (ParseException e) {
                TELogger.log(Log.ERROR, TAG, e.getMessage());
            }
        }
        catch(JSONException e){
            if(json != null) TELogger.log(Log.ERROR, TAG, json.toString());
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }

    }
}
