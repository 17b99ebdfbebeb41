/*
 * Builds a list of RatePlan objects from the rateplans array of a JSON object, where each entry
 * wraps a capacity and a nested rateplan object.
 */
package com.solsavan.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rateplans {

    private static final String TAG = "Rateplans";
    private List<RatePlan> mListRateplans;


    public Rateplans(JSONObject plansJSON){
        mListRateplans = new ArrayList<RatePlan>();
        parseJSON(plansJSON);
    }

    public List<RatePlan> getRateplansList(){return mListRateplans;}

    private void parseJSON(JSONObject plansJSON){
        if(plansJSON == null){
            System.out.println("Rateplans::parseJSON::userJSON null");
            return;
        }
        try {
            JSONArray jsonRateplanArray = plansJSON.getJSONArray("rateplans");
            JSONObject tmpRatePlanObj;
            for(int i = 0 ;i < jsonRateplanArray.length(); i++){
                JSONObject tmpObj = jsonRateplanArray.getJSONObject(i);
                float capacity = 0;
                // The entry's capacity goes to setCapacity, which only uses it when the nested
                // plan has no non-zero capacity of its own. Entries without a rateplan key are
                // skipped.
                if(tmpObj.has(RatePlan.CAPACITY))
                    capacity = Float.parseFloat(tmpObj.getString(RatePlan.CAPACITY));
                if(tmpObj.has("rateplan")){
                    tmpRatePlanObj = tmpObj.getJSONObject("rateplan");
                    RatePlan rPlan = new RatePlan(tmpRatePlanObj);
                    rPlan.setCapacity(capacity);
                    mListRateplans.add(rPlan);
                }
            }

        } catch (JSONException e) {
            // A JSON error, including a missing rateplans array, ends the loop; plans added before
            // it remain in the list.
            System.out.println("Rateplans::parseJSON:: "+e.getMessage());
        }
    }

}
