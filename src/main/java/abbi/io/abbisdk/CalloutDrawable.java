/*
 * Draws a callout background as one filled Path: a rounded rectangle inset from the bounds, with
 * an optional triangular spike that reaches back out to the bounds edge toward an anchor point.
 * The constructor fixes the fill paint once, as a gradient shader, a solid colour, or none, in
 * which case draw paints nothing. The path is rebuilt by updatePath, which runs from
 * onBoundsChange and from setArrow once bounds are non-empty, so setArrow may be called before or
 * after the drawable is laid out. getOutline reports only the inset rounded rectangle, without the
 * spike.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Custom drawable for Callout: a rounded rectangle, optionally with an arrow
 * on one side pointing towards an anchor, filled with a solid colour or a gradient.
 */
class CalloutDrawable extends Drawable {
    private final float cornerRadius;
    /**
     * Divisor that turns inset into half the arrow base width; with 1.4, an inset of 28 gives a
     * half width of (int)(28 / 1.4) = 20.
     */
    private final float arrowRatio;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Path path;
    private final RectF boundsF;

    /**
     * Out parameter filled by clampArrowAnchor and reused on every rebuild; the path adds it to lt
     * or top, so it holds an offset inside the inset rectangle rather than an absolute position.
     */
    private final Point arrowPoint = new Point();
    /**
     * Scratch rectangle reused by getOutline.
     */
    private final Rect outlineRect = new Rect();

    /**
     * Private copy of the anchor from setArrow; when it or arrowSide is null, updatePath draws no
     * arrow.
     */
    private Point anchor;
    private Callout.ArrowSide arrowSide;
    /**
     * Gap between the bounds and the rounded rectangle on every side; the arrow spike is drawn
     * inside this gap.
     */
    private int inset = 0;
    private int arrowHalfWidth = 0;

    /**
     * A gradient takes priority over fillColor; a transparent fillColor with no gradient leaves
     * fillPaint null, so draw paints nothing and getAlpha reports 1.
     */
    public CalloutDrawable(Context context, Callout.CalloutConfig config) {
        this.cornerRadius = config.cornerRadius;
        int actualFillColor = config.fillColor;
        this.arrowRatio = 1.4f;

        this.boundsF = new RectF();

        if (config.gradient != null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            // If the shader cannot be built, fillPaint still exists but carries no shader.
            Shader gradient = createGradientShader(config,config.gradient);
            if(gradient != null) {
                fillPaint.setShader(gradient);
            }
        } else if (actualFillColor != Color.TRANSPARENT) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(actualFillColor);
            fillPaint.setStyle(Paint.Style.FILL);
        } else {
            fillPaint = null;
        }

        // No border stroke is drawn
        strokePaint = null;

