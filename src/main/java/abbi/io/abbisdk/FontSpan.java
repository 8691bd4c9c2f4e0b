/*
 * A text span that applies a font found through FontCache. The font is resolved once, at
 * construction, against the current activity. With no activity or no matching font, the overrides
 * leave paints unchanged.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontSpan extends TypefaceSpan {
    private Typeface typeface;

    public FontSpan(String typeFaceName)
    {
        super(typeFaceName);

        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if(activity !=null)
        {
            FontCache fontCache = FontCache.getInstance();
            typeface = fontCache.getTypeface(activity, typeFaceName);
        }

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeFace(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeFace(paint, typeface);
    }

    private static void applyTypeFace(Paint paint, Typeface tf)
    {
        if (paint == null || tf == null)
            return;
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Styles the paint asks for but the font lacks are simulated. An old BOLD_ITALIC (3) over
        // a NORMAL font (0) gives fake 3, so bold is faked and the text is skewed by -0.25.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & android.graphics.Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & android.graphics.Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
