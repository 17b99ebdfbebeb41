/*
 * Holds one saved address: name, street text, contact, landmark, status, a map position, and
 * favourite and pickup flags. An instance is built either from a server JSON object parsed once in
 * the constructor, or empty and then filled through setters. It is also `Parcelable`, so it can
 * pass between Android components. The static `createAddrObject` builds outgoing JSON with the
 * same key constants declared at the bottom. It encodes the position as a GeoJSON Point, mirroring
 * how `parseJSON` reads it back.
 */
package com.solsavan.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solsavan.models.iface.IAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address implements IAddress, Parcelable {

    private static final String TAG = "Address";
    public String id;

    private String mAddrName;
    private String mAddr;
    private String mContact;
    private String mLandmark;
    private String mStatus;
    private Position mLoc;
    private boolean mIsfav;
    private boolean mIsPickup;

    /**
     * Kept as the source for `parseJSON`; only set by the JSON constructor.
     */
    private JSONObject mFavAddrJSON;

    public Address(JSONObject favAddr) {
        mFavAddrJSON = favAddr;
        parseJSON();
    }

    /**
     * Creates a blank address for the setters to fill. `id` and `mLoc` stay null, and it starts as
     * a favourite that is not a pickup point.
     */
    public Address() {
        mAddrName = null;
        mAddr = null;
        mContact = null;
        mAddr = null;
        mLandmark = null;
        mStatus = null;
        mIsfav = true;
        mIsPickup = false;
    }


    private void parseJSON() {
        try {
            // "_id" is required. If it is missing, getString throws, the catch below logs it,
            // and every later field stays unset.
            id = mFavAddrJSON.getString(Address.ID);

            // Each optional key is read only when present, so missing keys leave the field null.
            if(mFavAddrJSON.has(Address.ADDR_NAME)) {
                mAddrName = mFavAddrJSON.getString(Address.ADDR_NAME);
            }
            if(mFavAddrJSON.has(Address.ADDR_CONTACT)) {
                mContact = mFavAddrJSON.getString(Address.ADDR_CONTACT);
            }
            if(mFavAddrJSON.has(Address.ADDR_LANDMARK)) {
                mLandmark = mFavAddrJSON.getString(Address.ADDR_LANDMARK);
            }
            if(mFavAddrJSON.has(Address.ADDR_ADDR)) {
                mAddr = mFavAddrJSON.getString(Address.ADDR_ADDR);
            }
            if(mFavAddrJSON.has(Address.ADDR_STATUS)) {
                mStatus = mFavAddrJSON.getString(Address.ADDR_STATUS);
            }

            if(mFavAddrJSON.has(Address.ADDR_LOC)) {
                JSONObject addrLoc = mFavAddrJSON.getJSONObject(Address.ADDR_LOC);

                if(addrLoc.has("coordinates")) {
                    JSONArray coord = addrLoc.getJSONArray("coordinates");
                    // GeoJSON order: [longitude, latitude]
                    if(coord.length() == 2) {
                        mLoc = new Position();

                        // For example, coordinates [77.6, 12.9] give latitude 12.9 and longitude
                        // 77.6.
                        mLoc.setLatitude(coord.getDouble(1));
                        mLoc.setLongitude(coord.getDouble(0));
                    }
                }
            }

            // The JSON constructor does not run the no-arg constructor. An absent key therefore
            // leaves `mIsfav` at the Java default of false, while a present but non-boolean value
            // falls back to true.
            if(mFavAddrJSON.has(Address.ADDR_ISFAV)) {
                mIsfav = mFavAddrJSON.optBoolean(Address.ADDR_ISFAV, true);
            }

            if(mFavAddrJSON.has(Address.ADDR_ISPICKUP)) {
                mIsPickup = mFavAddrJSON.optBoolean(Address.ADDR_ISPICKUP, false);
            }
        }
        catch(JSONException e) {
            Log.e(TAG, "Failed to parse address JSON", e);
        }
    }

    public void setAddrName(String name) {
        mAddrName = name;
    }

    public void setLandmark(String landmark) {
        mLandmark = landmark;
    }

    public void setAddrContact(String contact) {
        mContact = contact;
    }

    public void setIsFav(boolean isfav) {
        mIsfav = isfav;
    }
    public boolean getIsFav() {
        return mIsfav;
    }

    public boolean getIsPickup() {
        return mIsPickup;
    }

    public void setAddr(String addr) {
        mAddr = addr;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setLoc(Position loc) {
        mLoc = loc;
    }

    public String getAddrName() {
        return mAddrName;
    }
    public String getAddrContact() {
        return mContact;
    }

    public String getAddr() {
        return mAddr;
    }

    /**
     * No place id is stored, so this always returns null.
     */
    public String getPlaceId() {
        return null;
    }

    public String getLandmark() {
        return mLandmark;
    }

    public Position getLoc() {
        return mLoc;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Builds the request body for an address. The street text is always put; contact, landmark and
     * name are added only when non-empty.
     */
    public static JSONObject createAddrObject(String addr, String landmark,
                                              String contact, String name,
                                              double lat, double lng) {
        JSONObject addrObj = new JSONObject();
        try {
            addrObj.put(ADDR_ADDR, addr);
            if(contact != null && !contact.isEmpty()) {
                addrObj.put(ADDR_CONTACT, contact);
            }

            if(landmark != null && !landmark.isEmpty()) {
                addrObj.put(ADDR_LANDMARK, landmark);
            }

            if(name != null && !name.isEmpty()) {
                addrObj.put(ADDR_NAME, name);
            }

            // The location is added only when both values are strictly positive, so a zero or
            // negative latitude or longitude omits `actualloc` entirely. For example, lat 12.9 and
            // lng 77.6 produce {"type":"Point","coordinates":[77.6,12.9]}.
            if(lat > 0 && lng > 0) {
                JSONObject gjson = new JSONObject();
                gjson.put("type", "Point");
                JSONArray coordArr = new JSONArray();

                coordArr.put(0, lng);
                coordArr.put(1, lat);

                gjson.put("coordinates", coordArr);
                addrObj.put(ADDR_LOC, gjson);
            }

        } catch (JSONException e) {
            // On a put failure the partly built object is still returned.
            Log.e(TAG,e.getMessage());
        }


        return addrObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in `Address(Parcel)` field for field. Booleans
     * travel as ints (1 or 0), with pickup written before favourite.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.mAddrName);
        dest.writeString(this.mAddr);
        dest.writeString(this.mContact);
        dest.writeString(this.mLandmark);
        dest.writeString(this.mStatus);
        dest.writeParcelable(this.mLoc, flags);
        dest.writeInt(this.mIsPickup ? 1 : 0);
        dest.writeInt(this.mIsfav ? 1 : 0);
    }


    /**
     * Reads fields in exactly the order `writeToParcel` wrote them. `mLoc` is read with
     * `Position`'s class loader so the nested parcelable can be rebuilt.
     */
    protected Address(Parcel in) {
        this.id = in.readString();
        this.mAddrName = in.readString();
        this.mAddr = in.readString();
        this.mContact = in.readString();
        this.mLandmark = in.readString();
        this.mStatus = in.readString();
        this.mLoc = in.readParcelable(Position.class.getClassLoader());
        this.mIsPickup = in.readInt() == 1;
        this.mIsfav = in.readInt() == 1;
    }

    /**
     * Required by the Android `Parcelable` contract to rebuild `Address` objects and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };


    public static final String ID = "_id";
    public static final String ADDR_NAME = "name";
    public static final String ADDR_CONTACT = "contact";
    public static final String ADDR_LANDMARK = "landmark";
    public static final String ADDR_STATUS = "status";
    public static final String ADDR_ADDR = "addr";
    public static final String ADDR_LOC = "actualloc";
    public static final String ADDR_ISFAV = "isfav";
    public static final String ADDR_ISPICKUP = "ispickup";
}
