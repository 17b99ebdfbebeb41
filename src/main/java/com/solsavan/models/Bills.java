/*
 * Turns a JSON array of bill objects into a list of `Bill` instances in array order, exposed
 * through the `IBill` interface.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.IBill;
import com.solsavan.teutilslib.TELogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bills {
    private static final String TAG = "Bills";

    private List<IBill> mBillLst;
    private JSONArray mBillsJSONArr;

    public Bills(JSONArray billsJSON) {
        mBillsJSONArr = billsJSON;
        mBillLst = new ArrayList<IBill>();
        parseJSON();
    }

    private void parseJSON() {
        // A null or empty array leaves an empty list, so `getBillsLst` never returns null.
        if(mBillsJSONArr == null || mBillsJSONArr.length() == 0) {
            return;
        }
        try {
            // If an element is not an object, the loop stops there; bills parsed before it stay in
            // the list, and later ones are lost.
            for(int i = 0; i < mBillsJSONArr.length(); i++) {
                JSONObject billJSON = mBillsJSONArr.getJSONObject(i);

                Bill billObj = new Bill(billJSON);
                mBillLst.add(billObj);
            }
        }
        catch(JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    public List<IBill> getBillsLst() {
        return mBillLst;
    }
}
