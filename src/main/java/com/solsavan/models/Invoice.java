/*
 * Wraps one invoice JSON object as an ITransportItem, pairing the invoice's own money and status
 * fields with the nested transport request it bills. The constructor stores the JSON and runs
 * parseJSON once; the getters only read what that pass stored. Balance, credits, discount,
 * adjustment, payment, wallet total, invoice status, number and URL come from fields parsed here.
 * Trip, customer, route and cost getters forward to the TransportRequestItem built from the
 * transportrequest key, and most of them return null, 0 or false when that key is absent. A final
 * group of getters returns fixed values without consulting either object.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.ITransportItem;
import com.solsavan.teutilslib.TELogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoice model class for Transport requests
 */
public class Invoice implements ITransportItem{

    /**
     * Log tag used when a wallet entry fails to parse.
     */
    private static final String TAG = "Invoice";

    /**
     * Keys read from the invoice JSON by parseJSON; TRANSPORTREQUEST names the nested object that
     * becomes mTransReq.
     */
    public static final String TRANSPORTREQUEST = "transportrequest";
    public static final String INVOICEID = "invoiceid";
    public static final String BALANCE = "balance";
    public static final String ADJUSTMENT = "adjustment";
    public static final String ADJUSTMENT_DESC = "adjustmentdescription";
    public static final String PAYMENT_MADE = "payment_made";
    public static final String CREDITS = "credits_applied";
    public static final String DISCOUNT = "discount";
    public static final String WALLET = "wallet";
    public static final String STATUS = "status";
    public static final String INVOICE_URL = "invoice_url";

    /**
     * Literal invoice status strings; parseJSON stores whatever string the status key holds
     * without checking it against these.
     */
    public static final String DRAFT = "draft";
    public static final String SENT = "sent";
    public static final String PAID = "paid";
    public static final String OVERDUE = "overdue";
    public static final String PARTIALLY_PAID = "partially_paid";
    public static final String VOID = "void";
    public static final String DUE = "due";

    /**
     * id holds the invoice's own _id and is returned by getInvoiceId(). It stays null if _id is
     * absent, because that read comes first and a failure there skips every later key.
     */
    public static final String ID = "_id";
    public String id;

    /**
     * The whole object is kept so getJSONStr() can serialize it again, including keys this class
     * never parses.
     */
    private JSONObject mInvoiceJSON;
    private double mBalance;
    private double mAdjustment;
    private double mPayment;
    private double mCredits;
    private String mstatus = "";
    private double mDiscount;
    /**
     * Sum of the amount values across the wallet array, not the array itself.
     */
    private double mWallet;

    /**
     * Null when the JSON has no transportrequest key. Every forwarding getter checks for this
     * except vehicleId() and id().
     */
    private TransportRequestItem mTransReq;
    /**
     * Taken from the invoiceid key. When it is null, getInvoiceNo() falls back to the transport
     * request's number.
     */
    private String mInvoiceNo;
    private String mInvoiceURL;

    /**
     * Defaults are set before parsing because parseJSON only overwrites keys that are present. For
     * example, an invoice with no balance key reports 0.0, and one with no invoice_url key gives a
     * null URL.
     */
    public Invoice(JSONObject jsonObj){
        mInvoiceJSON = jsonObj;

        mBalance = 0.0;
        mAdjustment = 0;
        mPayment = 0;
        mCredits = 0;
        mDiscount = 0;
        mWallet = 0;
        mInvoiceNo = null;
        mInvoiceURL = null;

        parseJSON();
    }

