/*
 * Part of the stand-in for the Places SDK's autocomplete: finds the places matching typed text with Android's own
 * Geocoder (the places this device can look up) and hands them back on the main thread.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PlaceSearch {

    /** The Places status codes the stand-in reports. */
    static final int NETWORK_ERROR = 7;
    static final int NOT_FOUND = 9013;

    interface Result {
        void onPlaces(List<Place> places);

        void onError(Status status);
    }

    private static final int MAX_RESULTS = 5;

    private PlaceSearch() {
    }

    static void find(Context context, final String query, final Result result) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (!Geocoder.isPresent()) {
            main.post(() -> result.onError(new Status(NOT_FOUND, "No geocoder on this device")));
            return;
        }
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    final List<Place> places = toPlaces(addresses);
                    main.post(() -> result.onPlaces(places));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> result.onError(new Status(NETWORK_ERROR, message)));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    final List<Place> places = toPlaces(geocoder.getFromLocationName(query, MAX_RESULTS));
                    main.post(() -> result.onPlaces(places));
                } catch (Exception e) {
                    main.post(() -> result.onError(new Status(NETWORK_ERROR, e.getMessage())));
                }
            }, "place-search").start();
        }
    }

    private static List<Place> toPlaces(List<Address> addresses) {
        List<Place> places = new ArrayList<>();
        if (addresses == null) {
            return places;
        }
        for (Address a : addresses) {
            if (!a.hasLatitude() || !a.hasLongitude()) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (line.length() > 0) {
                    line.append(", ");
                }
                line.append(a.getAddressLine(i));
            }
            String name = a.getFeatureName() != null ? a.getFeatureName()
                    : a.getLocality() != null ? a.getLocality() : line.toString();
            places.add(Place.builder()
                    .setId(String.format(Locale.US, "geo:%.6f,%.6f", a.getLatitude(), a.getLongitude()))
                    .setName(name)
                    .setAddress(line.length() > 0 ? line.toString() : name)
                    .setLatLng(new LatLng(a.getLatitude(), a.getLongitude()))
                    .build());
        }
        return places;
    }
}
