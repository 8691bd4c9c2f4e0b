/*
 * Builds an overlay for the current step of a promotion flow. It parses the step's main canvas
 * style to pick a top or bottom placement, then walks the step's components to add an
 * accessibility-focus content view and to pick a mask colour. That colour becomes its own
 * background only if a mask component was seen, and the step's or flow's animation is applied.
 * PromotionFactory checks hasMask to decide whether to show it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class MaskPromotionView extends BasePromotionView {

    private boolean showMask;

    public MaskPromotionView(Context context, WMPromotionObject promo, RelativeLayout.LayoutParams layoutParameters) {
        super(context, layoutParameters);
        Promotion component;
        // The cast assumes a PromotionFlow; if the flow has no current step or the step has no
        // main canvas, the constructor returns early, leaving showMask false and no animation
        // applied.
        PromotionFlow promotionFlow = (PromotionFlow) promo;
        component = promotionFlow.getCurrentStep();
        if (component == null) return;
        JSONObject currentCanvasJson = component.getMainCanvasJson();
        if (currentCanvasJson == null) return;
        ViewStyle promoStyle = ViewStyleParser.parseViewStyle(currentCanvasJson);
        // A content description of "top" in any case gives tag top, any other non-empty
        // description gives bottom, and an empty description keeps an existing tag or defaults to
        // bottom.
        if (TextUtils.isEmpty(promoStyle.getContentDescription())) {
            if (TextUtils.isEmpty(promoStyle.getTag())) {
                promoStyle.setTag("bottom");
            }
        } else if (promoStyle.getContentDescription().equalsIgnoreCase("top")) {
            promoStyle.setTag("top");
        } else {
            promoStyle.setTag("bottom");
        }
        int maskColor = UiConstants.overlayBackground;
        if (component.getComponents() != null) {
            for (ElementComponent elementComponent : component.getComponents()) {
                int canvasId = elementComponent.getCanvasId();
                // The component's canvas style, when present, supplies the mask colour below; a
                // missing canvas or style leaves style null.
                CanvasConfig canvasConfig = component.getCanvas().get(canvasId);
                ViewStyle style = null;
                if (canvasConfig != null && canvasConfig.getStyle() != null) {
                    style = ViewStyleParser.parseViewStyle(canvasConfig.getStyle());
                }

                switch (elementComponent.getType()) {
                    case COMPONENT_TYPE_PROMOTION:
                        // Steps with a tooltip get no content view here; PromotionFactory builds a
                        // TooltipView for them.
                        if (!component.hasTooltip()) {
                            contentView = new AccessibilityFocusView(context, component, promoStyle, false, layoutParams, null);
                            addView(contentView);
                        }
                        break;
                    case COMPONENT_TYPE_MASK:
                        showMask = true;
                        // The colour comes from the label and the alpha from the subtitle. A
                        // parse failure falls back to the theme overlay.
                        if (style != null && style.getLabel() != null) {
                            try {
                                // If several mask components exist, the last one decides the
                                // colour. A missing subtitle makes parseFloat throw, which also
                                // lands in the fallback.
                                maskColor = ViewUtils2.scaleColorAlpha(Color.parseColor(style.getLabel()), Float.parseFloat(style.getSubtitle()));
                            } catch (Exception e) {
                                maskColor = UiConstants.overlayBackground;
                            }
                        } else {
                            maskColor = UiConstants.overlayBackground;
                        }
                        break;
                }
            }
        }

        if (showMask) {
            setBackgroundColor(maskColor);
        }

        // An animation already set before this point is kept; otherwise the step's animation wins
        // over the flow's.
        if (this.animation == null) {
            this.animation = component.getAnimation();
            if (this.animation == null) {
                this.animation = promotionFlow.getAnimation();
            }
        }
        applyAnimation(this.animation);
    }

    public boolean hasMask() {
        return showMask;
    }

}
