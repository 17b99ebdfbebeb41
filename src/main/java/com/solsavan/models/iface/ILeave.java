/*
 * Exposes one leave entry: its date and its reason.
 */
package com.solsavan.models.iface;

import java.util.Date;

public interface ILeave {
    Date getLeaveDate();
    String getLeaveReason();
}
