/*
 * Turns one payment JSON object into typed fields, including its bills, and offers static totals
 * split by payment mode. Parsing runs once from the constructor. The getters return the results,
 * and getJSONStr returns the source object. The totals read getPaymentMode and getAmount on each
 * list item.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.IDrvPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrvPayment implements IDrvPayment
{

    private static final String TAG = "Payment";

	public static final String ID= "_id";
	public static final String DATE = "date";
	public static final String STATUS = "status";
	public static final String PAYMENT_MODE = "payment_mode";
	public static final String LOC = "loc";
	public static final String AMOUNT = "amount";

	public static final String CASH = "Cash";
    public static final String TRANSFER = "Transfer";
	public static final String BANKTRANSFER = "Bank Transfer";

	public static final String BILLS = "bills";


	/**
	 * Sums amounts whose mode equals "Cash", ignoring case. The list must not be null, and each
	 * item's mode must be non-null. Example: modes "cash" 100, "BANK TRANSFER" 50 and "Card" 20
	 * give 100.
	 */
	public static float getCashCollectedAmt(List<IDrvPayment> ls){

		float cashCollected = 0;

		for (int i = 0; i < ls.size(); i++) {
			IDrvPayment itm = ls.get(i);

			if (itm.getPaymentMode().equalsIgnoreCase(CASH)) {
				cashCollected += itm.getAmount();
			}
		}

		return cashCollected;
	}

	/**
	 * Counts both "Transfer" and "Bank Transfer", ignoring case. With the same example this gives
	 * 50, and "Card" falls in neither total.
	 */
	public static float getbankTransferAmt(List<IDrvPayment> ls) {
		float amt = 0f;

		for (int i = 0; i < ls.size(); i++) {
			IDrvPayment itm = ls.get(i);
			if (itm.getPaymentMode().equalsIgnoreCase(TRANSFER) || itm.getPaymentMode().equalsIgnoreCase(BANKTRANSFER)) {
				amt += itm.getAmount();
			}
		}
		return amt;
	}

    private JSONObject mPaymentJSON;
    private Date mDate;
    private String mstatus;
    private String mPaymentMode;
    private String mLoc;
    private float mAmount;
    private Bills mBills;

    public String id;

    /**
     * Status and mode default to "" so the mode comparisons above work when the key is missing.
     * Location and bills stay null, and the amount stays 0.
     */
    public DrvPayment(JSONObject jsonObj) {
        this.mPaymentJSON = jsonObj;
        mstatus = "";
        mPaymentMode = "";
        mAmount = 0f;
        mBills= null;
        parseJSON();
    }



    private void parseJSON() {


        try {
            // Id and date are required and read first. A failure on either skips every field
            // below, including the amount.
            id = mPaymentJSON.getString(ID);

            // Dates need milliseconds and a literal trailing Z, and are read as UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDate = format.parse(mPaymentJSON.getString(DATE));


            if(mPaymentJSON.has(STATUS))
                mstatus = mPaymentJSON.getString(STATUS);


            if(mPaymentJSON.has(PAYMENT_MODE))
                mPaymentMode = mPaymentJSON.getString(PAYMENT_MODE);


            if(mPaymentJSON.has(LOC))
                mLoc= mPaymentJSON.getString(LOC);




            Log.e(TAG, mPaymentJSON.toString());
            // Bills are parsed before the amount. A "bills" value that is not an array throws and
            // leaves the amount 0.
            if(mPaymentJSON.has(BILLS)){

                JSONArray jsonArray = mPaymentJSON.getJSONArray(BILLS);
                Log.i(TAG,  jsonArray.toString());
                mBills = new Bills(jsonArray);
            }




            if(mPaymentJSON.has(AMOUNT))
                mAmount = (float)mPaymentJSON.getDouble(AMOUNT);
        }
        catch (JSONException e) {
            System.out.println("Error::DrvPayment::JSONException::" + e.getMessage());

        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }


    // Getters
    @Override
    public Date getDate() {
        return mDate;
    }


    @Override
    public String status() { return mstatus; }

    @Override
    public String getLoc() { return mLoc; }

    @Override
    public String getPaymentMode() {
        return mPaymentMode;
    }

    @Override
    public float getAmount() {
        return mAmount;
    }

    @Override
    public String getJSONStr() {
        return mPaymentJSON.toString();
    }

	/**
	 * Null when the payment JSON had no bills key or parsing stopped before reaching it.
	 */
	@Override
	public Bills getBills()
	{
		return mBills;
	}
}
