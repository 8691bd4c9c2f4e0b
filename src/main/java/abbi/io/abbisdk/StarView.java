/*
 * Draws a five-pointed star in one colour, as an outline or filled. The path and paint are built
 * on the first onDraw from the view's size at that moment, so later size changes do not rescale
 * the star. setIsFilled switches the paint style and redraws.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class StarView extends View {
    private int color;
    private Path path;
    private Paint paint;
    private boolean filled = false;

    public StarView(Context context, int color) {
        super(context);
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built lazily because getWidth and getHeight are zero before layout, and the star is
        // scaled to these bounds.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(ViewUtils2.dpToPx(2));
            // Uses the filled state as it stands at the first draw, which covers a setIsFilled
            // call made before the paint existed.
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

            path = new Path();
            path.reset();
            float width = getWidth();
            float height = getHeight();

            // five-pointed star outline scaled to the view bounds
            path.moveTo(width / 2, 0);
            path.lineTo(width * .652f, height * .314f);
            path.lineTo(width, height * .3625f);
            path.lineTo(width * .750f, height * .639f);
            path.lineTo(width * .810f, height);
            path.lineTo(width / 2, height * .829f);
            path.lineTo(width * .2f, height);
            path.lineTo(width * .268f, height * .639f);
            path.lineTo(0, height * .3625f);
            path.lineTo(width * .347f, height * .314f);
            path.lineTo(width / 2, 0);
            path.close();
        }

        if (paint != null && path != null) {
            canvas.drawPath(path, paint);
        }

        super.onDraw(canvas);
    }

    public void setIsFilled(boolean isFilled) {
        filled = isFilled;
        // Before the first draw the paint is null; the stored flag is applied when onDraw creates
        // it.
        if (paint != null) {
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        }

        invalidate();
    }
}
