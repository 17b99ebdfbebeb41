/*
 * Stand-in for the map renderer's GoogleMap (Google Maps SDK, not a dependency). It draws nothing:
 * it keeps the camera, markers, polylines and settings, and the getters marked "for tests" let
 * tests read them.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean myLocationEnabled, trafficEnabled;
    private OnMyLocationButtonClickListener myLocationButtonListener;

    /** Made by the stand-in SupportMapFragment for its view. */
    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Like the real map, needs a location permission to turn the my-location layer on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(Manifest.permission.ACCESS_COARSE_LOCATION))
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    private boolean granted(String permission) {
        return view.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** @throws IllegalStateException for bounds to fit into the map view before it has a size */
    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
    }

    /**
     * Moves the camera at once; the callback, if any, hears onFinish on the main looper once the
     * animation time has passed.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        camera = resolve(update);
        if (callback != null)
            new Handler(Looper.getMainLooper()).postDelayed(callback::onFinish, Math.max(0, durationMs));
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.position != null)
            return update.position;
        int width = update.width, height = update.height;
        if (width == 0 && height == 0) {
            if (view.getWidth() == 0 || view.getHeight() == 0)
                throw new IllegalStateException("map size is 0: the map view has not been laid out yet");
            width = view.getWidth() - paddingLeft - paddingRight;
            height = view.getHeight() - paddingTop - paddingBottom;
        }
        float density = view.getResources().getDisplayMetrics().density;
        double w = Math.max(1, width - 2 * update.padding) / density;
        double h = Math.max(1, height - 2 * update.padding) / density;
        LatLngBounds b = update.bounds;
        // Web Mercator: the whole world is 256 dp wide at zoom 0.
        double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(w / 256.0 / lngFraction), log2(h / 256.0 / latFraction));
        float z = (float) Math.max(0, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(b.getCenter(), z, 0f, 0f);
    }

    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 * Math.log((1 + s) / (1 - s));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    // Getters for tests.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    /** Left, top, right, bottom. */
    public int[] getPadding() {
        return new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom};
    }

    /** The listener the app set for the my-location button, so a test can press it. */
    public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() {
        return myLocationButtonListener;
    }
}
