/*
 * Image view that shows a TooltipOverlayDrawable and exposes a margin of 8 converted by
 * ViewUtils2.toPx, computed once at construction.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.util.AttributeSet;

public class TooltipImageView extends android.support.v7.widget.AppCompatImageView {

    private int layoutMargin;

    public TooltipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);

    }

    private void init(Context context) {
        setImageDrawable(new TooltipOverlayDrawable(context));

        layoutMargin = ViewUtils2.toPx(8);
    }

    public int getLayoutMargins() {
        return layoutMargin;
    }
}
