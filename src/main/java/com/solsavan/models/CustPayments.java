/*
 * Builds a list of CustPayment objects from a JSON array, one per element in order; a null or
 * empty array leaves the list empty, never null.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ICustPayment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustPayments {

    private static final String TAG ="payments";


    private JSONArray mpaymentsJSON;
    private List<ICustPayment> mPaymentItemLst;

    public CustPayments(JSONArray paymentJSONArr) {
        mpaymentsJSON = paymentJSONArr;

        mPaymentItemLst = new ArrayList<>();

        parseJSON();

    }

    private void parseJSON(){
        if(mpaymentsJSON == null || mpaymentsJSON.length() == 0) return;
        try {
            for(int index = 0; index < mpaymentsJSON.length(); index++) {
                // Only a non-object element throws here; field errors inside an element are
                // handled by CustPayment itself, so such a payment is still added.
                JSONObject paymentObj = mpaymentsJSON.getJSONObject(index);
                CustPayment payment = new CustPayment(paymentObj);
                mPaymentItemLst.add(payment);
            }
        }catch(JSONException exp){
            // Stop at the first malformed entry and keep what was parsed
        }
    }

    public List<ICustPayment> getpaymentsLst(){
        return mPaymentItemLst;
    }
}