    /**
     * All reads share one try block, in this order: _id, status, invoiceid, transportrequest,
     * balance, credits, discount, adjustment, payment_made, wallet, invoice_url. A JSONException
     * at any step is printed, and every later key is skipped and keeps its default. For example, a
     * non-numeric balance leaves credits through invoice_url at 0 or null, while id, status and
     * mTransReq are already set. The exception is not rethrown.
     */
    private void parseJSON(){
        try {
            // _id is required: if it is missing, this first read throws and nothing else in the
            // invoice is parsed.
            id = mInvoiceJSON.getString(ID);

            if(mInvoiceJSON.has(STATUS)){
                mstatus = mInvoiceJSON.getString(STATUS);
            }

            if(mInvoiceJSON.has(INVOICEID)){
                mInvoiceNo = mInvoiceJSON.getString(INVOICEID);
            }

            if(mInvoiceJSON.has(TRANSPORTREQUEST)){
                // A transportrequest value that is not a JSON object throws here, so balance and
                // all later keys are skipped.
                JSONObject tr = mInvoiceJSON.getJSONObject(TRANSPORTREQUEST);
                if(tr != null)
                    mTransReq = new TransportRequestItem(tr);
            }

            if(mInvoiceJSON.has(BALANCE)){
                mBalance = mInvoiceJSON.getDouble(BALANCE);
            }

            if(mInvoiceJSON.has(CREDITS)) {
                mCredits = mInvoiceJSON.getDouble(CREDITS);
            }

            if(mInvoiceJSON.has(DISCOUNT)){
                // Unlike the other amounts, discount uses optDouble. A value that cannot be read
                // as a number yields 0 instead of throwing and aborting the remaining keys.
                mDiscount = mInvoiceJSON.optDouble(DISCOUNT,0);
            }

            if(mInvoiceJSON.has(ADJUSTMENT)){
                mAdjustment = mInvoiceJSON.getDouble(ADJUSTMENT);
            }

            if(mInvoiceJSON.has(PAYMENT_MADE)){
                mPayment = mInvoiceJSON.getDouble(PAYMENT_MADE);
            }

            if(mInvoiceJSON.has(WALLET)){
                // wallet must be an array; any other type throws here and skips invoice_url.
                JSONArray wallet = mInvoiceJSON.getJSONArray(WALLET);
                // Reset before summing so the total reflects only this array.
                mWallet = 0;

                // An empty array skips the loop and leaves the total at 0.
                if(wallet != null && wallet.length()>0) {
                    // This inner try catches an entry that is not an object. The entry is logged,
                    // entries after it are not summed, and the partial total is kept. Parsing then
                    // continues to invoice_url, because the exception never reaches the outer
                    // catch.
                    try {
                        for (int i = 0; i < wallet.length(); i++) {
                            JSONObject jobj = wallet.getJSONObject(i);

                            // An entry adds its amount key, or 0 when amount is missing or not
                            // numeric. For example, entries with amounts 50 and 25.5 give a wallet
                            // total of 75.5.
                            double amount = jobj.optDouble("amount", 0);
                            mWallet += amount;
                        }
                    } catch (JSONException e) {
                        TELogger.log(Log.ERROR, TAG, e.getMessage());
                    }
                }
            }


            if(mInvoiceJSON.has(INVOICE_URL)){
                mInvoiceURL = mInvoiceJSON.getString(INVOICE_URL);
            }

        } catch (JSONException e){
            System.out.println("Error::Invoice::JSONException::"+e.getMessage());
        }
    }

    /**
     * This and the forwarding getters below return the transport request's value. They give null,
     * or 0 or false for numbers and flags, when the invoice had no transportrequest object.
     */
    @Override
    public Date scheduleDate(){
        if(mTransReq != null){
            return mTransReq.scheduleDate();
        } else {
            return null;
        }
    }

    /**
     * Returns the transport request's status, not the invoice's; the invoice's own status comes
     * from getInvoiceStatus().
     */
    @Override
    public String status(){
        if(mTransReq != null){
            return mTransReq.status();
        } else {
            return null;
        }
    }
    @Override
    public String tripId(){
        if(mTransReq != null){
            return mTransReq.tripId();
        } else {
            return null;
        }
    }

    @Override
    public String getCity(){
        if(mTransReq != null){
            return mTransReq.getCity();
        } else {
            return null;
        }
    }

    @Override
    public String getCustomerName(){
        if(mTransReq != null){
            return mTransReq.getCustomerName();
        } else {
            return null;
        }
    }

    @Override
    public String getCustomerContact(){
        if(mTransReq != null){
            return mTransReq.getCustomerContact();
        } else {
            return null;
        }
    }
    @Override
    public String getCustomerAltContact(){
        if(mTransReq != null){
            return mTransReq.getCustomerAltContact();
        } else {
            return null;
        }
    }
    @Override
    public String pickupAddress(){
        if(mTransReq != null){
            return mTransReq.pickupAddress();
        } else {
            return null;
        }
    }
    @Override
    public String dropAddress(){
        if(mTransReq != null){
            return mTransReq.dropAddress();
        } else {
            return null;
        }
    }
    @Override
    public Date getTrackingStartTime(){
        if(mTransReq != null){
            return mTransReq.getTrackingStartTime();
        } else {
            return null;
        }
    }
    @Override
    public Date getTrackingEndTime(){
        if(mTransReq != null){
            return mTransReq.getTrackingEndTime();
        } else {
            return null;
        }
    }
    /**
     * Returns 0 with no transport request, so callers cannot tell a free trip from a missing one.
     */
    @Override
    public double getCostofTrip(){
        if(mTransReq != null){
            return mTransReq.getCostofTrip();
        } else {
            return 0;
        }
    }
    @Override
    public String getPaymentMethod(){
        if(mTransReq != null){
            return mTransReq.getPaymentMethod();
        } else {
            return null;
        }
    }

