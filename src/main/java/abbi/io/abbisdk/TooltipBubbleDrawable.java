/*
 * Draws a tooltip bubble as a rounded rectangle with an optional triangular notch, built into one
 * Path and filled with a paint that carries a shadow layer. updatePath rebuilds the path from the
 * current bounds, both when the bounds change and when setArrow changes the side, width or anchor
 * while the bounds are non-empty. The arrow width doubles as padding, so the body is inset on
 * every side and the notch tip reaches the outer bounds edge. Without a shadow config nothing is
 * drawn.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * {@link android.graphics.drawable.Drawable} that draws the bubble portion of a
 * TooltipView, including the optional arrow.
 */
class TooltipBubbleDrawable extends Drawable {
    /**
     * Radius of the body corners, also used for the outline.
     */
    private final float cornerRadius;
    /**
     * The notch half width is the arrow width divided by this factor.
     */
    private final float arrowFactor;
    private final RectF bubbleRect;
    private final Path bubblePath;
    private final Paint shadowPaint;
    /**
     * Reused on each rebuild; the path adds the inset left and top to its coordinates.
     */
    private final Point arrowPoint = new Point();
    private final Rect outlineRect = new Rect();
    /**
     * Equals the last arrow width passed to setArrow; zero until then.
     */
    private int padding = 0;
    private int arrowHalfWidth = 0;
    private Point anchorPoint;
    private Callout.ArrowSide arrowSide;


    public TooltipBubbleDrawable(Callout.CalloutConfig config) {
        cornerRadius = config.cornerRadius;
        arrowFactor = 1.4F;
        bubbleRect = new RectF();
        // shadowPaint stays null without a shadow config, which turns draw and setAlpha into
        // no-ops.
        if (config.shadow != null) {
            shadowPaint = new Paint();
            if (config.shadow.getColor() != null)
                shadowPaint.setColor(config.shadow.getColor());

            shadowPaint.setStyle(Paint.Style.FILL);

            // The shadow takes the paint's own color, which is the default Paint color when the
            // config gives none.
            shadowPaint.setShadowLayer(config.shadow.getRadius(), config.shadow.getOffsetX(), config.shadow.getOffsetY(), shadowPaint.getColor());

        } else
            shadowPaint = null;


        bubblePath = new Path();
    }

    /**
     * Pins the point into the rectangle; for example, with top 10 a y of 4 becomes 10.
     */
    private static void clampArrowPoint(int left, int top, int right, int bottom, Point arrowPoint) {
        if (arrowPoint.y < top) {
            arrowPoint.y = top;
        } else if (arrowPoint.y > bottom) {
            arrowPoint.y = bottom;
        }

        if (arrowPoint.x < left) {
            arrowPoint.x = left;
        }

        if (arrowPoint.x > right) {
            arrowPoint.x = right;
        }
    }

