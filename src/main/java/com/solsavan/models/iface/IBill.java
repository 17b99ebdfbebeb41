/*
 * Getters for a bill's number, its applied amount and an adjustment flag.
 */
package com.solsavan.models.iface;

public interface IBill {
    String getBillNum();
    double getAmountApplied();
    boolean isAdjustment();
}
