/*
 * Stand-in for Google Maps' MapView (not served in a version that fits the support library). It draws no tiles: it
 * shows each visible marker of its GoogleMap plainly, as a picture placed by the camera (Web Mercator), with the
 * marker's title as its description; a tap on a marker goes to the marker click listener, a tap elsewhere to the map
 * click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean created;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundColor(Color.rgb(0xE6, 0xEE, 0xE0));
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : waiting) {
            post(callback);
        }
        waiting.clear();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Hands the map to the callback on the main thread, once onCreate has run. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            post(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    /** Puts one picture per visible marker on the view. */
    void showMarkers() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (final Marker marker : map.markers()) {
            if (!marker.isVisible()) {
                continue;
            }
            ImageView pin = new ImageView(getContext());
            Drawable icon = marker.getIcon() != null ? marker.getIcon().toDrawable(getContext()) : null;
            // A marker without an icon gets a plain red dot here; Google Maps draws its default
            // pin.
            if (icon == null) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                dot.setStroke(Math.round(2 * density), Color.WHITE);
                dot.setSize(Math.round(20 * density), Math.round(20 * density));
                icon = dot;
            }
            pin.setImageDrawable(icon);
            pin.setTag(marker);
            pin.setContentDescription(marker.getTitle() != null ? marker.getTitle() : "marker");
            pin.setOnClickListener(v -> map.clickMarker(marker));
            addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child.getTag() instanceof Marker)) {
                continue;
            }
            float[] p = toScreen(((Marker) child.getTag()).getPosition());
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = Math.round(p[0]) - w / 2;
            int y = Math.round(p[1]) - h;
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only lift-off counts, so a drag ends as a map click and never pans or zooms; Google Maps
        // moves the camera on gestures and reports taps alone.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.clickMap(fromScreen(event.getX(), event.getY()));
        }
        return true;
    }

    private double scale() {
        // The world is 256·2^zoom raw pixels wide here, not density-independent pixels as in
        // Google Maps, so on a 2x screen markers sit half as far apart.
        return CameraUpdateFactory.Mercator.TILE * Math.pow(2, map.getCameraPosition().zoom);
    }

    private float[] toScreen(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double s = scale();
        // No wrap across the 180° meridian: a marker just past it lands a world-width away,
        // whereas Google Maps repeats the world sideways.
        double x = (CameraUpdateFactory.Mercator.x(point.longitude) - CameraUpdateFactory.Mercator.x(camera.target.longitude)) * s;
        double y = (CameraUpdateFactory.Mercator.y(point.latitude) - CameraUpdateFactory.Mercator.y(camera.target.latitude)) * s;
        return new float[]{(float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 + y)};
    }

    private LatLng fromScreen(float px, float py) {
        CameraPosition camera = map.getCameraPosition();
        double s = scale();
        double x = CameraUpdateFactory.Mercator.x(camera.target.longitude) + (px - getWidth() / 2.0) / s;
        double y = CameraUpdateFactory.Mercator.y(camera.target.latitude) + (py - getHeight() / 2.0) / s;
        return new LatLng(CameraUpdateFactory.Mercator.latitude(y), CameraUpdateFactory.Mercator.longitude(x));
    }
}
