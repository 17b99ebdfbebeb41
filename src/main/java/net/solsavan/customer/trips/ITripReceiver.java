/*
 * Callback receiving one ITransportItem together with a LatLng named DO.
 */
package net.solsavan.customer.trips;

import com.google.android.gms.maps.model.LatLng;
import com.solsavan.models.iface.ITransportItem;

public interface ITripReceiver {
    void receiveTrip(ITransportItem item, LatLng DO);
}
