/*
 * Parses one cashback credit from JSON: its id, name, description, remarks, status, and total,
 * used and balance amounts. It also reads the issue and expiry dates and the invoice numbers it
 * was credited against. All parsing happens once in the constructor. Fields are read in a fixed
 * order, so any exception stops parsing at that point and leaves every later field at its default.
 * `getJSONStr` returns the full original JSON, including keys this class does not parse.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ICashback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cashback implements ICashback {
    private static final String TAG = "Payment";

    private double mAmount;
    private double mBalance;
    private double mUsedAmount;
    public String id;
    private String mCBName;
    private String mDesc;
    private String mRemarks;
    private String mStatus;
    private Date mDate;
    private JSONObject mCashbackJSON;
    /**
     * Null, not empty, when the JSON has no invoices or an empty invoice array.
     */
    private List<String> mInvoicesLst;
    private Date mExpiryDate;

    public Cashback(JSONObject cashbackJSON) {
        mCashbackJSON = cashbackJSON;
        mAmount = 0;
        mUsedAmount = 0;
        mBalance = 0;
        mInvoicesLst = null;
        mExpiryDate = null;
        parseJSON();
    }

    private void parseJSON() {
        try {
            // `_id` is read first and is required; if it is missing, no other field is parsed.
            id = mCashbackJSON.getString(Cashback.ID);

            // Dates are expected as UTC timestamps with milliseconds and a literal 'Z'. Setting
            // the time zone makes the parsed `Date` the correct instant rather than local time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            if(mCashbackJSON.has(Cashback.DATE)) {
                String dateStr = mCashbackJSON.getString(Cashback.DATE);
                // A date in any other format throws `ParseException`, which skips every field
                // after it, including the amounts and invoices.
                mDate = dateFormat.parse(dateStr);
            }

            if(mCashbackJSON.has(Cashback.CBNAME)) {
                mCBName = mCashbackJSON.getString(Cashback.CBNAME);
            }
            if(mCashbackJSON.has(Cashback.DESC)) {
                mDesc = mCashbackJSON.getString(Cashback.DESC);
            }

            if(mCashbackJSON.has(Cashback.REMARKS)) {
                mRemarks = mCashbackJSON.getString(Cashback.REMARKS);
            }

            if(mCashbackJSON.has(Cashback.STATUS)) {
                mStatus = mCashbackJSON.getString(Cashback.STATUS);
            }

            if(mCashbackJSON.has(Cashback.AMOUNT)) {
                // `getDouble` throws on a non-numeric value, so a bad total leaves used amount,
                // balance, invoices and expiry unset.
                mAmount = mCashbackJSON.getDouble(Cashback.AMOUNT);
            }

            if(mCashbackJSON.has(Cashback.CREDITS_USED)) {
                mUsedAmount = mCashbackJSON.getDouble(Cashback.CREDITS_USED);
            }

            if(mCashbackJSON.has(Cashback.BALANCE)) {
                mBalance = mCashbackJSON.getDouble(Cashback.BALANCE);
            }

            if(mCashbackJSON.has(Cashback.INVOICES)) {
                JSONArray invoicesJSONArr = mCashbackJSON.getJSONArray(Cashback.INVOICES);

                // Only a non-empty array creates the list, which keeps the null-for-none rule.
                if(invoicesJSONArr != null && invoicesJSONArr.length() > 0) {

                    mInvoicesLst = new ArrayList<>();

                    for(int i = 0; i < invoicesJSONArr.length(); i++) {
                        JSONObject invoiceObj = invoicesJSONArr.getJSONObject(i);

                        // Invoice entries without an `invoice_number` are skipped, so the list can
                        // be shorter than the array.
                        if(invoiceObj != null && invoiceObj.has(Cashback.INVOICE_NO)) {
                            mInvoicesLst.add(invoiceObj.getString(Cashback.INVOICE_NO));
                        }
                    }
                }
            }

            if(mCashbackJSON.has(Cashback.EXPIRY_DATE)) {
                String expiryStr = mCashbackJSON.getString(Cashback.EXPIRY_DATE);
                // The expiry uses the same UTC format as the issue date; it is parsed last, so any
                // earlier failure leaves it null.
                mExpiryDate = dateFormat.parse(expiryStr);
            }

        }
        catch (JSONException e) {
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Date getDate() {
        return mDate;
    }

    @Override
    public List<String> getInvoices() {
        return mInvoicesLst;
    }

    @Override
    public String getCBName() {
        return mCBName;
    }

    @Override
    public String getDesc() {
        return mDesc;
    }

    @Override
    public String getStatus() {
        return mStatus;
    }

    @Override
    public String getRemarks() {
        return mRemarks;
    }

    @Override
    public Date getExpiryDate() {
        return mExpiryDate;
    }

    @Override
    public double getAmount() {
        return mAmount;
    }

    @Override
    public double getBalance() {
        return mBalance;
    }

    @Override
    public double getCreditsUsed() {
        return mUsedAmount;
    }

    @Override
    public String getJSONStr() {
        return mCashbackJSON.toString();
    }


    public static final String ID = "_id";
    public static final String DATE = "date";
    public static final String CBNAME = "cbname";
    public static final String DESC = "desc";
    public static final String REMARKS = "remarks";
    public static final String STATUS = "status";
    public static final String INVOICES = "invoices_credited";
    public static final String INVOICE_NO = "invoice_number";
    /**
     * Defined for credited amounts per invoice, though `parseJSON` does not read it.
     */
    public static final String INVOICE_CREDITED_AMOUNT = "credited_amount";
    public static final String AMOUNT = "totalamount";
    public static final String EXPIRY_DATE = "validity";
    public static final String BALANCE = "balance";
    public static final String CREDITS_USED = "credits_used";

    /**
     * Status values a cashback can carry, for comparison with `getStatus`.
     */
    public static final String OPEN = "OPEN";
    public static final String CLOSED = "CLOSED";
    public static final String VOID = "VOID";

}
