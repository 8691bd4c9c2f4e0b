/*
 * Draws a full-screen overlay with a cleared region painted by a HighlightTarget, working through
 * an offscreen bitmap the size of the screen. The target view is held weakly. setHighlight and
 * rebuild replace the HighlightTarget, with given bounds or with the view's current position, and
 * reapply the config's resource ids as anchors. The optional config also supplies the overlay
 * colour and alpha.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class SpotlightDrawable extends Drawable {
    /**
     * CLEAR mode erases the pixels it touches, so shapes drawn with this paint cut through the
     * overlay.
     */
    private final Paint clearPaint;
    private Bitmap bitmap;
    private Canvas canvas;
    private HighlightTarget spotlight;
    private ViewStyle config;
    private WeakReference<View> viewRef;

    /**
     * Without a config the overlay uses UiConstants.overlayBackground and the target keeps its own
     * anchors.
     */
    public SpotlightDrawable(HighlightTarget spotlight) {
        this.spotlight = spotlight;
        this.viewRef = new WeakReference<>(this.spotlight.getView());

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SpotlightDrawable(HighlightTarget spotlight, ViewStyle config) {
        this.spotlight = spotlight;
        this.viewRef = new WeakReference<>(this.spotlight.getView());

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.config = config;
        if (this.config != null) {
            this.spotlight.setAnchorX(this.config.getResId());
            this.spotlight.setAnchorY(this.config.getTintResId());
        }
    }

    public void setHighlight(RectF bounds) {
        // Does nothing unless the target, its activity, the bounds and the view are all present.
        if (this.spotlight != null
                && this.spotlight.getActivity() != null
                && bounds != null
                && viewRef.get() != null) {
            this.spotlight = new HighlightTarget(this.spotlight.getActivity(), viewRef.get(), bounds);
            if (this.config != null) {
                this.spotlight.setAnchorX(this.config.getResId());
                this.spotlight.setAnchorY(this.config.getTintResId());
            }
            invalidateSelf();
        }
    }

    /**
     * Returns true when nothing can be rebuilt or the rebuild throws; otherwise it returns the new
     * target's isInsideScreen result, so only a rebuilt, off-screen target gives false.
     */
    public boolean rebuild() {
        if (this.spotlight == null
                || this.spotlight.getActivity() == null
                || viewRef.get() == null) {
            return true;
        }

        try {
            this.spotlight = new HighlightTarget(this.spotlight.getActivity(), viewRef.get());
            if (this.config != null) {
                this.spotlight.setAnchorX(this.config.getResId());
                this.spotlight.setAnchorY(this.config.getTintResId());
            }
            invalidateSelf();
            return this.spotlight.isInsideScreen();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // The bitmap is made once at screen size; a draw with a null canvas recycles it and
            // makes a new one.
            if (bitmap == null || canvas == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (this.spotlight != null) {
                    // ARGB_8888 keeps an alpha channel, so the cleared region stays transparent
                    // when composited.
                    bitmap = Bitmap.createBitmap(this.spotlight.getScreenWidth(), this.spotlight.getScreenHeight(), Bitmap.Config.ARGB_8888);
                    this.canvas = new Canvas(bitmap);
                }
            }

            if (this.canvas != null) {
                // clear to avoid smearing
                this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // draw background color with alpha specified
                int overlayBg = UiConstants.overlayBackground;

                if (config != null && config.getLabel() != null) {
                    try {
                        int bgColor = Color.parseColor(config.getLabel());
                        // Label holds the colour and subtitle holds the alpha; a parse failure
                        // keeps the default overlay.
                        float alpha = Float.parseFloat(config.getSubtitle());
                        overlayBg = ViewUtils2.scaleColorAlpha(bgColor, alpha);
                    } catch (Exception e) {
                        // bgColor or alpha not set with valid values
                    }
                }

                // The whole bitmap is tinted first; the spotlight then erases its region from that
                // tint.
                this.canvas.drawColor(overlayBg);

                if (this.spotlight != null) {
                    this.spotlight.draw(this.canvas, clearPaint);
                }
            }

            if (canvas != null && bitmap != null) {
                // Copies the finished overlay onto the real canvas at the origin, unscaled.
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        } catch (Exception e) {
            Logger.error("Draw spotlight error: %s", e.getMessage());
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the overlay has alpha and a clear hole.
        return PixelFormat.TRANSLUCENT;
    }
}
