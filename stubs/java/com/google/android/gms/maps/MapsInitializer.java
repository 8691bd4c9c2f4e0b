/*
 * Stand-in for Google Maps' MapsInitializer. The stand-in maps need no set-up, so initializing always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0), as the stand-in maps are always there. */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return 0;
    }
}
