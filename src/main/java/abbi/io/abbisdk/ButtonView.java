/*
 * A centered, padding-free AppCompat button that forwards each click to its CTA listener, passing
 * itself so the listener can read the CTA string and ids stored on it. An optional bitmap icon is
 * drawn on the left or right, sized and padded from an IconStyle. setStyle does not redraw, so the
 * style must be set before setIcon for the icon to appear. Disabling the button also fades it to
 * 40% opacity.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * Button that reports cta clicks
 */
public class ButtonView extends android.support.v7.widget.AppCompatButton implements CtaEvent, Enableable, IconLoadCallback {

    private Bitmap icon;
    private IconStyle style;
    private CtaEvent.CtaListener ctaListener;
    private String cta;
    private long ctaId;
    private long promotionId;

    /**
     * Only this three-argument constructor runs init, which installs the click listener.
     */
    public ButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so it can be set or replaced after
                // construction; with none set, clicks do nothing.
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(ButtonView.this);
                }
            }
        });
    }

    /**
     * Update icon
     */
    private void updateIcon() {
        try {
            if (icon != null && style != null) {
                // Any direction other than exactly "left" puts the icon on the right side.
                boolean left = style.getDirection().equals("left");
                BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
                // Size and paddings are converted to pixels, and the inset applies the paddings
                // horizontally only.
                final int size = ViewUtils2.toPx(style.getSize());
                final int paddingLeft = ViewUtils2.toPx(style.getPaddingLeft());
                final int paddingRight = ViewUtils2.toPx(style.getPaddingRight());

                // Overriding the intrinsic size makes the compound-drawable layout reserve a box
                // size tall and size plus both paddings wide; for example, pixel size 20 with
                // paddings 4 and 6 gives a box 20 high and 30 wide.
                InsetDrawable insetDrawable = new InsetDrawable(drawable, paddingLeft, 0, paddingRight, 0) {
                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicWidth() {
                        return size + paddingLeft + paddingRight;
                    }
                };

                if (left) {
                    setCompoundDrawablesWithIntrinsicBounds(insetDrawable, null, null, null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, insetDrawable, null);
                }
            }
        } catch (Exception e) {
            //ignore for prevent crash
        }
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    /**
     * Gets promotion id
     *
     * @return promotion id
     */
    public long getPromotionId() {
        return promotionId;
    }

    /**
     * Sets cta event identifier
     *
     * @param cta cta event identifier
     */
    public void setCta(String cta) {
        this.cta = cta;
    }

    /**
     * Sets cta identifier
     *
     * @param ctaId cta identifier
     */
    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    /**
     * Sets cta listener
     *
     * @param ctaListener cta listener
     */
    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    /**
     * Sets the button icon
     *
     * @param icon the button icon
     */
    public void setIcon(Bitmap icon) {
        // Stores the icon and redraws it; a null icon or missing style leaves any previously drawn
        // icon in place.
        this.icon = icon;
        updateIcon();
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
        // Disabled buttons are drawn at 0.4 alpha and return to full opacity when enabled again.
        setAlpha(isEnabled ? 1f : 0.4f);
    }

    /**
     * Sets promotion id
     *
     * @param promotionId promotion id
     */
    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    /**
     * Sets icon style
     *
     * @param style icon style
     */
    public void setStyle(IconStyle style) {
        // Only stored; it takes effect on the next setIcon call.
        this.style = style;
    }
}
