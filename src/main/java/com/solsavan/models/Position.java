/*
 * Holds a latitude/longitude pair and two flags, and carries them across a Parcel. writeToParcel
 * writes latitude, longitude and then the two flags. The Parcel constructor reads them back in
 * that same order, so the two must change together.
 */
package com.solsavan.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the map in degrees, with the flags a trip's drop location carries.
 */
public class Position implements Parcelable {

    /**
     * In degrees; both stay 0.0 after the no-argument constructor.
     */
    private double mLatitude;
    private double mLongitude;
    private boolean mAccurate;
    private boolean mStartProximityEnforcement;

    public Position() {
    }

    public Position(double lat, double lng) {
        mLatitude = lat;
        mLongitude = lng;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setAccurate(boolean accurate) {
        mAccurate = accurate;
    }

    public void setStartProximityEnforcement(boolean startProximityEnforcement) {
        mStartProximityEnforcement = startProximityEnforcement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        // Each boolean travels as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (mAccurate ? 1 : 0));
        dest.writeByte((byte) (mStartProximityEnforcement ? 1 : 0));
    }

    protected Position(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAccurate = in.readByte() != 0;
        mStartProximityEnforcement = in.readByte() != 0;
    }

    /**
     * Rebuilds a Position through the protected Parcel constructor; newArray only allocates an
     * array of nulls.
     */
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
