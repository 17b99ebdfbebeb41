package com.solsavan.models.iface;

import com.solsavan.models.Address;
import com.solsavan.models.Position;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Read-only view of one transport request or trip, exposing schedule and timing, pickup and drop
 * locations, vehicle and driver details, invoice fields, payment split and status. All cost,
 * payment and charge getters return double. Most accessors are plain getters, though id, status
 * and a few others are named without a get prefix. getJSONStr returns JSON text.
 */
public interface ITransportItem {
    Date getCreated();
    Date scheduleDate();
    /**
     * Durations in this interface (getEstimatedDurn, getTripDurn, getETADuration, getWaitDurn,
     * getAssignDurn) are long, while distances are float.
     */
    long getEstimatedDurn();
    float getEstimatedDist();
    String id();
    String customerId();
    String getLoadAreaType();
    String pickupAddress();
    /**
     * Drop points appear three ways: dropAddress as one String, dropAddressLst as Address objects
     * and getDropLocs as Positions.
     */
    List<Address> dropAddressLst();
    Date getAssignedTime();
    String dropAddress();
    String status();
    double getEstimatedCost();
    double getEstimatedCostLower();
    double getEstimatedCostUpper();
    double getPayment();
    String vehicleId();
    int getOpenKm();
    int getCloseKm();
    int getOTP();
    long getTripDurn();
    String getRoutePolyline();
    /**
     * Planned and actual points come from separate getters: getPickupLocs and getDropLocs versus
     * getActualPickupLocs and getActualDropLocs.
     */
    List<Position> getPickupLocs();
    List<Position> getDropLocs();
    float actualDistance();
    String getTripType();
    String getInvoiceNo();
    String getInvoiceId();
    String getInvoiceStatus();
    String getInvoiceURL();
    String tripId();
    List<Position> getActualPickupLocs();
    List<Position> getActualDropLocs();
    double getWaitCost();
    String getDriverName();
    String getDriverid();
    String getCouponApplied();
    double getDiscount();
    double getRideCost();
    double getDistCost();
    double getTollCost();
    double getNightCost();
    double getParkingCost();
    double getCredits();
    String getDriverContact();
    String getRegNo();
    String getModel();
    float getCapacity();
    float getDriverRating();
    double getDriverIncentive();
    double getCashPayment();
    double getWalletPayment();
    double getTrafficCost();
    /**
     * Each inner list holds a group of Date values; the outer list may hold several groups.
     */
    ArrayList<ArrayList<Date>> getWaitTimes();
    boolean isCashCollection();
    double getAdjustment();
    boolean getApplyCashback();
    String getCustomerName();
    String getCancelReason();
    double getComm();
    double getBalance();
    boolean getApplyWallet();
    String getDisplayTripType();
    String getPaymentMethod();
    double getLabourCost();
    double getCostofTrip();
    double getGSTTax();
    double getConvFee();
    double getPODCost();    // POD charge, if any
    boolean isDelayed();
    String getRateplanId();
    String getPlanShortName();
    String getCity();
    float getETADistance();
    long getETADuration();
    String getPODStatus();
    String getCustomerAltContact();
    String getDriverAttachmentType();
    double getDriverEstimatedEarningLower();
    double getDriverEstimatedEarningUpper();
    double getCancelFee();
    /**
     * Like getRoutePolyline, this returns the polyline as a String.
     */
    String getEstRoutePolyline();
    boolean isMultiDrop();
    boolean isCloseKmEntry();
    boolean isQuery();
    Date getTrackingStartTime();
    Date getTrackingEndTime();
    long getWaitDurn();
    long getAssignDurn();
    String getJSONStr();
    String getCustomerContact();
    boolean isPODCollection();
}
