/*
 * Stand-in for Google Maps' Marker: one marker a map keeps, with the tag the app hangs on it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * These are fixed at creation; Google Maps' Marker lets them change through setters.
     */
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean visible;
    private Object tag;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
