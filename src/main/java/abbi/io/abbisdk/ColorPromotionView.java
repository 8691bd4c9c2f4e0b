/*
 * Builds an overlay whose background comes from the promotion's main canvas style and whose only
 * content is a WebPromotionView. With no parsable style the background is transparent and nothing
 * is added; a style that is present but disabled still adds the web view over a transparent
 * background.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ColorPromotionView extends BasePromotionView {

    /**
     * The promotion must be a Promotion. A null promotion gives a transparent view with no
     * content.
     */
    public ColorPromotionView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promo, final CtaEvent.CtaListener listener) {
        super(context, layoutParams);

        // Throws ClassCastException for any WMPromotionObject that is not a Promotion.
        final Promotion promotion = (Promotion) promo;

        ViewStyle style = null;
        JSONObject json = promotion != null ? promotion.getMainCanvasJson() : null;
        if (json != null) {
            style = ViewStyleParser.parseViewStyle(json);
        }

        if (style == null || !style.isEnabled()) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {

            // The default overlay colour is used when the label is null or fails to parse.
            int overlayBackground = UiConstants.overlayBackground;
            if (style.getLabel() != null) {
                try {
                    // The label gives the colour and the subtitle gives the alpha factor; any
                    // parse error is ignored and keeps the default.
                    overlayBackground = ViewUtils2.scaleColorAlpha(Color.parseColor(style.getLabel()), Float.parseFloat(style.getSubtitle()));
                } catch (Exception ignored) {

                }
            }
            setBackgroundColor(overlayBackground);
        }

        // The content here is a WebPromotionView only, with no shadow, animation or positioning.
        if (style != null) {
            // The fourth argument is null, unlike in the other promotion views.
            WebPromotionView view = new WebPromotionView(context, promotion, style, null, listener);
            addView(view);
        }
    }
}
