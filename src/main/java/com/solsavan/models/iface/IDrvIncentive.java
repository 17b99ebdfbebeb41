/*
 * Getters for a driver incentive: date, float amount, comment, name, getDesc, period and JSON
 * text.
 */
package com.solsavan.models.iface;

import java.util.Date;

public interface IDrvIncentive {
    public Date getDate();
    public float getAmount();
    public String getComment();
    public String getName();
    public String getDesc();
    public String getPeriod();
    public String getJSONStr();
}
