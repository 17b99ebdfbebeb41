/*
 * Getters for a driver payment: float amount, mode, status, date, a Bills object, location and
 * JSON text.
 */
package com.solsavan.models.iface;

import com.solsavan.models.Bills;

import java.util.Date;

public interface IDrvPayment {
    public float getAmount();
    public String getPaymentMode();
    public String status();
    public Date getDate();
    public Bills getBills();
    public String getLoc();
    public String getJSONStr();
}
