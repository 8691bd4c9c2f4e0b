/*
 * Stand-in for Google Maps' GoogleMap (not served in a version that fits the support library). It keeps the
 * markers, camera, listeners and settings the app gives it, and its MapView shows the markers plainly.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoom = CameraUpdateFactory.MIN_ZOOM;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.showMarkers();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        view.showMarkers();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera, view.getWidth(), view.getHeight());
        if (camera.zoom < minZoom) {
            camera = new CameraPosition(camera.target, minZoom);
        }
        view.showMarkers();
    }

    /** The stand-in does not animate: the camera is moved at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Nothing animates, so there is nothing to stop. */
    public void stopAnimation() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Only stores the flag; Google Maps throws SecurityException here when no location permission
     * is granted, and shows the user's location when enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The camera zooms out no further than this. */
    public void setMinZoomPreference(float zoom) {
        minZoom = CameraUpdateFactory.clamp(zoom);
        if (camera.zoom < minZoom) {
            camera = new CameraPosition(camera.target, minZoom);
            view.showMarkers();
        }
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    List<Marker> markers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * If no listener handles the click, nothing more happens; Google Maps then centres the camera
     * on the marker and opens its info window.
     */
    boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    void clickMap(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }
}
