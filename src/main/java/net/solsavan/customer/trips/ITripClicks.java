/*
 * Callbacks taking an ITransportItem for reorder, issues, invoice email and cancel actions.
 */
package net.solsavan.customer.trips;

import com.solsavan.models.iface.ITransportItem;

public interface ITripClicks {
    void onReorder(ITransportItem item);
    void onIssues(ITransportItem item, boolean isFromOngoingTrip);
    void onEmailInvoice(ITransportItem item);
    void onCancelTrip(ITransportItem item);
}
