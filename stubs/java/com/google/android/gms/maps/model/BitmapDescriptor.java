/*
 * Stand-in for Google Maps' BitmapDescriptor: the picture a marker shows, a bitmap or a drawable resource.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The picture as a drawable for the given context (null when it has none). */
    public Drawable toDrawable(Context context) {
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return resourceId != 0 ? context.getResources().getDrawable(resourceId, context.getTheme()) : null;
    }
}
