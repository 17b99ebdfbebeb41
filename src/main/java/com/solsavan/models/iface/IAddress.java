/*
 * Read-only view of an address: its text, name, landmark, contact, Position, place id, and the
 * getIsFav and getIsPickup flags.
 */
package com.solsavan.models.iface;

import com.solsavan.models.Position;

public interface IAddress {
    String getAddr();
    boolean getIsFav();
    boolean getIsPickup();
    String getAddrName();
    String getLandmark();
    String getAddrContact();
    Position getLoc();
    String getPlaceId();
}
