/*
 * Turns a JSON array of cashback objects into a list of `Cashback` instances in array order,
 * exposed through the `ICashback` interface.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ICashback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cashbacks {
    private static final String TAG = "cashbacks";

    private List<ICashback> mCashbackItemLst;
    private JSONArray mcashbacksJSON;

    public Cashbacks(JSONArray cashbacksJSON) {
        mcashbacksJSON = cashbacksJSON;
        mCashbackItemLst = new ArrayList<ICashback>();
        parseJSON();
    }

    private void parseJSON() {
        // A null or empty array leaves an empty list rather than a null one.
        if(mcashbacksJSON == null || mcashbacksJSON.length() == 0 ) {
            return;
        }
        try {
            // A non-object element stops the loop without logging; entries parsed before it are
            // kept.
            for(int i = 0; i < mcashbacksJSON.length(); i++) {
                JSONObject CashbackJSON = mcashbacksJSON.getJSONObject(i);

                Cashback cashbackItem = new Cashback(CashbackJSON);
                mCashbackItemLst.add(cashbackItem);
            }
        }
        catch(JSONException e) {
        }



    }

    public List<ICashback> getcashbacksLst() {
        return mCashbackItemLst;
    }

}
