/*
 * Mutable bean with the address text fields of one drop plus the receiver's contact and name.
 * Every field starts null, and no setter checks its input, so any field may be null or empty.
 */
package net.solsavan.customer.home;

/**
 * One drop of a booking with the receiver picked for it.
 */
public class ReceiverAddressObject {

    private String autocompaddr;
    private String city;
    private String sublocality;
    private String postal_code;
    private String state;
    /**
     * These two fields describe the receiver, not the address; they are set independently of the
     * address fields.
     */
    private String dropcontact;
    private String dropcustomername;

    public String getAutocompaddr() {
        return autocompaddr;
    }

    public void setAutocompaddr(String autocompaddr) {
        this.autocompaddr = autocompaddr;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSublocality() {
        return sublocality;
    }

    public void setSublocality(String sublocality) {
        this.sublocality = sublocality;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDropcontact() {
        return dropcontact;
    }

    public void setDropcontact(String dropcontact) {
        this.dropcontact = dropcontact;
    }

    public String getDropcustomername() {
        return dropcustomername;
    }

    public void setDropcustomername(String dropcustomername) {
        this.dropcustomername = dropcustomername;
    }
}
