/*
 * Turns a JSON array of city objects into a list of `City` instances in array order.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cities {
    private static final String TAG = "Cities";

    private List<City> mCitiesLst;
    private JSONArray mCitiesJSON;

    public Cities(JSONArray citiesJSON) {
        mCitiesJSON = citiesJSON;
        mCitiesLst = new ArrayList<City>();
        parseJSON();
    }

    private void parseJSON() {
        // A null or empty array leaves an empty list, so `getCitiesLst` never returns null.
        if(mCitiesJSON == null || mCitiesJSON.length() == 0) {
            return;
        }
        try {
            // A non-object element stops the loop and is logged; cities parsed before it remain in
            // the list.
            for(int i = 0; i < mCitiesJSON.length(); i++) {
                JSONObject cityJSON = mCitiesJSON.getJSONObject(i);

                City cityItem = new City(cityJSON);
                mCitiesLst.add(cityItem);
            }
        }
        catch(JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    public List<City> getCitiesLst() {
        return mCitiesLst;
    }

}
