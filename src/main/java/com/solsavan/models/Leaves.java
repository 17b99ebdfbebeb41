/*
 * Turns a JSON array of leave objects into a list of ILeave, one Leave per element, parsed once in
 * the constructor.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ILeave;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For extracting Leaves data from JSONArray responses
 */
public class Leaves {

    private static final String TAG = "Leaves";
    private JSONArray mLeavesJSONArray;
    /**
     * Never null: a null or empty array leaves this list empty.
     */
    private List<ILeave> leaveList;

    public Leaves(JSONArray jsonObject){
        mLeavesJSONArray = jsonObject;
        leaveList = new ArrayList<ILeave>();
        parseJSON();
    }

    private void parseJSON(){
        if(mLeavesJSONArray == null || mLeavesJSONArray.length()==0){
            //Leaves data is null or empty
            return;
        }
        // A non-object element throws and silently stops the loop, keeping the leaves added before
        // it. Malformed objects still become Leave items, since Leave catches its own errors.
        try {
            for(int i = 0; i< mLeavesJSONArray.length(); i++){
                JSONObject singleItem = mLeavesJSONArray.getJSONObject(i);
                ILeave item = new Leave(singleItem);
                leaveList.add(item);
            }
        } catch (JSONException e) {
        }
    }

    public List<ILeave> getLeavesLst() {    return this.leaveList;    }
}
