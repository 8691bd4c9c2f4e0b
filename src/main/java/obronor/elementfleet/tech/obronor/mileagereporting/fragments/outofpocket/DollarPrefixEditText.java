/*
 * Shows the String held in the view's tag in front of the typed text, for example a currency sign.
 * On the first measure pass the prefix's width is added to the left padding so the text starts
 * after it, and each draw paints the tag at the original left padding on the first line's
 * baseline.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.outofpocket;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * <p>
 * A custom EditText that draws the view's tag as a prefix before the text.
 * <p>
 */
public class DollarPrefixEditText extends AppCompatEditText {

    /**
     * -1 means not measured yet. After the first measure it holds the original compound left
     * padding, which is both the x where the prefix is drawn and the base for the widened padding.
     */
    float prefixWidth = -1;

    public DollarPrefixEditText(Context context) {
        super(context);
    }

    public DollarPrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DollarPrefixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        applyPrefixPadding();
    }

    private void applyPrefixPadding() {
        // The guard widens the padding only once. Without it, every measure pass would add the
        // prefix width again to padding that is already widened. The tag must be a non-null String
        // by the first measure.
        if (prefixWidth == -1) {
            String prefixString = (String) this.getTag();
            float[] widths = new float[prefixString.length()];
            // The per-character advances are summed to get the prefix width. For example, a 14.5
            // px "$" with 16 px original padding gives a left padding of (int) 30.5 = 30.
            this.getPaint().getTextWidths(prefixString, widths);
            float textWidth = 0;
            for (float w : widths) {
                textWidth += w;
            }
            prefixWidth = this.getCompoundPaddingLeft();
            this.setPadding((int) (textWidth + prefixWidth), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText((String) this.getTag(), prefixWidth, this.getLineBounds(0, null), this.getPaint());
    }
}
