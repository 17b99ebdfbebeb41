/*
 * Wraps a JSON array of deductions as a list of DrvDeduction objects. The list is built once in
 * the constructor and returned by getDeductionsLst.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IDrvDeduction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrvDeductions
{
    private static final String TAG = "DrvDeductions";

    private JSONArray mDeductionsJSON;
    private List<IDrvDeduction> mDrvDeductionLst;

    public DrvDeductions(JSONArray jsonArr) {
        this.mDeductionsJSON = jsonArr;
        mDrvDeductionLst = new ArrayList<IDrvDeduction>();
        parseJSON();
    }

    private void parseJSON() {

        // A null or empty array leaves the list empty, never null.
        if(mDeductionsJSON == null || mDeductionsJSON.length() == 0)
            return;
        try
        {
            // If an element is not a JSON object, the loop stops there and keeps the deductions
            // already added.
            for(int i = 0; i < mDeductionsJSON.length(); i++) {
                JSONObject jsonObj = mDeductionsJSON.getJSONObject(i);
                DrvDeduction drvDeduction = new DrvDeduction(jsonObj);
                mDrvDeductionLst.add(drvDeduction);
            }
        }
        catch (JSONException e) {
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up here.
     */
    public List<IDrvDeduction> getDeductionsLst() {
        return mDrvDeductionLst;
    }
}
