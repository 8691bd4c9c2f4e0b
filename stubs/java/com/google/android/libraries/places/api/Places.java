/*
 * Stand-in for the Places SDK's Places (not served in a version that fits the support library): remembers that the
 * app set it up, with which key. Place look-ups are made by the stand-in autocomplete from Android's Geocoder.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static Context appContext;
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        if (context == null) {
            throw new NullPointerException("Context must not be null.");
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("API Key must not be null or empty.");
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The key is kept but never used, unlike in Google's Places.
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return appContext != null;
    }
}