    @Override
    public String getPlanShortName(){
        if(mTransReq != null){
            return mTransReq.getPlanShortName();
        } else {
            return null;
        }
    }

    @Override
    public boolean isMultiDrop(){
        if(mTransReq != null){
            return mTransReq.isMultiDrop();
        } else {
            return false;
        }
    }

    /**
     * Read from the invoice JSON, not the transport request; Invoices.getTotalBalanceAmt sums this
     * value across a list.
     */
    @Override
    public double getBalance(){ return mBalance;}

    @Override
    public boolean isCashCollection() {
        return mTransReq != null && mTransReq.isCashCollection();
    }

    @Override
    public float getCapacity() {
        return mTransReq != null ? mTransReq.getCapacity() : 0;
    }

    @Override
    public boolean isPODCollection() {
        return mTransReq != null && mTransReq.isPODCollection();
    }

    @Override
    public List<Position> getPickupLocs() { return mTransReq != null ? mTransReq.getPickupLocs() : null;}

    @Override
    public List<Position> getActualPickupLocs() { return mTransReq != null ? mTransReq.getActualPickupLocs() : null;}

    @Override
    public List<Position> getDropLocs() { return mTransReq != null ? mTransReq.getDropLocs() : null;}

    @Override
    public List<Position> getActualDropLocs() { return mTransReq != null ? mTransReq.getActualDropLocs() : null;}

    @Override
    public String getRateplanId(){
        if(mTransReq != null){
            return mTransReq.getRateplanId();
        } else {
            return null;
        }
    }

    /**
     * Serializes the stored invoice JSON as received, not a rebuild from the parsed fields.
     */
    @Override
    public String getJSONStr(){
        return mInvoiceJSON.toString();
    }

    @Override
    public float getEstimatedDist(){
        return mTransReq != null ? mTransReq.getEstimatedDist() : 0;
    }

    @Override
    public long getEstimatedDurn(){
        return mTransReq != null ? mTransReq.getEstimatedDurn() : 0;
    }

    @Override
    public String getModel(){
        return mTransReq != null ? mTransReq.getModel() : null;
    }

    @Override
    public String getRegNo(){
        return mTransReq != null ? mTransReq.getRegNo() : null;
    }

    @Override
    public String getDriverName(){
        return mTransReq != null ? mTransReq.getDriverName() : null;
    }

    @Override
    public String getLoadAreaType(){
        return mTransReq != null ? mTransReq.getLoadAreaType() : null;
    }

    @Override
    public String getRoutePolyline() {
        return mTransReq != null ? mTransReq.getRoutePolyline() : null;
    }

    @Override
    public String getTripType(){
        return mTransReq != null ? mTransReq.getTripType() : null;
    }

    @Override
    public String getDisplayTripType(){
        return mTransReq != null ? mTransReq.getDisplayTripType() : null;
    }

    @Override
    public long getTripDurn() {
        return mTransReq != null ? mTransReq.getTripDurn() : 0;
    }

    @Override
    public long getWaitDurn(){
        return mTransReq != null ? mTransReq.getWaitDurn() : 0;
    }

    @Override
    public ArrayList<ArrayList<Date>> getWaitTimes() {
        return mTransReq != null ? mTransReq.getWaitTimes() : null;
    }

    @Override
    public float actualDistance(){
        return mTransReq != null ? mTransReq.actualDistance() : 0;
    }

    @Override
    public double getWaitCost() {
        return mTransReq != null ? mTransReq.getWaitCost() : 0;
    }

    @Override
    public double getRideCost() {
        return mTransReq != null ? mTransReq.getRideCost() : 0;
    }

    @Override
    public double getConvFee() {
        if(mTransReq != null){
            return mTransReq.getConvFee();
        } else {
            return 0;
        }
    }

    @Override
    public double getCancelFee() {
        if(mTransReq != null){
            return mTransReq.getCancelFee();
        } else {
            return 0;
        }
    }

    @Override
    public double getNightCost() {
        return mTransReq != null ? mTransReq.getNightCost() : 0;
    }

    @Override
    public double getLabourCost(){
        return mTransReq != null ? mTransReq.getLabourCost() : 0;
    }

    @Override
    public double getParkingCost(){
        return mTransReq != null ? mTransReq.getParkingCost() : 0;
    }

    @Override
    public double getTrafficCost(){
        return mTransReq != null ? mTransReq.getTrafficCost() : 0;
    }

    @Override
    public double getPODCost() {
        return mTransReq != null ? mTransReq.getPODCost() : 0;
    }

    @Override
    public double getTollCost(){
        return mTransReq != null ? mTransReq.getTollCost() : 0;
    }

    @Override
    public double getGSTTax(){
        if(mTransReq != null){
            return mTransReq.getGSTTax();
        } else {
            return 0;
        }
    }

