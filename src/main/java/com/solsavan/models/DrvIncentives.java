/*
 * Wraps a JSON array of incentives as a list of DrvIncentive objects. The list is built once in
 * the constructor and returned by getIncentivesLst.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IDrvIncentive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrvIncentives
{
    private static final String TAG = "DrvIncentives";

    private JSONArray mIncentivesJSON;
    private List<IDrvIncentive> mDrvIncentiveLst;

    public DrvIncentives(JSONArray jsonArr) {
        this.mIncentivesJSON = jsonArr;
        mDrvIncentiveLst = new ArrayList<IDrvIncentive>();
        parseJSON();
    }

    private void parseJSON() {

        // A null or empty array leaves the list empty, never null.
        if(mIncentivesJSON == null || mIncentivesJSON.length() == 0)
            return;
        try
        {
            // A non-object element throws, which ends the loop and keeps the incentives already
            // added.
            for(int i = 0; i < mIncentivesJSON.length(); i++) {
                JSONObject jsonObj = mIncentivesJSON.getJSONObject(i);
                DrvIncentive drvIncentive = new DrvIncentive(jsonObj);
                mDrvIncentiveLst.add(drvIncentive);
            }
        }
        catch (JSONException e) {
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<IDrvIncentive> getIncentivesLst() {
        return mDrvIncentiveLst;
    }
}
