/*
 * Fills its bounds with a rounded rectangle of translucent black, with the corner radius converted
 * from density-independent units to pixels once, at construction.
 */
package abbi.io.abbisdk.ui.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The dimmed rounded panel drawn behind a tooltip image: a translucent dark fill with corners of
 * 8dp.
 */
public class TooltipOverlayDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final RectF rect = new RectF();

    public TooltipOverlayDrawable(Context context) {
        // A display density of 2 gives a 16 px radius.
        radius = 8 * context.getResources().getDisplayMetrics().density;
        // Alpha 160 of 255; a later setAlpha replaces it.
        paint.setColor(Color.argb(160, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        // The rectangle is reused, so drawing allocates nothing.
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
