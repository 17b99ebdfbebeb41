/*
 * Stand-in for the map renderer's PolylineOptions (Google Maps SDK, not a dependency): the points
 * and style of a route line. Parcelable, since the app passes routes in Bundles.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions implements Parcelable {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10;
    private int color = 0xff000000;
    private boolean geodesic;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points)
            this.points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    // Getters for tests.

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This stub's own layout, not the SDK's: a point count, latitude/longitude pairs, width,
        // color, then geodesic as 0 or 1, which CREATOR reads back in that order.
        out.writeInt(points.size());
        for (LatLng p : points) {
            out.writeDouble(p.latitude);
            out.writeDouble(p.longitude);
        }
        out.writeFloat(width);
        out.writeInt(color);
        out.writeInt(geodesic ? 1 : 0);
    }

    public static final Creator<PolylineOptions> CREATOR = new Creator<PolylineOptions>() {
        @Override
        public PolylineOptions createFromParcel(Parcel in) {
            PolylineOptions o = new PolylineOptions();
            for (int i = in.readInt(); i > 0; i--)
                o.points.add(new LatLng(in.readDouble(), in.readDouble()));
            o.width = in.readFloat();
            o.color = in.readInt();
            o.geodesic = in.readInt() != 0;
            return o;
        }

        @Override
        public PolylineOptions[] newArray(int size) {
            return new PolylineOptions[size];
        }
    };
}