        this.path = new Path();
    }

    /**
     * Builds the shader in the coordinate space of config.width by config.height, not the
     * drawable's bounds, so the gradient does not follow later bounds changes. Returns null for a
     * missing type or colour list, a type other than "linear" or "radial", a radial style without
     * a position, or when construction throws, which is only logged.
     */
    private Shader createGradientShader(Callout.CalloutConfig config, ViewStyle.GradientStyle gradientStyle) {
        Shader gradient = null;
            try {
                if (gradientStyle.getType() != null && gradientStyle.getColors() != null) {
                    final int[] colors = gradientStyle.getColors();
                    if (gradientStyle.getType().equals("linear")) {
                        final int[] coords = ViewUtils2.computePoints(gradientStyle.getAngle(), config.width, config.height);
                        // Null positions space the colours evenly along the line from (coords[0],
                        // coords[1]) to (coords[2], coords[3]); CLAMP repeats the end colours
                        // beyond those points.
                        gradient = new LinearGradient(coords[0], coords[1], coords[2], coords[3], colors, null, Shader.TileMode.CLAMP);

                    } else if (gradientStyle.getType().equals("radial") && gradientStyle.getPosition() != null) {
                        final int[] coords = ViewUtils2.getAnchorPoint(gradientStyle.getPosition(), config.width, config.height);
                        // The radius is the shorter side: for a 300 by 200 callout it is 200 when
                        // the position is "center" and (int)(200 * 1.5) = 300 for any other
                        // position.
                        int halfSideLength = Math.min(config.width, config.height);
                        if((gradientStyle.getPosition() != null) && gradientStyle.getPosition().equals("center")) {
                            gradient = new RadialGradient(coords[0], coords[1], halfSideLength, colors, null, Shader.TileMode.CLAMP);
                        } else {
                            gradient = new RadialGradient(coords[0], coords[1], (int)(halfSideLength*1.5), colors, null, Shader.TileMode.CLAMP);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("failed to create gradient color " + e.getMessage());
            }
            return gradient;
    }

    /**
     * Clamps point in place to the rectangle lt..rb by top..bottom, handling y and x
     * independently.
     */
    private static void clampPoint(int lt, int top, int rb, int bottom, Point point) {
        if (point.y<top) {
            point.y=top;
        } else if (point.y>bottom) {
            point.y=bottom;
        }
        if (point.x<lt) {
            point.x=lt;
        }
        if (point.x>rb) {
            point.x=rb;
        }
    }

    /**
     * Traces the outline clockwise from the end of the top-left corner and inserts a three-point
     * spike into the edge that matches arrowSide: BOTTOM cuts into the top edge with its tip at
     * bounds.top, LEFT into the right edge, TOP into the bottom edge and RIGHT into the left edge.
     * The base sits on the inset edge and the tip on the outer bounds, so the spike is inset
     * pixels tall. If clampArrowAnchor rejects the anchor, the shape is a plain rounded rectangle
     * built from straight lines and quadratic corners.
     */
    private void buildArrowPath(Rect bounds, int lt, int top, int rb, int bottom, float lowerY, float lowerX, float upperY, float upperX) {
        boolean validArrowPosition = false;
        if (anchor!=null) {
            validArrowPosition = clampArrowAnchor(lt, top, rb, bottom, lowerY, lowerX, upperY, upperX, arrowPoint, anchor, arrowSide, arrowHalfWidth);
        }
        // This further limits arrowPoint against the inset rectangle's edges, whether or not the
        // spike is used.
        clampPoint(lt, top, rb, bottom, arrowPoint);

        // clockwise, starting with end of top arc:
        path.reset();
        path.moveTo(lt + cornerRadius, top);
        if (validArrowPosition && arrowSide==Callout.ArrowSide.BOTTOM) {
            path.lineTo(lt + arrowPoint.x - arrowHalfWidth, top);
            path.lineTo(lt + arrowPoint.x, bounds.top);
            path.lineTo(lt + arrowPoint.x + arrowHalfWidth, top);
        }
        path.lineTo(rb - cornerRadius, top);
        // corner to right of top
        path.quadTo(rb, top, rb, top + cornerRadius);
        if (validArrowPosition && arrowSide==Callout.ArrowSide.LEFT) {
            path.lineTo(rb, top + arrowPoint.y - arrowHalfWidth);
            path.lineTo(bounds.right, top + arrowPoint.y);
            path.lineTo(rb, top + arrowPoint.y + arrowHalfWidth);
        }
        path.lineTo(rb, bottom - cornerRadius);
        // corner to bottom of right
        path.quadTo(rb, bottom, rb - cornerRadius, bottom);
        if (validArrowPosition && arrowSide==Callout.ArrowSide.TOP) {
            path.lineTo(lt + arrowPoint.x + arrowHalfWidth, bottom);
            path.lineTo(lt + arrowPoint.x, bounds.bottom);
            path.lineTo(lt + arrowPoint.x - arrowHalfWidth, bottom);
        }
        path.lineTo(lt + cornerRadius, bottom);
        // corner to left of bottom
        path.quadTo(lt, bottom, lt, bottom - cornerRadius);
        if (validArrowPosition && arrowSide==Callout.ArrowSide.RIGHT) {
            path.lineTo(lt, top + arrowPoint.y + arrowHalfWidth);
            path.lineTo(bounds.left, top + arrowPoint.y);
            path.lineTo(lt, top + arrowPoint.y - arrowHalfWidth);
        }
        path.lineTo(lt, top + cornerRadius);
        // corner to top of left
        path.quadTo(lt, top, lt + cornerRadius, top);
    }

    /**
     * Adjusts the arrow position into valid bounds if necessary.
     *
     * @param possibleArrowPoint an out parameter for the updated arrow position relative to the callout
     * @param arrowAnchor the position to which the arrow should point
     * @param side Which side the arrow is anchored to.
     * @param arrowWidth half the width of the arrow base
     * @return false if the anchor lies outside the range of the arrow's side and the arrow should not be used.
     */
    private static boolean clampArrowAnchor(
            int lt, int top, int rb, int bottom, float lowerY,
            float lowerX, float upperY, float upperX,
            Point possibleArrowPoint, Point arrowAnchor,
            Callout.ArrowSide side, int arrowWidth) {
        boolean validArrowPosition = true;
            possibleArrowPoint.set(arrowAnchor.x, arrowAnchor.y);
            if (side==Callout.ArrowSide.RIGHT || side== Callout.ArrowSide.LEFT) {
                // An anchor whose y lies outside top..bottom cannot be reached from a left or
                // right edge, so the arrow is dropped; for example y = 5 with top = 14.
                if (possibleArrowPoint.y<top || possibleArrowPoint.y>bottom) {
                    validArrowPosition = false;
                } else {
                    // Keeps the spike base on the straight part of the edge, between upperY and
                    // lowerY. Example: top 14, bottom 186, cornerRadius 10 (upperY 24, lowerY 176)
                    // and arrowWidth 10. Anchor y 160 gives 160 + 14 + 10 = 184 > 176, so y
                    // becomes 176 - 10 - 14 = 152 and the base spans 156 to 176. Anchor y 15
                    // passes this test, but 15 + 14 - 10 = 19 < 24 moves it to 24 + 10 - 14 = 20,
                    // giving a base from 24 to 44.
                    if (possibleArrowPoint.y + top + arrowWidth> lowerY) {
                        possibleArrowPoint.y = (int) (lowerY - arrowWidth - top);
                    } else if (possibleArrowPoint.y + top - arrowWidth < upperY) {
                        possibleArrowPoint.y = (int) (upperY + arrowWidth - top);
                    }
                }
            } else {
                // Top and bottom arrows apply the same rule on x, with the base kept between lt +
                // cornerRadius and rb - cornerRadius.
                if (possibleArrowPoint.x<lt || possibleArrowPoint.x>rb) {
                    validArrowPosition = false;
                } else {
                    if (possibleArrowPoint.x + lt + arrowWidth> lowerX) {
                        possibleArrowPoint.x = (int) (lowerX - arrowWidth - lt);
                    } else if (possibleArrowPoint.x + lt - arrowWidth < upperX) {
                        possibleArrowPoint.x = (int) (upperX + arrowWidth - lt);
                    }
                }
            }
        return validArrowPosition;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Rebuilds only when the side, the inset or the anchor changed; PointUtils.equalPoints decides
     * whether the anchor changed. The anchor is copied, so later changes to the caller's Point
     * have no effect until the next call. With empty bounds the new values only wait for
     * onBoundsChange.
     */
    public void setArrow(Callout.ArrowSide side, int inset, Point anchor) {
        boolean changed = side!=arrowSide || inset!=this.inset;
        if (!changed) {
            changed = !PointUtils.equalPoints(this.anchor, anchor);
        }
        if (changed) {
            this.arrowSide = side;
            this.inset = inset;
            this.arrowHalfWidth = (int) (this.inset / arrowRatio);
            this.anchor = anchor!=null ? new Point(anchor) : null;
            if (!getBounds().isEmpty()) {
                updatePath(getBounds());
                invalidateSelf();
            }

        }
    }

    /**
     * Shrinks the bounds by inset on every side. The lower and upper X and Y values mark where
     * each edge's straight part meets a corner curve. A plain rounded rectangle replaces the path
     * whenever anchor or arrowSide is missing.
     */
    void updatePath(Rect bounds) {
        int lt = bounds.left + inset;
        int top = bounds.top + inset;
        int rb = bounds.right - inset;
        int botttom = bounds.bottom - inset;
        float lowerY = botttom - cornerRadius;
        float lowerX = rb - cornerRadius;
        float upperY = top + cornerRadius;
        float upperX = lt + cornerRadius;

        if (anchor!=null && arrowSide!=null) {
            buildArrowPath(bounds, lt, top, rb, botttom, lowerY, lowerX, upperY, upperX);
        } else {
            boundsF.set(lt, top, rb, botttom);
            path.reset();
            path.addRoundRect(boundsF, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // strokePaint is set to null in the constructor, so in practice only the fill is drawn.
        if (fillPaint!=null) {
            canvas.drawPath(path, fillPaint);
        }
        if (strokePaint!=null) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public int getAlpha() {
        return fillPaint!=null ? fillPaint.getAlpha() : 1;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getOutline(Outline outline) {
        // The outline is the inset rounded rectangle, so the spike is not part of it. Whenever the
        // fill is not fully opaque, including when there is no fill and getAlpha returns 1, the
        // outline alpha is set to 0.
        copyBounds(outlineRect);
        outlineRect.inset(inset, inset);
        outline.setRoundRect(outlineRect, getCornerRadius());
        if (getAlpha()< 0xFF) {
            outline.setAlpha(0f);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Each bounds change rebuilds the path, including the arrow clamping, against the new
        // rectangle.
        updatePath(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is stored on the paint itself, so it also changes what getAlpha returns and
        // therefore the outline alpha.
        if (fillPaint!=null) {
            fillPaint.setAlpha(alpha);
        }
        if (strokePaint!=null) {
            strokePaint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

}
