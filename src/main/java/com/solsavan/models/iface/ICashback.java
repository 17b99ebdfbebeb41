/*
 * Getters for a cashback record: two dates, amount, credits used and balance as doubles, text
 * fields, status, an invoice list and JSON text.
 */
package com.solsavan.models.iface;

import java.util.Date;
import java.util.List;

public interface ICashback {
    Date getExpiryDate();
    Date getDate();
    double getAmount();
    double getCreditsUsed();
    double getBalance();
    String getCBName();
    String getDesc();
    String getRemarks();
    String getStatus();
    List<String> getInvoices();
    String getJSONStr();
}
