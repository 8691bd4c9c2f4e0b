/*
 * Stand-in for Google Maps' CameraUpdateFactory: camera moves to a point at a zoom level, or to fit a box of
 * latitudes/longitudes into a given size (Web Mercator, 256-pixel tiles, as the maps use).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2.0F;
    static final float MAX_ZOOM = 21.0F;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(latLng, clamp(zoom)));
    }

    /** Fits the box in the map's own size, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
            }
            return fit(bounds, w, h, padding);
        });
    }

    /** Fits the box in a width x height area, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, w, h) -> fit(bounds, width, height, padding));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double x1 = Mercator.x(bounds.southwest.longitude);
        double x2 = Mercator.x(bounds.northeast.longitude);
        double y1 = Mercator.y(bounds.northeast.latitude);
        double y2 = Mercator.y(bounds.southwest.latitude);
        double usableW = Math.max(1, width - 2 * padding);
        double usableH = Math.max(1, height - 2 * padding);
        // A box across the 180th meridian (west edge east of the east edge) gets the maximum zoom
        // here, whereas Google Maps fits it across the meridian.
        double dx = Math.max(x2 - x1, 1e-9);
        double dy = Math.max(y2 - y1, 1e-9);
        double zoom = Math.min(log2(usableW / (Mercator.TILE * dx)), log2(usableH / (Mercator.TILE * dy)));
        LatLng centre = new LatLng(Mercator.latitude((y1 + y2) / 2), Mercator.longitude((x1 + x2) / 2));
        return new CameraPosition(centre, clamp((float) zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Web Mercator in world units (0..1 across the whole world). */
    static final class Mercator {
        static final double TILE = 256.0;

        static double x(double longitude) {
            return (longitude + 180.0) / 360.0;
        }

        static double y(double latitude) {
            double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
            return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        }

        static double longitude(double x) {
            return x * 360.0 - 180.0;
        }

        static double latitude(double y) {
            double n = Math.PI * (1 - 2 * y);
            return Math.toDegrees(Math.atan(Math.sinh(n)));
        }
    }
}
