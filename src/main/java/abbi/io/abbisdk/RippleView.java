/*
 * Draws a filled, anti-aliased circle in UiConstants.colorPrimary around a center that can be
 * moved. startAnimation grows it from nothing to a 40dp radius while its alpha falls from 200 to
 * 0, and each frame invalidates the view so onDraw repaints it.
 */
package abbi.io.abbisdk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A circle that grows and fades from a point, drawn where an automated step taps.
 */
public class RippleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int centerX;
    private int centerY;
    /**
     * Starts at 0, so onDraw paints nothing visible until an animation frame sets it.
     */
    private float radius;

    public RippleView(Context context, int x, int y) {
        super(context);
        this.centerX = x;
        this.centerY = y;
        paint.setColor(Color.parseColor(UiConstants.colorPrimary));
    }

    public void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
        invalidate();
    }

    /**
     * Grows the circle to 40dp while fading it out, over 600 ms.
     */
    public void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // At fraction 0.5 the radius is half of 40dp and alpha is 200 × 0.5 = 100, so the
                // circle fades as it grows and ends fully transparent.
                radius = ViewUtils2.dpToPx(40) * fraction;
                paint.setAlpha((int) (200 * (1 - fraction)));
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
