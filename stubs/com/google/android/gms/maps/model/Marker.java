/*
 * Stand-in for the map renderer's Marker (Google Maps SDK, not a dependency): a marker kept by the
 * stand-in GoogleMap until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> onMap;
    private final LatLng position;
    private final boolean draggable;
    private final BitmapDescriptor icon;
    private String title;
    private boolean infoWindowShown;

    /** Made by the stand-in GoogleMap, which passes its own marker list. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.onMap = onMap;
        this.position = options.position;
        this.title = options.title;
        this.draggable = options.draggable;
        this.icon = options.icon;
    }

    public void remove() {
        onMap.remove(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    // Getters for tests.

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
