/*
 * Read-only view of one transport account entry: a bill number, a fromDate to toDate period, its
 * TransportAccount.TripItem list, and many amount getters returning double. Distance, days, hours
 * and boxes are float, while login time is split into int hours and minutes. getJSONStr and
 * getTripDataJSONStr return JSON text, and isMonthlySummary flags a summary entry.
 */
package com.solsavan.models.iface;

import com.solsavan.models.TransportAccount;

import java.util.Date;
import java.util.List;

public interface ITransportAccountItem {
    String getBillNo();
    float distance();
    Date fromDate();
    Date toDate();
    String getPlanType();
    String status();
    List<TransportAccount.TripItem> trips();
    double getTotalAmount();
    double distanceAmt();
    float numDays();
    double incentive();
    double deduction();
    double laborCharge();
    double parkingCharge();
    double overtimeCharge();
    double tollCharge();
    double miscCharge();
    double trafficFine();
    double balance();
    double paidOrReceived();
    String getJSONStr();
    double getCommission();
    double getTripEarnings();
    double getAdjustments();
    double getOverpayment();
    String getAttachmentType();
    double penaltyCharge();
    boolean isMonthlySummary();
    int loginhours();
    int loginmins();
    float overtimeHours();
    Date tripDate();
    String getTripDataJSONStr();
    float boxesPayable();
    double tripbonusPaymt();
    double attachmentPaymt();
    double projectedEarnings();
    String remarks();
}
