/*
 * Holds a trip's bill as plain values, each read and written through its own getter and setter:
 * cost parts, taxes, payments, balance, status, applied discount text and waiting periods. Nothing
 * here computes or checks a value, so the total, the balance and the parts agree only if the
 * caller sets them that way. Implementing Serializable lets a filled instance be written with Java
 * serialization, for example into an Intent extra. Its ArrayList, Date and String fields are
 * serializable too.
 */
package net.solsavan.customer.trips;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class BillObjectWrapper implements Serializable {
    /**
     * Each inner list holds Date values for waiting. The field stays null until setmWaitingTimes
     * is called.
     */
    private ArrayList<ArrayList<Date>> mWaitingTimes;
    /**
     * All of these default to 0.0 until set, so an unset charge reads as zero rather than as
     * missing. Some pairs look alike but are separate fields with separate accessors: mGstTax and
     * gstTax, mTollCost and mTollCharge, mPODCost and podCharge, mNightCost and mNightSurcharge.
     * Setting one leaves its partner unchanged.
     */
    private double mTotalCost,mWaitCost,mRideCost,
            mNightCost,mParkingCost, mPODCost,
            mTrafficCost,mLabourCost,mTollCost,
            mGstTax,mBalance,mPayments,mCredits,
            mAdjustments,mDiscount,miscCharge,
            mNightSurcharge,gstTax,mTollCharge,
            podCharge,mWalletApplied,mConvFee,
            mCashBackApplied;
    /**
     * Holds text, not an amount, and is null until set. The amount is kept in mDiscount.
     */
    private String discountApplied;
    /**
     * Package-private, so classes in this package can read or write it without the accessors.
     */
    String mStatus;
    /**
     * Stored apart from mWaitingTimes, so it is not recomputed when that list changes.
     */
    private long mTotalWaitingDuration;
    /**
     * Defaults to 0.0 like the other charges. It is not folded into mTotalCost.
     */
    private double mCancelFee;

    /**
     * Leaves every field at its default: amounts are 0.0, the duration is 0, and the list and
     * strings are null.
     */
    public BillObjectWrapper(){};


    public double getmCancelFee() {
        return mCancelFee;
    }

    public void setmCancelFee(double mCancelFee) {
        this.mCancelFee = mCancelFee;
    }

    public long getmTotalWaitingDuration() {
        return mTotalWaitingDuration;
    }

    public void setmTotalWaitingDuration(long mTotalWaitingDuration) {
        this.mTotalWaitingDuration = mTotalWaitingDuration;
    }

    public double getmCashBackApplied() {
        return mCashBackApplied;
    }

    public void setmCashBackApplied(double mCashBackApplied) {
        this.mCashBackApplied = mCashBackApplied;
    }

    public double getmConvFee() {
        return mConvFee;
    }

    public void setmConvFee(double mConvFee) {
        this.mConvFee = mConvFee;
    }

    public double getmWalletApplied() {
        return mWalletApplied;
    }

    public void setmWalletApplied(double mWalletApplied) {
        this.mWalletApplied = mWalletApplied;
    }

    public String getDiscountApplied() {
        return discountApplied;
    }

    public void setDiscountApplied(String discountApplied) {
        this.discountApplied = discountApplied;
    }

    public double getGstTax() {
        return gstTax;
    }

    public void setGstTax(double gstTax) {
        this.gstTax = gstTax;
    }

    public double getPodCharge() {
        return podCharge;
    }

    public void setPodCharge(double podCharge) {
        this.podCharge = podCharge;
    }

    public double getmTollCharge() {
        return mTollCharge;
    }

    public void setmTollCharge(double mTollCharge) {
        this.mTollCharge = mTollCharge;
    }

    public double getMiscCharge() {
        return miscCharge;
    }

    public void setMiscCharge(double miscCharge) {
        this.miscCharge = miscCharge;
    }

    public double getmNightSurcharge() {
        return mNightSurcharge;
    }

    public void setmNightSurcharge(double mNightSurcharge) {
        this.mNightSurcharge = mNightSurcharge;
    }

    public ArrayList<ArrayList<Date>> getmWaitingTimes() {
        // Returns the stored list itself, so changes the caller makes show up in this bill.
        return mWaitingTimes;
    }

    public void setmWaitingTimes(ArrayList<ArrayList<Date>> mWaitingTimes) {
        // Keeps the caller's list reference, not a copy.
        this.mWaitingTimes = mWaitingTimes;
    }

    public String getmStatus() {
        return mStatus;
    }

    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public double getmWaitCost() {
        return mWaitCost;
    }

    public void setmWaitCost(double mWaitCost) {
        this.mWaitCost = mWaitCost;
    }

    public double getmRideCost() {
        return mRideCost;
    }

    public void setmRideCost(double mRideCost) {
        this.mRideCost = mRideCost;
    }

    public double getmNightCost() {
        return mNightCost;
    }

    public void setmNightCost(double mNightCost) {
        this.mNightCost = mNightCost;
    }

    public double getmPODCost() {
        return mPODCost;
    }

    public void setmPODCost(double mPODCost) {
        this.mPODCost = mPODCost;
    }

    public double getmParkingCost() {
        return mParkingCost;
    }

    public void setmParkingCost(double mParkingCost) {
        this.mParkingCost = mParkingCost;
    }

    public double getmTrafficCost() {
        return mTrafficCost;
    }

    public void setmTrafficCost(double mTrafficCost) {
        this.mTrafficCost = mTrafficCost;
    }

    public double getmLabourCost() {
        return mLabourCost;
    }

    public void setmLabourCost(double mLabourCost) {
        this.mLabourCost = mLabourCost;
    }

    public double getmTollCost() {
        return mTollCost;
    }

    public void setmTollCost(double mTollCost) {
        this.mTollCost = mTollCost;
    }

    public double getmTotalCost() {
        // Returns whatever total was last set and never sums the cost fields. For example, setting
        // mRideCost to 100 and mWaitCost to 20 leaves this at 0.0 until setmTotalCost is called.
        return mTotalCost;
    }

    public void setmTotalCost(double mTotalCost) {
        this.mTotalCost = mTotalCost;
    }

    public double getmGstTax() {
        return mGstTax;
    }

    public void setmGstTax(double mGstTax) {
        this.mGstTax = mGstTax;
    }

    public double getmPayments() {
        return mPayments;
    }

    public void setmPayments(double mPayments) {
        this.mPayments = mPayments;
    }

    public double getmCredits() {
        return mCredits;
    }

    public void setmCredits(double mCredits) {
        this.mCredits = mCredits;
    }

    public double getmAdjustments() {
        return mAdjustments;
    }

    public void setmAdjustments(double mAdjustments) {
        this.mAdjustments = mAdjustments;
    }

    public double getmDiscount() {
        return mDiscount;
    }

    public void setmDiscount(double mDiscount) {
        this.mDiscount = mDiscount;
    }

    public double getmBalance() {
        // Like the total, this is stored as given and is not derived from payments, credits,
        // adjustments or discount.
        return mBalance;
    }

    public void setmBalance(double mBalance) {
        this.mBalance = mBalance;
    }
}
