/*
 * Builds a rounded, clipped RelativeLayout that hosts the widget views of one promotion. The
 * constructor applies the style's background and corner radius and sets clickability. It also sets
 * up launcher dragging, then walks each visible component, looks up its canvas by id and adds one
 * child view per widget through PromotionViewFactory. Every child gets the same layout params,
 * preview flag and weakly held CTA listener, and launcher children share one
 * CloseDragTouchListener when drag settings exist. dispatchDraw clips all children to a rounded
 * rectangle whose radius comes from the style's margin.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Layout that hosts the components of a promotion
 */
@SuppressLint("ViewConstructor")
public class AccessibilityFocusView extends RelativeLayout {

    private WMPromotionObject promotion;
    private boolean isPreview;

    /**
     * Held weakly so this view does not keep the listener alive; once it has been collected,
     * addComponent passes null to the children it builds.
     */
    private WeakReference<CtaEvent.CtaListener> listenerRef;

    /**
     * Clip radius used by dispatchDraw, copied from the style's margin in applyLayout; it stays 0,
     * giving square corners, if that step throws.
     */
    private int cornerRadius;

    private CloseDragTouchListener launcherTouchHandler;

    /**
     * Set only when the promotion's type is the launcher experience; together with canTouch it
     * decides whether children get the drag handler.
     */
    private boolean isLauncher;
    private boolean canTouch;

    /**
     * Constructor
     *
     * @param context     context
     * @param promotion   promotion object
     * @param style       view style
     * @param isPreview   is preview
     * @param params      layout params
     * @param ctaListener cta listener
     */
    public AccessibilityFocusView(Context context, Promotion promotion, ViewStyle style, boolean isPreview,
                                  ViewGroup.LayoutParams params, CtaEvent.CtaListener ctaListener) {
        super(context);

        setLayoutParams(params);
        this.promotion = promotion;
        this.isPreview = isPreview;
        listenerRef = new WeakReference<>(ctaListener);

        // Runs before children are added, so the background and radius are in place first; it
        // reads getLayoutParams, so setLayoutParams has to come before it.
        applyLayout(style);

        this.setId(R.id.walk_me_promotion_builder_layout_id);

        // The layout is clickable when the promotion is non-modal or of step type 2, so taps land
        // here instead of reaching what lies behind; a null promotion leaves it unclickable.
        final boolean slide = promotion != null && promotion.isStepType2();

        //set click for preventing click on root view
        this.setClickable(promotion != null && !promotion.isModal() || slide);

        try {
            if (this.promotion != null) {
                // The cast to PromotionConfig below throws for any other promotion type; the catch
                // then logs it and leaves canTouch false, so no child gets the drag handler.
                this.isLauncher = this.promotion.getCls() == ModeTypes.ExperienceType.LAUNCHER;
                if (isLauncher) {
                    launcherTouchHandler = new CloseDragTouchListener(context, this.promotion, this, ctaListener, style);
                    canTouch = ((PromotionConfig) this.promotion).getDragSettings() != null;
                }
            }
        } catch (Exception e) {
            Logger.error("Cant handle with launcher " + e.getMessage());
        }

        if (promotion != null && promotion.getComponents() != null) {
            for (ElementComponent component : promotion.getComponents()) {
                if (!component.isVisible()) continue;
                // Widgets come from the canvas map keyed by the component's canvas id; a missing
                // canvas or widget list skips that component without any log.
                CanvasConfig canvasConfig = promotion.getCanvas().get(component.getCanvasId());
                if (canvasConfig != null && canvasConfig.getWidgets() != null) {
                    addComponents(canvasConfig.getWidgets());
                }
            }
        }
    }

    private void addComponent(MessageElement element) {
        try {
            if (promotion == null) return;
            // The promotion id is written into each element as its timestamp before the view is
            // built.
            element.setTimestamp(promotion.getPromotionId());
            View view = PromotionViewFactory.createView(getContext(), promotion, element,
                (RelativeLayout.LayoutParams) getLayoutParams(), isPreview,
                (listenerRef != null) ? listenerRef.get() : null);
            if (view != null) {
                // All three checks must pass; the handler is attached to each child view one by
                // one as it is added.
                if (isLauncher && canTouch && launcherTouchHandler != null) {
                    view.setOnTouchListener(launcherTouchHandler);
                }
                addView(view);
            }
        } catch (Exception e) {
            // A failure for one element is logged and skipped, so the remaining widgets are still
            // added.
            Logger.logException(e);
        }
    }

    /**
     * Apply layout
     *
     * @param style view style
     */
    private void applyLayout(ViewStyle style) {
        try {
            PromotionViewFactory.applyBackground(this, (RelativeLayout.LayoutParams) getLayoutParams(), style);
            cornerRadius = style.getMargin();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void addComponents(List<MessageElement> components) {
        if (components != null) {
            for (MessageElement element : components) {
                addComponent(element);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A new rounded rectangle over the current clip bounds is built on every draw, so whatever
        // super paints is cut to those corners; with cornerRadius 0 the clip is a plain rectangle.
        Path clippingPath = new Path();
        RectF rect = new RectF(canvas.getClipBounds());
        clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clippingPath);
        super.dispatchDraw(canvas);
    }
}
