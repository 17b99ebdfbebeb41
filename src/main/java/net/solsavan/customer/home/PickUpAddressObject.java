/*
 * Immutable value of a position, its address JSON and its address text, all set by the
 * constructor. Being Serializable, it can travel in an Intent or Bundle.
 */
package net.solsavan.customer.home;

import java.io.Serializable;

/**
 * The chosen pickup: its position, the address JSON sent with a booking, and the address text.
 */
public class PickUpAddressObject implements Serializable {

    private final double lattitude;
    private final double longitude;
    /**
     * The address JSON is kept as a string, exactly as given.
     */
    private final String addressJson;
    private final String address;

    public PickUpAddressObject(double lattitude, double longitude, String addressJson, String address) {
        this.lattitude = lattitude;
        this.longitude = longitude;
        this.addressJson = addressJson;
        this.address = address;
    }

    public double getLattitude() {
        return lattitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddressJson() {
        return addressJson;
    }

    public String getAddress() {
        return address;
    }
}
