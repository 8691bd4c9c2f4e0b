/*
 * Stand-in for Google Maps' CameraUpdate: a move of a map's camera, worked out against the map's current camera
 * and size when it is applied.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