    /**
     * Returns the invoice's _id, distinct from id(), which returns the transport request's id.
     */
    @Override
    public String getInvoiceId(){
        return this.id;
    }

    /**
     * Prefers the invoice's own invoiceid. With invoiceid absent and a transport request present,
     * the request's invoice number is returned; with neither, the result is null.
     */
    @Override
    public String getInvoiceNo() {
        if(mInvoiceNo != null){
            return mInvoiceNo;
        } else {
            return mTransReq != null ? mTransReq.getInvoiceNo() : null;
        }
    }

    /**
     * Empty string, not null, when the status key is absent or parsing stopped at _id, since
     * mstatus starts as "" and is only replaced when the key is read.
     */
    @Override
    public String getInvoiceStatus() {
        return mstatus;
    }

    /**
     * Value of the credits_applied key, 0 when absent.
     */
    @Override
    public double getCredits(){ return mCredits;    }

    @Override
    public double getDiscount() {
        return mDiscount;
    }

    @Override
    public String getCouponApplied(){
        if(mTransReq != null){
            return mTransReq.getCouponApplied();
        } else {
            return null;
        }
    }

    /**
     * Value of the payment_made key, 0 when absent or when an earlier key failed to parse.
     */
    @Override
    public double getPayment(){  return mPayment; }

    /**
     * Wallet total summed in parseJSON; 0 when there is no wallet key or the array is empty.
     */
    @Override
    public double getWalletPayment(){  return mWallet; }

    /**
     * Cash comes from the transport request, while wallet and payment_made come from the invoice
     * JSON, so these payment figures have different sources.
     */
    @Override
    public double getCashPayment() {
        if(mTransReq != null){
            return mTransReq.getCashPayment();
        } else {
            return 0;
        }
    }

    /**
     * Fixed false: an invoice is never reported as a query or as a close-km entry.
     */
    @Override
    public boolean isQuery() {
        return false;
    }

    @Override
    public boolean isCloseKmEntry() {
        return false;
    }

    @Override
    public double getAdjustment() {
        return mAdjustment;
    }

    @Override
    public String getInvoiceURL() {
        return mInvoiceURL;
    }

    /**
     * Forwards without a null check, so it requires the invoice JSON to have carried a
     * transportrequest object.
     */
    @Override
    public String vehicleId() {
        return mTransReq.vehicleId();
    }

    /**
     * Also forwards without a null check, so it needs a transport request. It returns that
     * request's id, not the invoice's _id.
     */
    @Override
    public String id() {
        return mTransReq.id();
    }

    @Override
    public List<Address> dropAddressLst() {
        if(mTransReq != null){
            return mTransReq.dropAddressLst();
        } else {
            return null;
        }
    }

    /**
     * From here to the end, each getter returns a fixed null, 0 or false; none of these fields is
     * read from the invoice JSON or the transport request.
     */
    @Override
    public String customerId() {
        return null;
    }

    @Override
    public String getDriverContact() {
        return null;
    }

    @Override
    public String getDriverid() {
        return null;
    }

    @Override
    public Date getAssignedTime() {
        return null;
    }

    @Override
    public boolean isDelayed() {
        return false;
    }

    @Override
    public Date getCreated() {
        return null;
    }

    @Override
    public double getDriverEstimatedEarningLower() {
        return 0;
    }

    @Override
    public double getDriverEstimatedEarningUpper() {
        return 0;
    }

    @Override
    public float getDriverRating() {
        return 0;
    }

    @Override
    public String getPODStatus() {
        return null;
    }

    @Override
    public String getDriverAttachmentType() {
        return null;
    }

    @Override
    public String getEstRoutePolyline() {
        return null;
    }

    @Override
    public int getOpenKm() {
        return 0;
    }

    @Override
    public int getCloseKm() {
        return 0;
    }

    @Override
    public double getEstimatedCost() {
        return 0;
    }

    @Override
    public double getEstimatedCostUpper() {
        return 0;
    }

    @Override
    public double getEstimatedCostLower() {
        return 0;
    }

    @Override
    public double getComm() {
        return 0;
    }

    @Override
    public double getDistCost() {
        return 0;
    }

    @Override
    public long getETADuration() {
        return 0;
    }

    @Override
    public float getETADistance() {
        return 0;
    }

    @Override
    public double getDriverIncentive() {
        return 0;
    }

    @Override
    public int getOTP() {
        return 0;
    }

    @Override
    public boolean getApplyCashback() {
        return false;
    }

    @Override
    public boolean getApplyWallet() {
        return false;
    }

    @Override
    public long getAssignDurn() {
        return 0;
    }

    @Override
    public String getCancelReason() {
        return null;
    }
}
