/*
 * Getters for a driver deduction: date, float amount, comment, type, issue and JSON text.
 */
package com.solsavan.models.iface;

import java.util.Date;

public interface IDrvDeduction {
    public Date getDate();
    public float getAmount();
    public String getComment();
    public String getType();
    public String getIssue();
    public String getJSONStr();
}
