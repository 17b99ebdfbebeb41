/*
 * Plain data holder for a user record read and written through Firebase, with two counters and a
 * contact string; stored properties without a matching field are ignored on read.
 */
package net.solsavan.customer.data;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class RDBUser
{
    private long placeCount;
    private long noPlaceCount;
    private String contact;
    public long getPlaceCount() {
        return placeCount;
    }

    public void setPlaceCount(long placeCount) {
        this.placeCount = placeCount;
    }

    /**
     * Adds to the stored count instead of replacing it, e.g. 3 plus 2 leaves 5.
     */
    public void updatePlaceCount(long placeCount) {
        this.placeCount = this.placeCount + placeCount;
    }

    public void updateNoPlaceCount(long placeCount) {
        this.setNoPlaceCount(this.getNoPlaceCount() + placeCount);
    }

    public void setContact(String contact){

        this.contact = contact;
    }

    public RDBUser(String contact, long placeCount, long noPlaceCount){
        this.placeCount= placeCount;
        this.setNoPlaceCount(noPlaceCount);
        this.setContact(contact);
    }
    /**
     * Firebase's class mapping needs this no-argument constructor.
     */
    public RDBUser() {

    }
    public long getNoPlaceCount() {
        return noPlaceCount;
    }

    public void setNoPlaceCount(long noPlaceCount) {
        this.noPlaceCount = noPlaceCount;
    }
    public String getContact() {
        return contact;
    }
}
