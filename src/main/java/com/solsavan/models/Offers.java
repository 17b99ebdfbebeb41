/*
 * Builds a list of Offer objects from a JSON array and picks one of them as the best offer. The
 * constructor parses the array straight away. getBestOffer then scans the parsed list: it prefers
 * a CLASSIFICATION offer, and otherwise takes the offer whose validity ends soonest.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offers implements Serializable {
    private static final String TAG = "Offers";
    private List<Offer> mOffersLst;


    public Offers(JSONArray offerLst){
        mOffersLst = new ArrayList<>();
        parseJSON(offerLst);
    }

    /**
     * Returns null for an empty list. When two offers share an end date, the earlier one is kept
     * because the comparison is strict.
     */
    public Offer getBestOffer(){
        Date lastDate = null;
        Offer bestOffer = null;
        for(int i =0; i < mOffersLst.size();i++) {
            Offer tempOffer = mOffersLst.get(i);
            // A CLASSIFICATION offer replaces any date-based pick made so far and ends the scan.
            if("CLASSIFICATION".equalsIgnoreCase(tempOffer.getOfferType())){
                bestOffer = tempOffer;
                break;
            }
            Date offerValidTill = tempOffer.getOfferValidTo();
            if(lastDate == null ||
                    ((lastDate != null) && (lastDate.getTime() > offerValidTill.getTime()))){
                bestOffer = tempOffer;
                lastDate = offerValidTill;
            }

        }
        return bestOffer;
    }

    private void parseJSON(JSONArray offerLst){
        if(offerLst == null || offerLst.length() == 0) return;

        JSONObject jsonOffer = null;


        try {

            // A JSON error stops the loop; offers added before it stay in the list.
            for(int i=0; i<offerLst.length();i++){
                jsonOffer = offerLst.getJSONObject(i);
                Offer tmpOffer =  new Offer(jsonOffer);
                mOffersLst.add(tmpOffer);
            }

        } catch (JSONException e) {
            TELogger.log(Log.ERROR,TAG,e.getMessage());
        }

    }

    public List<Offer> getOffersLst() {
        return mOffersLst;
    }



}
