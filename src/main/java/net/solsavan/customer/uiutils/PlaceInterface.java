/*
 * Callbacks a list row uses to report a place tap, a saved-address tap or a delete.
 */
package net.solsavan.customer.uiutils;

import com.solsavan.models.iface.IAddress;

public interface PlaceInterface {
    public void onPlaceClick(IAddress savedAddr);
    public void onFavoriteClick(IAddress savedAddr);
    public void onDeleteClick(IAddress savedAddr, int position);
}