    /**
     * With bounds 0,0,200,100, padding 12 and radius 8, the body spans 12,12 to 188,88 and
     * rightMinusRadius is 180; with no anchor or side a plain rounded rectangle is used.
     */
    private void updatePath(Rect bounds) {
        int left = bounds.left + padding;
        int top = bounds.top + padding;
        int right = bounds.right - padding;
        int bottom = bounds.bottom - padding;
        float bottomMinusRadius = bottom - cornerRadius;
        float rightMinusRadius = right - cornerRadius;
        float topPlusRadius = top + cornerRadius;
        float leftPlusRadius = left + cornerRadius;
        if (anchorPoint != null && arrowSide != null) {
            buildArrowPath(bounds, left, top, right, bottom, bottomMinusRadius, rightMinusRadius, topPlusRadius, leftPlusRadius, anchorPoint);
        } else {
            bubbleRect.set(left, top, right, bottom);
            bubblePath.reset();
            bubblePath.addRoundRect(bubbleRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    /**
     * Traces the body clockwise from the top-left corner. A BOTTOM side puts the notch on the top
     * edge, LEFT on the right edge, TOP on the bottom edge and RIGHT on the left edge, and each
     * tip sits on the unpadded bounds edge.
     */
    private void buildArrowPath(Rect bounds, int left, int top, int right, int bottom, float bottomMinusRadius, float rightMinusRadius, float topPlusRadius, float leftPlusRadius, Point anchorPoint) {
        boolean arrowVisible = placeArrow(left, top, right, bottom, bottomMinusRadius, rightMinusRadius, topPlusRadius, leftPlusRadius, arrowPoint, anchorPoint, arrowSide, arrowHalfWidth);

        // Clamping runs even when the notch is hidden.
        clampArrowPoint(left, top, right, bottom, arrowPoint);
        bubblePath.reset();
        bubblePath.moveTo(left + cornerRadius, top);
        if (arrowVisible && arrowSide == Callout.ArrowSide.BOTTOM) {
            bubblePath.lineTo(arrowPoint.x + left - arrowHalfWidth, top);
            bubblePath.lineTo(arrowPoint.x + left, bounds.top);
            bubblePath.lineTo(arrowPoint.x + left + arrowHalfWidth, top);
        }

        bubblePath.lineTo(right - cornerRadius, top);
        // Each corner is a quadratic curve whose control point is the sharp corner.
        bubblePath.quadTo(right, top, right, top + cornerRadius);
        if (arrowVisible && arrowSide == Callout.ArrowSide.LEFT) {
            bubblePath.lineTo(right, arrowPoint.y + top - arrowHalfWidth);
            bubblePath.lineTo(bounds.right, arrowPoint.y + top);
            bubblePath.lineTo(right, arrowPoint.y + top + arrowHalfWidth);
        }

        bubblePath.lineTo(right, bottom - cornerRadius);
        bubblePath.quadTo(right, bottom, right - cornerRadius, bottom);
        if (arrowVisible && arrowSide == Callout.ArrowSide.TOP) {
            bubblePath.lineTo(arrowPoint.x + left + arrowHalfWidth, bottom);
            bubblePath.lineTo(arrowPoint.x + left, bounds.bottom);
            bubblePath.lineTo(arrowPoint.x + left - arrowHalfWidth, bottom);
        }

        bubblePath.lineTo(left + cornerRadius, bottom);
        bubblePath.quadTo(left, bottom, left, bottom - cornerRadius);
        if (arrowVisible && arrowSide == Callout.ArrowSide.RIGHT) {
            bubblePath.lineTo(left, arrowPoint.y + top + arrowHalfWidth);
            bubblePath.lineTo(bounds.left, arrowPoint.y + top);
            bubblePath.lineTo(left, arrowPoint.y + top - arrowHalfWidth);
        }

        bubblePath.lineTo(left, top + cornerRadius);
        bubblePath.quadTo(left, top, left + cornerRadius, top);


    }

    /**
     * Copies the anchor into arrowPoint and reports whether it lies within the body's span along
     * the notch edge; if it does, slides the point so the notch stays clear of the rounded
     * corners. With left 12, rightMinusRadius 180, half width 8 and x 170, the sum 190 exceeds
     * 180, so x becomes 160 and the notch spans 164 to 180.
     */
    private static boolean placeArrow(int left, int top, int right, int bottom, float bottomMinusRadius, float rightMinusRadius, float topPlusRadius, float leftPlusRadius, Point arrowPoint, Point anchorPoint, Callout.ArrowSide arrowSide, int arrowHalfWidth) {
        arrowPoint.set(anchorPoint.x, anchorPoint.y);

        boolean arrowVisible;
        if (arrowSide != Callout.ArrowSide.RIGHT && arrowSide != Callout.ArrowSide.LEFT) {
            if (arrowPoint.x >= left && arrowPoint.x <= right && arrowPoint.x >= left && arrowPoint.x <= right) {
                arrowVisible = true;
                if (arrowPoint.x + left + arrowHalfWidth > rightMinusRadius) {
                    arrowPoint.x = (int) (rightMinusRadius - (float) arrowHalfWidth - (float) left);
                } else if (arrowPoint.x + left - arrowHalfWidth < leftPlusRadius) {
                    arrowPoint.x = (int) (leftPlusRadius + (float) arrowHalfWidth - (float) left);
                }
            } else {
                arrowVisible = false;
            }
        } else if (arrowPoint.y >= top && arrowPoint.y <= bottom) {
            arrowVisible = true;
            if (arrowPoint.y + top + arrowHalfWidth > bottomMinusRadius) {
                arrowPoint.y = (int) (bottomMinusRadius - (float) arrowHalfWidth - (float) top);
            } else if (arrowPoint.y + top - arrowHalfWidth < topPlusRadius) {
                arrowPoint.y = (int) (topPlusRadius + (float) arrowHalfWidth - (float) top);
            }
        } else {
            arrowVisible = false;
        }

        return arrowVisible;
    }

    public float getCornerRadius() {
        return this.cornerRadius;
    }

    /**
     * Changes are detected against the stored side, padding and anchor, so repeated identical
     * calls do no work; an arrow width of 7 gives a half width of 5.
     */
    public void setArrow(Callout.ArrowSide arrowSide, int arrowWidth, Point anchor) {
        if (arrowSide != this.arrowSide || arrowWidth != this.padding || !PointUtils.equalPoints(this.anchorPoint, anchor)) {
            this.arrowSide = arrowSide;
            this.padding = arrowWidth;
            this.arrowHalfWidth = (int) ((float) arrowWidth / this.arrowFactor);
            // The anchor is copied, so later changes to the caller's Point do not move the arrow.
            this.anchorPoint = anchor != null ? new Point(anchor) : null;
            // With empty bounds the path is built later by onBoundsChange.
            if (!getBounds().isEmpty()) {
                updatePath(getBounds());
                invalidateSelf();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (shadowPaint != null)
            canvas.drawPath(bubblePath, shadowPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (shadowPaint != null)
            shadowPaint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        // Reports 1 when there is no paint.
        return shadowPaint != null ? shadowPaint.getAlpha() : 1;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The outline is the inset rounded body without the notch. It is made transparent whenever
     * alpha is below 255, which includes the no-shadow case where getAlpha reports 1.
     */
    @Override
    @TargetApi(21)
    public void getOutline(Outline outline) {
        this.copyBounds(outlineRect);
        this.outlineRect.inset(padding, padding);
        outline.setRoundRect(outlineRect, this.getCornerRadius());
        if (this.getAlpha() < 255) {
            outline.setAlpha(0.0F);
        }

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Keeps the path in step with resizes.
        updatePath(bounds);
    }
}
