/*
 * Describes the on-screen cutout drawn around a highlighted view or rectangle. Each constructor
 * turns a position into anchor coordinates and reads the screen size from the decor view, falling
 * back to the device screen size. It then derives the shape choice, center, radius, bounds
 * rectangle and bound radius in that order. draw clears either a padded rounded rectangle or an
 * oval on the canvas with the caller's paint. The Activity and View are held weakly, so
 * getActivity and getView can return null once they are collected.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class HighlightTarget {

    private WeakReference<Activity> activityRef;
    private int minRadius;
    private int radius;
    private int viewHeight;
    private int viewWidth;
    private int anchorX;
    private int anchorY;
    private Point center;
    private int boundRadius;
    /**
     * Holds the highlighted view itself (the root view in the rectangle constructor), not a
     * rectangle; the computed rectangle lives in bounds2.
     */
    private WeakReference<View> bounds;
    private RectF bounds2;
    /**
     * Optional padding and corner radii in pixels, set through setRadiusX and setRadiusY; null
     * makes the draw methods fall back to radius, or to radius / 2 for the oval.
     */
    private Integer radiusX = null;
    private Integer radiusY = null;
    private boolean roundRect;
    private int screenHeight;
    private int screenWidth;

    public HighlightTarget(Activity activity, View view) {
        this.activityRef = new WeakReference<>(activity);
        ViewGroup contentView = ViewUtils2.getDecorView(activity);
        if (contentView != null) {
            this.screenWidth = contentView.getWidth();
            this.screenHeight = contentView.getHeight();
        } else {
            Point screenSize = ViewUtils2.getScreenSize();
            this.screenWidth = screenSize.x;
            this.screenHeight = screenSize.y;
        }
        this.bounds = new WeakReference<>(view);

        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // Window coordinates are shifted up by the status bar height when the activity has an
        // action bar; otherwise ViewUtils2.toViewPoint does the conversion.
        Point pt = ViewUtils.hasActionBar(activity) ? new Point(loc[0], loc[1] - ViewUtils2.getStatusBarHeight(activity)) : ViewUtils2.toViewPoint(loc[0], loc[1]);
        anchorX = pt.x;
        anchorY = pt.y;
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
        minRadius = ViewUtils2.dpToPx(8);
        // Order matters: computeRoundRect reads the screen size, computeRadius reads minRadius,
        // and computeBoundRadius reads bounds2, so each must follow what it depends on.
        roundRect = computeRoundRect();
        center = new Point(anchorX + viewWidth / 2, anchorY + viewHeight / 2);
        radius = computeRadius();
        bounds2 = computeBounds();
        boundRadius = computeBoundRadius();
    }

    public HighlightTarget(Activity activity, View rootView, RectF bounds) {
        this.activityRef = new WeakReference<>(activity);
        this.bounds = new WeakReference<>(rootView);
        Point pt;
        // Highlights a rectangle given in window coordinates, with width and height truncated from
        // the floats; unlike the view constructor, the status bar offset also requires that the
        // device has no permanent menu key.
        if (ViewUtils.hasActionBar(activity) && !ViewConfiguration.get(activity.getApplicationContext()).hasPermanentMenuKey()) {
            pt = new Point((int) bounds.left, (int) bounds.top - ViewUtils2.getStatusBarHeight(activity));
        } else {
            pt = ViewUtils2.toViewPoint((int) bounds.left, (int) bounds.top);
        }

        anchorX = pt.x;
        anchorY = pt.y;
        viewWidth = (int) bounds.width();
        viewHeight = (int) bounds.height();
        minRadius = ViewUtils2.dpToPx(8);

        ViewGroup contentView = ViewUtils2.getDecorView(activity);
        if (contentView != null) {
            this.screenWidth = contentView.getWidth();
            this.screenHeight = contentView.getHeight();
        } else {
            Point screenSize = ViewUtils2.getScreenSize();
            this.screenWidth = screenSize.x;
            this.screenHeight = screenSize.y;
        }

        roundRect = computeRoundRect();
        center = new Point(anchorX + viewWidth / 2, anchorY + viewHeight / 2);
        radius = computeRadius();
        this.bounds2 = computeBounds();
        this.boundRadius = computeBoundRadius();
    }

    /**
     * Radius of the circle around a square whose side is the larger side of bounds2: the larger
     * half-side times sqrt(2). For a 200 x 100 rectangle, maxRadius is 100 and the result is (int)
     * 141.42 = 141.
     */
    private int computeBoundRadius() {
        int width = (int) bounds2.width();
        int height = (int) bounds2.height();
        int maxRadius = Math.max(width / 2, height / 2);
        double sqrt2 = Math.sqrt(2);
        return (int) (maxRadius * (sqrt2 / 2) * 2);
    }

    /**
     * One twentieth of the shorter side, never below minRadius (8 dp): a 400 x 200 view gives 10
     * px, raised to minRadius if 8 dp converts to more.
     */
    private int computeRadius() {
        int width = viewWidth;
        int height = viewHeight;
        return Math.max(Math.min(width, height) / 20, minRadius);
    }

    private RectF computeBounds() {
        return new RectF(
                anchorX,
                anchorY,
                anchorX + viewWidth,
                anchorY + viewHeight);
    }

    /**
     * Chooses a rounded rectangle over an oval. Targets whose average side exceeds 40% of the
     * shorter screen dimension are rectangles, otherwise those below 40 dp are ovals, and in
     * between only shapes whose sides differ by roughly 20% or more become rectangles.
     */
    private boolean computeRoundRect() {
        int width = viewWidth;
        int height = viewHeight;
        int bounds = (width + height) / 2;
        // Integer division happens before the multiply: a 1080-pixel short side gives 1080 / 10 *
        // 4 = 432, so a 500 x 400 view (average 450) is drawn as a rounded rectangle.
        int screenBounds = Math.min(screenHeight, screenWidth) / 10 * 4;
        if (bounds > screenBounds) {
            return true;
        }
        if (bounds < ViewUtils2.dpToPx(40)) {
            return false;
        }
        // Assuming the average lies between both limits, 300 x 280 passes the first test (360 >
        // 280 and 280 > 240) and returns false; 300 x 200 fails both (200 > 240 and 240 > 300 are
        // false) and returns true.
        return !(width * 1.2 > height && height > width * 0.8 || height * 1.2 > width && width > height * 0.8);
    }

    /**
     * Only stores the value; center, bounds and radii are refreshed by setAnchorY, so callers
     * changing both coordinates should set X first.
     */
    public void setAnchorX(int anchorX) {
        this.anchorX = anchorX;
    }

    public void setAnchorY(int anchorY) {
        this.anchorY = anchorY;

        this.roundRect = computeRoundRect();
        this.center = new Point(anchorX + viewWidth / 2, anchorY + viewHeight / 2);
        this.radius = computeRadius();
        this.bounds2 = computeBounds();
        this.boundRadius = computeBoundRadius();
    }

    public void draw(Canvas canvas, Paint clearPaint) {
        if (isRoundRect()) drawRoundRect(canvas, clearPaint);
        else drawRound(canvas, clearPaint);
    }

    private void drawRoundRect(Canvas canvas, Paint clearPaint) {
        int radiusX = this.radiusX != null ? this.radiusX : radius;
        int radiusY = this.radiusY != null ? this.radiusY : radius;

        // Padding on an axis is used only if it keeps the rectangle inside the screen on both
        // sides of that axis; otherwise that axis uses the bare view edges. With anchorX 5 and
        // radiusX 10, 5 - 10 < 0, so left stays 5 and right is 5 + viewWidth.
        boolean canDetectAncestorAnchorX = (anchorX - radiusX > 0) && (anchorX + radiusX + viewWidth < screenWidth);
        boolean canDetectAncestorAnchorY = (anchorY - radiusY > 0) && (anchorY + radiusY + viewHeight < screenHeight);

        int rectLeft = canDetectAncestorAnchorX ? anchorX - radiusX : anchorX;
        int rectTop = canDetectAncestorAnchorY ? anchorY - radiusY : anchorY;
        int rectRight = canDetectAncestorAnchorX ? anchorX + viewWidth + radiusX : rectLeft + viewWidth;
        int rectBottom = canDetectAncestorAnchorY ? anchorY + viewHeight + radiusY : rectTop + viewHeight;

        //clamp the coordinates to screen bounds.
        rectLeft = rectLeft < 0 ? 0 : rectLeft;
        rectTop = rectTop < 0 ? 0 : rectTop;
        rectRight = rectRight > screenWidth ? screenWidth : rectRight;
        rectBottom = rectBottom > screenHeight ? screenHeight : rectBottom;
        canvas.drawRoundRect(new RectF(rectLeft, rectTop, rectRight, rectBottom), radiusX, radiusY, clearPaint);
    }

    /**
     * Draws an oval centred on the view whose radii are boundRadius plus half the default radius,
     * or plus the custom radii when set; with boundRadius 141 and radius 16 both radii are 149.
     */
    private void drawRound(Canvas canvas, Paint clearPaint) {
        int centerX = this.center.x;
        int centerY = this.center.y;
        int radiusX = this.radiusX != null ? this.radiusX : radius / 2;
        int radiusY = this.radiusY != null ? this.radiusY : radius / 2;

        int roundRectRadiusX = boundRadius + radiusX;
        int roundRectRadiusY = boundRadius + radiusY;

        canvas.drawOval(new RectF(centerX - roundRectRadiusX, centerY - roundRectRadiusY, centerX + roundRectRadiusX, centerY + roundRectRadiusY), clearPaint);
    }

    private boolean isRoundRect() {
        return roundRect;
    }

    public void setRadiusX(Integer radiusX) { // dp
        this.radiusX = radiusX != null ? ViewUtils2.dpToPx(radiusX) : null;
    }

    public void setRadiusY(Integer radiusY) { // dp
        this.radiusY = radiusY != null ? ViewUtils2.dpToPx(radiusY) : null;
    }

    public View getView() {
        return bounds.get();
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public Rect getRoundedBounds(){
        Rect bounds = new Rect();
        bounds2.round(bounds);
        return bounds;
    }

    public RectF getBounds() {
        return bounds2;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Activity getActivity() {
        if (this.activityRef != null) {
            return this.activityRef.get();
        } else {
            return null;
        }
    }

    public int getRadius() {
        return radius;
    }

    /**
     * True only when the rounded target rectangle lies within or on the edges of the stored screen
     * size; Rect.contains returns false when the screen rectangle is empty, such as from a
     * zero-sized decor view.
     */
    public boolean isInsideScreen() {
        Rect screenBounds = new Rect(0, 0, screenWidth, screenHeight);
        return screenBounds.contains(getRoundedBounds());
    }

}
