/*
 * Draws a tap highlight: two concentric circles in one color, centered on a given point, that grow
 * and fade out once startAnimation runs. Each of the two ValueAnimators writes its current radius
 * and alpha into a field and a Paint on every frame and then invalidates, and onDraw paints
 * whichever circles have a radius set. A radius of -1 marks a circle that has not started, so
 * nothing is drawn before the first animation frame.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Highlight extends View {

    private Paint fillPaint;
    private Paint strokePaint;

    private int fillRadius = -1;
    private int strokeRadius = -1;
    private int centerX;
    private int centerY;
    /**
     * Radius bounds are converted from dp once when the class loads, so every instance grows from
     * 3 dp to 40 dp, expressed in pixels.
     */
    private static int minRadius = ViewUtils2.dpToPx(3);
    private static int maxRadius = ViewUtils2.dpToPx(40);
    public Highlight(Context context, int x, int y) {
        super(context);
        // The view fills its parent so the circle can be drawn anywhere in it, with centerX and
        // centerY taken as coordinates inside this view.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.centerX = x;
        this.centerY = y;
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#3393D2"));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#3393D2"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
    }

    public void startAnimation() {
        try {

            // ValueAnimator is built with no target, so these names are just keys read back by
            // getAnimatedValue in the listener.
            PropertyValuesHolder fillAlpha = PropertyValuesHolder.ofInt("opacity", 255, 0);
            PropertyValuesHolder radius = PropertyValuesHolder.ofInt("radius", minRadius, maxRadius);
            ValueAnimator fillAnim = ValueAnimator.ofPropertyValuesHolder(fillAlpha, radius);
            // Both animators run for 600 ms over the same ranges but with different curves: this
            // fill starts slowly and speeds up, while the stroke below starts fast and slows, so
            // the ring leads the filled disc outward. Both end at alpha 0, which leaves the
            // circles invisible at full radius.
            fillAnim.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
            fillAnim.setDuration(600);
            fillAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fillRadius = (int) animation.getAnimatedValue("radius");
                    fillPaint.setAlpha((int)animation.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            fillAnim.start();

            PropertyValuesHolder strokeAlpha = PropertyValuesHolder.ofInt("opacity", 255, 0);
            PropertyValuesHolder strokeRadiusValues = PropertyValuesHolder.ofInt("radius", minRadius, maxRadius);
            ValueAnimator strokeAnim = ValueAnimator.ofPropertyValuesHolder(strokeAlpha, strokeRadiusValues);
            strokeAnim.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
            strokeAnim.setDuration(600);
            strokeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    strokeRadius = (int) animation.getAnimatedValue("radius");
                    strokePaint.setAlpha((int)animation.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            strokeAnim.start();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }



    }


    /**
     * Only stores the point; the new center shows on the next redraw, which comes with the next
     * animation frame if an animation is running.
     */
    public void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(fillRadius != -1) {
            canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        }
        if(strokeRadius != -1) {
            canvas.drawCircle(centerX, centerY, strokeRadius, strokePaint);
        }
    }
}
