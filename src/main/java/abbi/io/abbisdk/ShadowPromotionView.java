/*
 * Builds an overlay for a PromotionConfig whose background and content are styled from its style
 * JSON and positioned from its x, y and orientation. The content is an AccessibilityFocusView with
 * an optional shadow beneath it and the entry animation. If both coordinates are set, they are
 * converted from percentages to pixels and the content's margins and alignment rules are rebuilt.
 * Any positioning failure is logged and the content keeps its default layout.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ShadowPromotionView extends BasePromotionView {

    public ShadowPromotionView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promo, final CtaEvent.CtaListener listener) {
        super(context, layoutParams);

        // Throws ClassCastException for any promotion that is not a PromotionConfig.
        final PromotionConfig promotion = (PromotionConfig) promo;

        ViewStyle config = null;
        JSONObject json = promotion.getStyleJson();
        if (json != null) {
            config = ViewStyleParser.parseViewStyle(json);
        }

        if (config == null || !config.isEnabled()) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {

            int overlayBackground = UiConstants.overlayBackground;
            if (config.getLabel() != null) {
                try {
                    // The label gives the colour and the subtitle gives the alpha. A colour that
                    // won't parse or a non-numeric alpha keeps the default overlay colour.
                    overlayBackground = ViewUtils2.scaleColorAlpha(Color.parseColor(config.getLabel()), Float.parseFloat(config.getSubtitle()));
                } catch (Exception ignored) {

                }
            }
            setBackgroundColor(overlayBackground);
        }

        if (config != null) {
            // Uses this overlay's own layout params, already centred by the base constructor.
            contentView = new AccessibilityFocusView(context, promotion, config, false, getLayoutParams(), listener);
            try {
                if (config.getShadow() != null) {
                    shadowView = new FrameLayout(context);
                    PromotionViewFactory.applyShadow(shadowView, this.layoutParams, config);
                    // Added before the content so it draws underneath.
                    addView(shadowView);
                }
            } catch (Exception ex) {
                Logger.error("failed to add shadow " + ex.getMessage());
            }
            addView(contentView);
            applyAnimation(promotion.getAnimation());


            try {
                if (promotion.getX() != null && promotion.getY() != null) {
                    try {
                        int screenX = ViewUtils.percentToPixels(promotion.getX(), "x");
                        int screenY = ViewUtils.percentToPixels(promotion.getY(), "y");
                        // The width comes from the style's translationX value and falls back to
                        // the overlay's layout width.
                        int width = ViewUtils.parseDimension("width", config.getTranslationX(), getLayoutParams().width);
                        // Copies the content's params so the overlay's own params are left
                        // unchanged.
                        RelativeLayout.LayoutParams promoViewParams = new RelativeLayout.LayoutParams(contentView.getLayoutParams());

                        if (promotion.getOrientation() != null && promotion.getOrientation().equals("horizontal")) {
                            promoViewParams.topMargin = screenY;
                            // A horizontal promotion keeps only its vertical position; any
                            // positive x puts it on the right edge, otherwise it goes on the left.
                            if (screenX > 0) {
                                promoViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else {
                                promoViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            }
                        } else if (promotion.getOrientation() != null && promotion.getOrientation().equals("vertical")) {
                            promoViewParams.leftMargin = screenX;
                            // The right margin keeps the width fixed, e.g. screen 1080, x 100 and
                            // width 600 give 380.
                            promoViewParams.rightMargin = ViewUtils2.getScreenSize().x - screenX - width;

                            if (screenY > 0) {
                                // Any positive y moves a vertical promotion to the bottom edge.
                                promoViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                        } else {
                            // Without an orientation the content is placed at x, y with a fixed
                            // width.
                            promoViewParams.leftMargin = screenX;
                            promoViewParams.topMargin = screenY;
                            promoViewParams.rightMargin = ViewUtils2.getScreenSize().x - screenX - width;
                        }

                        contentView.setLayoutParams(promoViewParams);
                    } catch (Exception ignored) {
                        Logger.error("failed to set view params " + ignored.getMessage());
                    }
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }
}
