/*
 * Makes an entire SpannableString clickable and reports clicks to a CtaEvent.CtaListener, passing
 * this object so the listener can read its cta and cta id. The span is attached once, in the
 * constructor, and the listener field is read only when a click happens.
 */
package abbi.io.abbisdk;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableTextPromotion implements CtaEvent {

    private String cta;
    private long ctaId;
    private long promotionId;
    private CtaEvent.CtaListener ctaListener;

    public ClickableTextPromotion(SpannableString spannableString) {
        applyClickableSpan(spannableString);
    }

    private void applyClickableSpan(SpannableString spannableString) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(ClickableTextPromotion.this);
                }
            }

            // Keeps the span's default link drawing but turns off the underline, so the promotion
            // text is not underlined like a link.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The span covers the string's length at construction time, so text appended later lies
        // outside it.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    @Override
    public String getCta() {
        return this.cta;
    }

    @Override
    public long getCtaId() {
        return this.ctaId;
    }
}
