/*
 * Wraps a JSON array of saved addresses as a list of Address objects. The list is built once at
 * construction and returned by getFavAddrLst.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavAddresses
{
    private static final String TAG = "cashbacks";

    private JSONArray mFavaddrsJSON;
    private List<IAddress> mFavAddrItemLst;

    public FavAddresses(JSONArray jsonArr) {
        this.mFavaddrsJSON = jsonArr;
        mFavAddrItemLst = new ArrayList<IAddress>();
        parseJSON();
    }

    private void parseJSON() {

        // A null or empty array leaves the list empty, never null.
        if(mFavaddrsJSON == null || mFavaddrsJSON.length() == 0)
            return;
        try
        {
            // A non-object element ends the loop and keeps the addresses added before it.
            for(int i = 0; i < mFavaddrsJSON.length(); i++) {
                JSONObject jsonObj = mFavaddrsJSON.getJSONObject(i);
				Address address = new Address(jsonObj);
                mFavAddrItemLst.add(address);
            }
        }
        catch (JSONException e) {
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<IAddress> getFavAddrLst() {
        return mFavAddrItemLst;
    }
}
