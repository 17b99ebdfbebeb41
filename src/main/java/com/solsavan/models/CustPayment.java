/*
 * Wraps one payment JSON object and reads it once, at construction, into fields exposed through
 * the ICustPayment getters. Dates are parsed as UTC timestamps with milliseconds and a literal Z.
 * The refund array is folded into one total and one date, and invoices are reduced to their
 * numbers. Any JSONException or ParseException ends parsing at that point, so later fields keep
 * the defaults set in the constructor.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ICustPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustPayment implements ICustPayment {

    private static final String TAG = "Payment";

    public static final String ID = "_id";
    public static final String DATE = "date";
    public static final String PAYMENT_MODE = "payment_mode";
    public static final String LOC = "loc";
    public static final String AMOUNT = "amount";
    public static final String UNUSED_AMOUNT = "unused_amount";
    public static final String INVOICES = "invoices";
    public static final String INVOICE_NO = "invoiceno";
    public static final String INVOICE_AMOUNT_APPLIED = "amount_applied";

    public static final String PAYMENT_REFUNDS = "payment_refunds";
    public static final String PAYMENT_REFUNDS_DATE = "date";

    public static final String PGID = "pgid"; //Payment Gateway Id

    /**
     * Public and also returned by getId; stays null if _id is missing, and since that read comes
     * first, every other field then keeps its default.
     */
    public String id;
    private Date mDate;
    private String mStatus;
    private String mPaymentMode;
    private String mLoc;
    private double mAmount;
    private double mUnusedAmount;
    private List<String> mInvoicesLst;
    private String mPGId;//Payment Gateway Id

    private Date mRefundDate;
    private double mRefundAmt;

    private JSONObject mPaymentJSON;

    public CustPayment(JSONObject paymentJSON) {
        mStatus = "";
        mPaymentMode = "";

        mPaymentJSON = paymentJSON;

        mAmount = 0;
        mUnusedAmount = 0;
        // Null until a non-empty invoices array is read, so callers of getInvoices must handle
        // null.
        mInvoicesLst = null;
        mRefundAmt = 0;
        mPGId = null;

        parseJSON();
    }

    private void parseJSON(){
        try{
            this.id = mPaymentJSON.getString(ID);
            // The pattern needs exactly this shape, including three millisecond digits and the
            // trailing Z; a value in another shape throws ParseException and skips every field
            // read after it.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Read before the mode, amounts and invoices, so a badly formed date leaves those at
            // their defaults.
            if(mPaymentJSON.has(DATE)){
                String dateStr = mPaymentJSON.getString(DATE);
                mDate = formatter.parse(dateStr);
            }

                if (mPaymentJSON.has(PAYMENT_MODE))
                mPaymentMode = mPaymentJSON.getString(PAYMENT_MODE);

            if (mPaymentJSON.has(LOC))
                mLoc = mPaymentJSON.getString(LOC);

            if (mPaymentJSON.has(AMOUNT))
                mAmount = mPaymentJSON.getDouble(AMOUNT);

            if (mPaymentJSON.has(PGID))
                mPGId = mPaymentJSON.getString(PGID);

            if (mPaymentJSON.has(UNUSED_AMOUNT))
                mUnusedAmount = mPaymentJSON.getDouble(UNUSED_AMOUNT);

            if (mPaymentJSON.has(INVOICES)) {
                JSONArray invoicesArray = mPaymentJSON.getJSONArray(INVOICES);
                if (invoicesArray != null && invoicesArray.length() > 0) {
                    mInvoicesLst = new ArrayList<>();
                    for (int index = 0; index < invoicesArray.length(); index++) {
                        JSONObject invoiceObject = invoicesArray.getJSONObject(index);
                        // Entries without invoiceno are skipped, so the list can be shorter than
                        // the array or even empty.
                        if (invoiceObject != null && invoiceObject.has(INVOICE_NO)) {
                            mInvoicesLst.add(invoiceObject.getString(INVOICE_NO));
                        }
                    }
                }
            }

            if (mPaymentJSON.has(PAYMENT_REFUNDS)) {
                JSONArray refundArr = mPaymentJSON.getJSONArray(PAYMENT_REFUNDS);
                if (refundArr != null && refundArr.length() > 0) {
                    // Amounts from all refund entries are summed and the date of the last entry
                    // that has one wins; for example refunds of 100 and 50 give a total of 150 and
                    // the second entry's date.
                    mRefundAmt = 0;
                    for (int index = 0; index < refundArr.length(); index++) {
                        JSONObject refundObj = refundArr.getJSONObject(index);
                        if(refundObj == null)
                            continue;
                        if (refundObj.has(AMOUNT)) {
                            // optDouble adds 0 when the amount is not a number, rather than
                            // throwing.
                            mRefundAmt += refundObj.optDouble(AMOUNT,0);
                        }
                        if (refundObj.has(PAYMENT_REFUNDS_DATE)) {
                            String dateStr = refundObj.getString(PAYMENT_REFUNDS_DATE);
                            mRefundDate = formatter.parse(dateStr);
                        }

                    }
                }
            }

        }catch (JSONException exp){
            System.out.println("Error::CustPayment::JSONException::" + exp.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Date getDate() {
        return mDate;
    }


    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public boolean isPaymentGatewayTxn(){
        return (mPGId != null);
    }

    @Override
    public List<String> getInvoices() {
        return mInvoicesLst;
    }

    @Override
    public String getLoc() {
        return mLoc;
    }

    @Override
    public String getPaymentMode() {
        return mPaymentMode;
    }

    @Override
    public double getAmount() {
        return mAmount;
    }

    @Override
    public double getUnusedAmount() {
        return mUnusedAmount;
    }

    @Override
    public String getJSONStr() {
        // Serialises the original JSON, including keys this class does not read.
        return mPaymentJSON.toString();
    }

    @Override
    public double getRefundAmount() {
        return mRefundAmt;
    }

    @Override
    public Date getRefundDate() {
        // Null when no refund entry carried a date.
        return mRefundDate;
    }
}
