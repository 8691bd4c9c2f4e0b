/*
 * An image view for promotions that masks its bitmaps using the ViewStyle's corners and border. It
 * reports taps, and accessibility clicks when app accessibility is enabled, to a
 * CtaEvent.CtaListener. The listener receives this view, so it can read the cta and ids set
 * beforehand.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public class StyledImageView extends android.support.v7.widget.AppCompatImageView implements CtaEvent {

    private String cta;
    private long ctaId;
    private long promotionId;
    private boolean appAccessibilityEnabled;
    private CtaEvent.CtaListener ctaListener;
    private ViewStyle style;

    public StyledImageView(Context context, ViewStyle style) {
        super(context);
        this.style = style;
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    /**
     * Never consumes the event. It forwards a TYPE_VIEW_CLICKED accessibility event only on API
     * levels above N, and only when app accessibility is enabled and a listener is set.
     */
    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        if (appAccessibilityEnabled && ctaListener != null) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                ctaListener.onCtaClicked(this);
            }
        }
    }

    public void setAppAccessibilityEnabled(boolean appAccessibilityEnabled) {
        this.appAccessibilityEnabled = appAccessibilityEnabled;
    }

    public void setCta(String stringCta) {
        this.cta = stringCta;
    }

    public void setCtaId(long longCta) {
        this.ctaId = longCta;
    }

    /**
     * The click listener is installed only here, so the view does not handle taps until this is
     * called; passing null still installs a handler that does nothing.
     */
    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StyledImageView.this.ctaListener != null) {
                    StyledImageView.this.ctaListener.onCtaClicked(StyledImageView.this);
                }
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        // Masking applies when the style sets a border color, a border or corner radii. A null
        // bitmap or null style passes through unchanged, and the masked bitmap replaces the
        // argument before it is displayed.
        if (bm != null && style != null) {
            if (style.getBorderColor() != null || style.getBorder() != null || style.getCornerRadii() != null) {
                bm = PromotionViewFactory.applyCornerMask(bm, style);
            }
        }

        super.setImageBitmap(bm);
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

}
