/*
 * Wraps promotion content in a RelativeLayout that reports activation to a CtaEvent.CtaListener.
 * The listener receives this layout, so it can read the cta string and the ids set beforehand. A
 * click listener installed at construction forwards taps. With app accessibility enabled,
 * accessibility click events on API levels above N are forwarded too. setIsEnabled dims the whole
 * layout when it is disabled.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

public class ClickablePromotionLayout extends RelativeLayout implements CtaEvent, Enableable {

    private String cta;
    private long ctaId;
    private long promotionId;
    private boolean appAccessibilityEnabled;
    private CtaEvent.CtaListener ctaListener;

    public ClickablePromotionLayout(Context context) {
        super(context);
        initClickListener();
    }

    /**
     * The listener field is read when the click happens, so setCtaListener may be called after
     * construction; with no listener set, a tap does nothing.
     */
    private void initClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(ClickablePromotionLayout.this);
                }
            }
        });
    }

    /**
     * Returns true only when an accessibility click was forwarded to the listener. The super
     * call's result is discarded, so every other event returns false.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.dispatchPopulateAccessibilityEvent(event);
        if (appAccessibilityEnabled && ctaListener != null) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                ctaListener.onCtaClicked(ClickablePromotionLayout.this);
                return true;
            }
        }
        return false;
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

    public void setAppAccessibilityEnabled(boolean appAccessibilityEnabled) {
        this.appAccessibilityEnabled = appAccessibilityEnabled;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    /**
     * A disabled layout stays on screen at 40 percent opacity rather than being hidden.
     */
    @Override
    public void setIsEnabled(boolean isEnable) {
        setEnabled(isEnable);
        setAlpha(isEnable ? 1f : 0.4f);
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

}
