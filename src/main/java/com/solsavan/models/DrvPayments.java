/*
 * Wraps a JSON array of payments as a list of DrvPayment objects. The list is built once at
 * construction and returned by getpaymentsLst.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IDrvPayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrvPayments
{

    private static final String TAG = "payments";

    private JSONArray mpaymentsJSON;
    private List<IDrvPayment> mPaymentItemLst;

    public DrvPayments(JSONArray jsonArr) {
        this.mpaymentsJSON = jsonArr;
        mPaymentItemLst = new ArrayList<IDrvPayment>();
        parseJSON();
    }

    private void parseJSON() {

        // A null or empty array leaves the list empty, never null.
        if(mpaymentsJSON == null || mpaymentsJSON.length() == 0)
            return;
        try
        {
            // A non-object element ends the loop and keeps the payments added before it.
            for(int i = 0; i < mpaymentsJSON.length(); i++) {
                JSONObject jsonObj = mpaymentsJSON.getJSONObject(i);
                DrvPayment payment = new DrvPayment(jsonObj);
                mPaymentItemLst.add(payment);
            }
        }
        catch (JSONException e) {
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<IDrvPayment> getpaymentsLst() {
        return mPaymentItemLst;
    }
}
