/*
 * Draws a stroked, anti-aliased rectangle outline over its parent, which it fills by default.
 * Callers place the outline with setRect and colour it with setBorderColor. Each setter
 * invalidates the view, so the next draw uses the new value.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class BorderOverlayView extends View {
    /**
     * Stays null until setRect is called. While it is null, draw paints only the view's own
     * content and no outline.
     */
    RectF rect;
    Paint paint = new Paint();

    public BorderOverlayView(Context context, int borderWidth) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in pixels and the stroke is centred on the rectangle's edges, so half of it
        // falls outside the rectangle.
        paint.setStrokeWidth(borderWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
    }

    public int getColor() {
        return paint.getColor();
    }

    public RectF getRect() {
        return rect;
    }

    public void setBorderColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setRect(RectF rect) {
        this.rect = rect;
        invalidate();
    }
}
