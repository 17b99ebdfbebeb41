/*
 * Getters for a customer payment: id, mode, date, amounts, refund date, invoice list, location,
 * JSON text and a payment-gateway flag.
 */
package com.solsavan.models.iface;

import java.util.Date;
import java.util.List;

public interface ICustPayment {
    String getId();
    String getPaymentMode();
    Date getDate();
    double getAmount();
    double getRefundAmount();
    Date getRefundDate();
    double getUnusedAmount();
    List<String> getInvoices();
    String getJSONStr();
    String getLoc();
    boolean isPaymentGatewayTxn();
}
