package net.solsavan.customer.home;

/**
 * One chosen drop: a position with its address JSON and text, kept as a pickup's are.
 */
public class DropLocationAddressObject extends PickUpAddressObject {

    public DropLocationAddressObject(double lattitude, double longitude, String addressJson, String address) {
        super(lattitude, longitude, addressJson, address);
    }
}
