/*
 * Draws a dimmed overlay with a transparent hole cut around a target rectangle. Each frame paints
 * the cover color into a private bitmap. It then erases either a rounded rectangle or an oval over
 * the target with a CLEAR-mode paint, and copies the bitmap onto the view's canvas. The shape and
 * radii are fixed in the constructor from the target's size relative to the screen. Several
 * ViewStyle fields are used for other purposes here: resId and tintResId act as radius overrides,
 * label as the cover color, and subtitle as the opacity factor. animateIn animates the cover's
 * alpha factor toward that opacity over 500 ms, redrawing on every frame.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class SpotlightView extends View {
    /**
     * Paint in CLEAR mode, so any shape drawn with it erases bitmap pixels to transparency instead
     * of adding color.
     */
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private int screenWidth;
    private int screenHeight;
    private int targetWidth;
    private int targetHeight;
    /**
     * Target opacity factor for the cover color, parsed from the style subtitle, with 0.2 when
     * none is given.
     */
    private float alpha;
    private String alphaText;
    private int defaultRadius;
    private Rect targetRect;
    private int minRadius = ViewUtils2.dpToPx(8);
    private boolean useRoundRect;
    private int ovalRadius;
    private boolean enabled;
    private Integer overrideRadiusX = null;
    private Integer overrideRadiusY = null;
    /**
     * Alpha factor currently applied to a custom cover color. It stays at 0 until animateIn runs.
     */
    private float animatedFraction = 0;
    private String backColor;

    public SpotlightView(Context context, Rect targetRect, int bitmapWidth, int bitmapHeight, ViewStyle style, boolean enabled) {
        super(context);
        this.enabled = enabled;

        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Point screenSize = ViewUtils2.getScreenSize();
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        this.targetRect = targetRect;
        // The offscreen bitmap uses the given dimensions. The shape and edge checks, however,
        // compare against the screen size.
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        targetWidth = this.targetRect.right - this.targetRect.left;
        targetHeight = this.targetRect.bottom - this.targetRect.top;

        useRoundRect = shouldUseRoundRect(targetWidth, targetHeight, screenWidth, screenHeight);
        defaultRadius = computeCornerRadius(targetWidth, targetHeight);

        ovalRadius = computeOvalRadius(new RectF(
                this.targetRect.left,
                this.targetRect.top,
                this.targetRect.right,
                this.targetRect.bottom));

        if (style != null) {
            this.overrideRadiusX = style.getResId();
            this.overrideRadiusY = style.getTintResId();

            this.backColor = style.getLabel();
            this.alphaText = style.getSubtitle();
        }

        // A subtitle that is not a number makes parseFloat throw NumberFormatException out of the
        // constructor.
        alpha = alphaText != null ? Float.parseFloat(alphaText) : 0.2f;
    }

    /**
     * For example, a 400x100 target gives 100 / 20 = 5 pixels, which is below the 8 dp floor, so
     * minRadius is used.
     */
    private int computeCornerRadius(int width, int height) {
        int radius = Math.min(width, height) / 20;
        return radius < minRadius ? minRadius : radius;
    }

    /**
     * Equals the larger half-dimension times the square root of 2. For example, a 100x60 rect
     * gives half-dimensions 50 and 30, and (int)(50 × 1.414) = 70.
     */
    private int computeOvalRadius(RectF rect) {
        int major = Math.max((int) rect.width() / 2, (int) rect.height() / 2);
        return (int) (major * (Math.sqrt(2) / 2) * 2);
    }

    private void animateFraction(float from, float to) {
        ValueAnimator anim = ObjectAnimator.ofFloat(from, to);
        anim.setDuration(500);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    // Large targets, or mid-sized targets that are clearly not square, get a rounded rectangle instead of an oval
    private boolean shouldUseRoundRect(int width, int height, int screenWidth, int screenHeight) {
        int avg = (width + height) / 2;
        // The division runs before the multiplication. On a screen whose shorter side is 1080 px,
        // the threshold is 108 × 4 = 432.
        int threshold = Math.min(screenHeight, screenWidth) / 10 * 4;

        if (avg > threshold) {
            return true;
        }

        boolean isBigEnough = avg >= ViewUtils2.dpToPx(40);

        // True when either side is within 20% of the other. For example, 100x90 counts as circular
        // and gets an oval, while 200x100 at 40 dp or more gets a rounded rectangle.
        boolean isCircular = (width * 1.2 > height && height > width * 0.8) ||
                (height * 1.2 > width && width > height * 0.8);

        return isBigEnough && !isCircular;
    }

    public void animateIn() {
        animateFraction(0, alpha);
    }

    /**
     * Uses the full opacity factor rather than the animated fraction. A missing or unparsable
     * color falls back to the shared overlay background.
     */
    public int getBackCoverColor() {
        if (backColor != null) {
            try {
                return ViewUtils2.scaleColorAlpha(Color.parseColor(backColor), alpha);
            } catch (Exception e) {
            }
        }
        return UiConstants.overlayBackground;
    }

    public Rect getRect() {
        return targetRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A disabled spotlight draws neither the cover nor the hole.
        if (!enabled) {
            return;
        }

        // The bitmap is cleared first because drawColor blends over what is already there. Without
        // this step, a translucent cover would grow darker on every frame.
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int color = UiConstants.overlayBackground;
        if (backColor != null) {
            try {
                color = ViewUtils2.scaleColorAlpha(Color.parseColor(backColor), animatedFraction);
            } catch (Exception e) {
                color = UiConstants.overlayBackground;
            }
        }
        this.canvas.drawColor(color);

        if (useRoundRect) {
            int rectRadiusX = overrideRadiusX != null ? overrideRadiusX : defaultRadius;
            int rectRadiusY = overrideRadiusY != null ? overrideRadiusY : defaultRadius;

            // The rectangle is padded by the radius on an axis only if the padding fits inside the
            // screen on both sides. Otherwise the hole hugs the target on that axis.
            boolean hasHThreshold = (targetRect.left - rectRadiusX > 0) && (targetRect.left + rectRadiusX + targetWidth < screenWidth);
            boolean hasVThreshold = (targetRect.top - rectRadiusY > 0) && (targetRect.top + rectRadiusY + targetHeight < screenHeight);

            int left = hasHThreshold ? targetRect.left - rectRadiusX : targetRect.left;
            left = left < 0 ? 0 : left;
            int top = hasVThreshold ? targetRect.top - rectRadiusY : targetRect.top;
            top = top < 0 ? 0 : top;
            // When there is no room for padding, the right and bottom edges are measured from the
            // clamped left and top, so the hole keeps the target's size.
            int right = hasHThreshold ? targetRect.left + targetWidth + rectRadiusX : left + targetWidth;
            int bottom = hasVThreshold ? targetRect.top + targetHeight + rectRadiusY : top + targetHeight;

            RectF rect = new RectF(left, top, right, bottom);
            this.canvas.drawRoundRect(rect, rectRadiusX, rectRadiusY, paint);
            Logger.debug("Spotlight: Left: " + left + "; Top: " + top + "; Right: " + right + "; Bottom: " + bottom);
        } else {
            int centerX = targetRect.centerX();
            int centerY = targetRect.centerY();

            // Each half-axis of the oval is the oval radius plus either the override or half of
            // the default corner radius.
            int widthDelta = ovalRadius + (overrideRadiusX != null ? overrideRadiusX : defaultRadius / 2);
            int heightDelta = ovalRadius + (overrideRadiusY != null ? overrideRadiusY : defaultRadius / 2);

            RectF rect = new RectF(
                    centerX - widthDelta,
                    centerY - heightDelta,
                    centerX + widthDelta,
                    centerY + heightDelta);

            this.canvas.drawOval(rect, paint);
        }

        if (canvas != null) {
            // The bitmap is copied at the origin without scaling. Its size therefore has to match
            // the area the view covers.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
