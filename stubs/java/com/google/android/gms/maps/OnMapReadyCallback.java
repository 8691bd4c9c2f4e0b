/*
 * Stand-in for Google Maps' OnMapReadyCallback: told once a map view's GoogleMap can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
