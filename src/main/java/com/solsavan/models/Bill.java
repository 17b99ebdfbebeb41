/*
 * Reads one bill entry from JSON into a bill number, the amount applied and an adjustment flag.
 * The fields start as null, 0 and false, and each is overwritten only when its key is present. A
 * parse failure logs the raw JSON and the error through `TELogger`.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.IBill;
import com.solsavan.teutilslib.TELogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Bill implements IBill {
    private static final String TAG = "BILL";

    private JSONObject mBillJSON;
    private String mBillno;
    private double mAmount;
    private boolean mIsAdjustment;

    public Bill(JSONObject billJSON) {
        mBillJSON = billJSON;
        mBillno = null;
        mAmount = 0;
        mIsAdjustment = false;
        parseBillJSON();
    }

    private void parseBillJSON() {
        try {

            if(mBillJSON.has(BILLS_BILLNO)) {
                String billno = mBillJSON.getString(BILLS_BILLNO);

                // A bill number that arrives as the text "null" is treated as absent, so `mBillno`
                // stays null.
                if(billno != null && !billno.equals("null")) {
                    mBillno = billno;
                }
            }

            if(mBillJSON.has(BILLS_AMOUNT)) {
                // Values that are not numbers, or not numeric strings, become 0.0 instead of
                // throwing.
                mAmount = mBillJSON.optDouble(BILLS_AMOUNT, 0.0);
            }

            if(mBillJSON.has(BILLS_ADJUSTMENT)) {
                mIsAdjustment = mBillJSON.optBoolean(BILLS_ADJUSTMENT, false);
            }



        }
        catch (JSONException e) {
            // Logs the whole input first so the failing payload can be seen next to the message.
            if(mBillJSON!= null) {
                TELogger.log(Log.ERROR, TAG, mBillJSON.toString());
            }
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }

    }

    public String getBillNum() {
        return mBillno;
    }

    public double getAmountApplied() {
        return mAmount;
    }

    public boolean isAdjustment() {
        return mIsAdjustment;
    }

    public static final String BILLS_BILLNO = "bill_number";
    public static final String BILLS_AMOUNT = "amount_applied";
    public static final String BILLS_ADJUSTMENT = "adjustment";

}
