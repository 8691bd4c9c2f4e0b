/*
 * Builds an interactive overlay for a Promotion. Its background and tap action come from the main
 * canvas style and back-cover CTA. When applyMask is true it adds a content view, close button,
 * shadow and entry animation. For skippable steps it registers a screen listener on the web bridge
 * so a screen change moves on to the next step. onHide unregisters that listener. onShow calls
 * finishStep immediately, so a skippable step reports its step action as soon as it is shown.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class InteractivePromotionView extends BasePromotionView {
    protected Promotion promotion;
    protected ViewStyle config;
    protected CtaEvent.CtaListener actionListener;
    /**
     * Non-null only for skippable steps, and removed from the bridge in onHide.
     */
    private WMJsBridgeInterface.ScreenListener bridgeCallback;


    public InteractivePromotionView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promo, final CtaEvent.CtaListener listener) {
        // Defaults applyMask to true so the content view and its animation are built.
        this(context, layoutParams, promo, listener, true);
    }

    public InteractivePromotionView(Context context, RelativeLayout.LayoutParams layoutParams, final WMPromotionObject promo, final CtaEvent.CtaListener listener, boolean applyMask) {
        super(context, layoutParams);
        this.promotion = (Promotion) promo;
        this.actionListener = listener;

        config = null;
        JSONObject mainCanvasJson = promotion.getMainCanvasJson();
        if (mainCanvasJson != null) {
            config = ViewStyleParser.parseViewStyle(mainCanvasJson);
        }

        if (config == null || !config.isEnabled()) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {


            int overlayBackground = UiConstants.overlayBackground;
            if (config.getLabel() != null) {
                try {
                    // The label gives the colour and the subtitle gives the alpha factor; a
                    // failure is logged and keeps the default.
                    overlayBackground = ViewUtils2.scaleColorAlpha(Color.parseColor(config.getLabel()), Float.parseFloat(config.getSubtitle()));
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
            setBackgroundColor(overlayBackground);

            final String url = TextUtils.isEmpty(promotion.getBackcoverCta()) ? "abbi://none" : promotion.getBackcoverCta();

            // Consumes every touch on the overlay so nothing underneath receives it; only
            // ACTION_DOWN fires the action, once per gesture.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (!url.equals("abbi://none") && actionListener != null) {
                            // -1 is passed as the action id for a back-cover tap.
                            actionListener.onAction(-1, url, promo.getPromotionId());
                        }
                    }
                    return true;
                }
            });
        }

        if (applyMask) {
            if (config != null) {
                // When applyMask is true, contentView stays null if the style is null. addView is
                // then skipped for it below.
                contentView = new AccessibilityFocusView(context, promotion, config, promotion.hasTooltip(), layoutParams, listener);
                if (config.isVisible()) {
                    // The close button is placed inside the content view.
                    StyledImageView close = PromotionViewFactory.createCloseButton(context, promo.getPromotionId(), listener);
                    contentView.addView(close);
                }
            }

            try {
                if (config != null && config.getShadow() != null) {
                    shadowView = new FrameLayout(context);
                    PromotionViewFactory.applyShadow(shadowView, this.layoutParams, config);
                    // The shadow is added before the content so it draws underneath.
                    addView(shadowView);
                }
            } catch (Exception ex) {
                Logger.error("failed to add shadow " + ex.getMessage());
            }

            if (contentView != null) {
                addView(contentView);
            }

            // Called even when contentView is null, in which case only the root is animated.
            applyAnimation(promotion.getAnimation());
        }

        if (promotion.isStepType2() && promotion.getElement() != null && promotion.getElement().isSkippable()) {
            bridgeCallback = new WMJsBridgeInterface.ScreenListener() {
                @Override
                public void onElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.ElementVisibility> changeMap) {

                }

                @Override
                public void onScreenChange2(String currentScreen) {
                    // Any screen change reported by the bridge finishes the step.
                    finishStep();
                }

                @Override
                public void onScreenElementClicked2(String elementLabel) {

                }

                @Override
                public void onBridgeUnloaded2() {

                }
            };
            WebViewBridge.getInstance().addScreenListener(bridgeCallback);
        }
    }

    // Moves on to the next step when the element is skippable, otherwise notifies the dismiss listener
    private void finishStep() {
        if (promotion != null && promotion.isStepType2()) {
            if (promotion.getElement() != null && promotion.getElement().isSkippable()) {
                StepElement element = promotion.getElement();
                if (this.actionListener != null) {
                    // Marks the events as reported before onAction, which is told to go to the
                    // next step.
                    promotion.getPromotionEventsData().setReported(true);
                    this.actionListener.onAction(element.getCtaId(), "abbi://wt/step", promotion.getPromotionId());
                }
            } else if (this.listener != null) {
                // Reached only for non-skippable steps; non-step promotions do nothing.
                listener.onDismissed();
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        finishStep();
    }

    @Override
    public void onHide() {
        super.onHide();
        if (bridgeCallback != null) {
            WebViewBridge.getInstance().removeScreenListener(bridgeCallback);
        }
    }
}
