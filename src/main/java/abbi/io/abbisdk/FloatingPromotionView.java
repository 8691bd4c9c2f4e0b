/*
 * A promotion overlay for flow steps that floats a container beside a host view. The constructor
 * builds the components, starts the entry animation and, when accessibility is on, dismisses on
 * host clicks. Once the container is attached, onGlobalLayout keeps it clear of the status bar,
 * the keyboard and the host. It may flip the container above or below the host and reapplies the
 * animation once. onPreDraw follows the host as it moves, and onFrameChanged stores the host's web
 * frame for both layout passes. handleTouch decides whether a tap dismisses, focuses an input or
 * passes through.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@SuppressLint("ViewConstructor")
public class FloatingPromotionView extends PromotionView implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Cleared after the first reposition in onGlobalLayout, so the animation is reapplied at most
     * once.
     */
    private boolean needsReposition = true;

    public FloatingPromotionView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promo, CtaEvent.CtaListener listener) {
        super(context, layoutParams, promo, listener);
        final PromotionFlow promotion = (PromotionFlow) promo;

        // Add the different components in the flow
        addComponents(context);
        // The step's own animation wins; otherwise the flow's animation is used.
        animation = promotionData != null && promotionData.getAnimation() != null ? promotionData.getAnimation() : promotion.getAnimation();
        applyAnimation(animation);


        try {
            AppDefinition config = SdkCore.getInstance().getConfig();
            if (hostView != null && config != null && config.isAccessibilityEnabled()) {
                hostView.setAccessibilityDelegate(new AccessibilityDelegate() {
                    @Override
                    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                        super.onPopulateAccessibilityEvent(host, event);

                        // Event type 1 is AccessibilityEvent.TYPE_VIEW_CLICKED, so an
                        // accessibility click on the host dismisses the promotion.
                        if (event.getEventType() == 1) {
                            dismiss();
                        }
                    }
                });
            }
            // Raises this overlay's elevation so it draws above siblings.
            android.support.v4.view.ViewCompat.setZ(this, 1.0F);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // Load the components in the flow and manage them in the view
    private void addComponents(Context context) {

        try {
            if (promotionData == null) {
                return;
            }

            // Each component's canvas id looks up its canvas; components whose canvas is missing
            // are skipped.
            for (ElementComponent component : promotionData.getComponents()) {

                int index = component.getCanvasId();
                CanvasConfig canvas = promotionData.getCanvas().get(index);
                if (canvas == null) {
                    continue;
                }

                ViewStyle config = ViewStyleParser.parseViewStyle(canvas.getStyle());
                switch (component.getType()) {
                    case COMPONENT_TYPE_PROMOTION: {
                        // On tablets no container is built for the promotion component, so
                        // contentView stays null.
                        if (!isTablet) {

                            contentView = createContainer(context, false);
                            if (contentView == null) {
                                // A null container ends the whole loop, so later components such
                                // as a mask are not applied.
                                return;
                            }
                            containerRef = new WeakReference<>(contentView);
                            // onGlobalLayout positions the container once it has a measured size.
                            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                            try {
                                if (styleConfig != null && styleConfig.getShadow() != null) {
                                    shadowView = new FrameLayout(context);
                                    PromotionViewFactory.applyShadow(shadowView, this.layoutParams, styleConfig);
                                    // The shadow is added before the content so it draws
                                    // underneath.
                                    addView(shadowView);
                                }
                            } catch (Exception ex) {
                                Logger.error("failed to add shadow " + ex.getMessage());
                            }
                            addView(contentView);
                        }
                        break;
                    }
                    case COMPONENT_TYPE_MASK:
                        applyStyle(config);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void onFrameChanged(ElementInfo elementInfo) {
        super.onFrameChanged(elementInfo);
        try {
            // Refreshes the highlight cut-out to the element's new frame.
            if (this.backgroundDrawer != null) {
                backgroundDrawer.setHighlight(elementInfo.getFrame());
            }

            PromotionFlow flow = (PromotionFlow) promotionObject;
            ElementDescription description = flow.getStyle();
            if (description != null) {
                // Stores the element info so that onGlobalLayout and onPreDraw can use its frame
                // when the host is a WebView.
                description.setWebElemDesc(elementInfo);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    protected boolean handleTouch(View view, MotionEvent event) {
        PromotionFlow flow = (PromotionFlow) promotionObject;
        if (isTouchInside(event)) {
            if (promotionData != null && promotionData.isHighlight()) {
                dismiss();
                return true;
            }

            // With no EditText, or on a highlighted step, a tap dismisses, except on a highlighted
            // step whose element is an input, where nothing happens.
            if (flow.isHighlighted() || !hasEditText) {

                if (flow.isHighlighted() && flow.getStyle() != null && flow.getStyle().isInput()) {
                } else {

                    dismiss();
                }
            } else if (view != null) {
                focusEditText(view);
            }

            return false;
        } else {
            // Outside taps detach the overlay only when the current step's element allows
            // dismissal on any tap.
            if (flow.getCurrentStep() != null &&
                    flow.getCurrentStep().getElement() != null &&
                    flow.getCurrentStep().getElement().isDismissOnAnyTap()) {

                removeFromParent();
                return styleConfig != null && styleConfig.isEnabled();
            } else {
                return styleConfig != null && styleConfig.isEnabled();
            }
        }
    }

    @Override
    public void onSwipe(MotionEvent event) {
        // A null view means a swipe can dismiss but never reaches focusEditText.
        handleTouch(null, event);
    }

    @Override
    public void onFocusChanged(boolean activate) {
        super.onFocusChanged(activate);
    }

    @Override
    public void onEditorAction2(ElementInfo info) {
        super.onEditorAction2(info);
        // Enter dismisses only when the event is an input and the step's element is triggered by
        // Enter; otherwise focus handling is suppressed.
        if (promotionEvent != null && promotionData != null && promotionEvent.isInput() && promotionData.getElement() != null && promotionData.getElement().isEnterClickedTrigger()) {
            editorActionHandled = true;
            dismiss();
        } else {
            focusSuppressed = true;
        }
    }

    @Override
    public void onGlobalLayout() {
        try {
            if (containerRef == null || containerRef.get() == null) {
                return;
            }
            boolean removeListener = true;
            // Vertical offset used to keep the container below the status bar.
            int statusBar = 0;
            Activity activity = SdkCore.getInstance().getCurrentActivity();

            if (activity != null) {
                statusBar = ViewUtils2.getStatusBarHeight(activity);
                int topMargin = activity.getWindow().findViewById(android.R.id.content).getTop();
                // If the content area starts at or below the status bar, only the extra gap is
                // kept; for example a status bar of 63 and a content top of 200 gives 137, and a
                // content top of 63 gives 0.
                if (topMargin >= statusBar) {
                    statusBar = topMargin - statusBar;
                }
            }

            PromotionFlow flow = (PromotionFlow) promotionObject;
            ElementDescription description = flow.getStyle();

            // For input hosts the listener stays registered so the position is rechecked as the
            // keyboard opens or closes.
            if ((description != null && description.isInput()) ||
                    (hostView != null && ViewUtils2.findViewOfType(EditText.class, hostView) != null)) {
                if (styleConfig != null && !TextUtils.isEmpty(styleConfig.getTag()) && styleConfig.getTag().equals("bottom")) {
                    Rect visibleRect = new Rect();
                    containerRef.get().getRootView().getWindowVisibleDisplayFrame(visibleRect);
                    // Pins a bottom-tagged container to the bottom of the visible frame, i.e. just
                    // above the keyboard.
                    containerRef.get().setY(visibleRect.bottom - visibleRect.top - containerRef.get().getHeight() + statusBar);
                }
                removeListener = false;
            }

            Rect answerRect = new Rect();
            containerRef.get().getGlobalVisibleRect(answerRect);

            if (answerRect.top < 0) {
                // A container pushed above the screen top is moved down to the status bar offset.
                containerRef.get().setY(statusBar);
            }

            Rect hostRect = new Rect();

            if (this.hostView != null) {
                if (hostView instanceof WebView) {

                    PromotionFlow flow1 = (PromotionFlow) promotionObject;
                    ElementDescription style = flow1.getStyle();
                    if (style != null) {
                        ElementInfo webInfo = style.getWebElemDesc();
                        if (webInfo != null) {
                            RectF frame = webInfo.getFrame();
                            if (frame != null) {
                                // A WebView host uses the stored element frame instead of the
                                // whole WebView's bounds.
                                hostRect = new Rect((int) frame.left, (int) frame.top, (int) frame.right, (int) frame.bottom);
                            }
                        }
                    }
                } else {

                    this.hostView.getGlobalVisibleRect(hostRect);
                }
            }

            Rect displayFrame = new Rect();
            containerRef.get().getRootView().getWindowVisibleDisplayFrame(displayFrame);

            // False when the container fits neither above nor below the host view
            boolean fitsAroundHost = !(answerRect.height() + statusBar > hostRect.top &&
                    hostRect.bottom + answerRect.height() > displayFrame.bottom);

            // The four checks shift the rectangle back inside the display frame while keeping its
            // size, e.g. left -20 and right 300 become 0 and 320.
            if (answerRect.left < 0) {
                answerRect.right -= answerRect.left;
                answerRect.left = 0;
            }

            if (answerRect.top < 0) {
                answerRect.bottom -= answerRect.top;
                answerRect.top = 0;
            }

            if (answerRect.right > displayFrame.right) {
                answerRect.left -= (answerRect.right - displayFrame.right);
                answerRect.right = displayFrame.right;
            }

            if (answerRect.bottom > displayFrame.bottom) {
                answerRect.top -= (answerRect.bottom - displayFrame.bottom);
                answerRect.bottom = displayFrame.bottom;
            }

            // Move the container to the other side when it overlaps the host view
            if (styleConfig != null && fitsAroundHost && answerRect.intersect(hostRect)
                    && (TextUtils.isEmpty(styleConfig.getTextAlign()) || ViewUtils.parseDimension("y", styleConfig.getTextAlign(), 100) == 0)) {
                // A non-empty tag other than "top" becomes "top"; "top" or an empty tag becomes
                // "bottom".
                String position = (!TextUtils.isEmpty(styleConfig.getTag()) && !styleConfig.getTag().equals("top")) ? "top" : "bottom";
                styleConfig.setTag(position);
                styleConfig.setFontStyle(position);
                styleConfig.setContentDescription(position);
                // The listener stays so the next layout pass checks the flipped position.
                removeListener = false;
                // A fresh container is built from the updated style only to take its layout
                // params.
                AccessibilityFocusView view = this.createContainer(getContext(), false);
                if (view != null) {
                    containerRef.get().setLayoutParams(view.getLayoutParams());
                }
            } else if ((removeListener || (animation != null && !PanelAnimator.isVerticalSlide(animation))) && needsReposition) {
                needsReposition = false;
                applyAnimation(animation);
            }

            if (removeListener) {
                containerRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public boolean onPreDraw() {
        try {
            if (this.hostView != null) {

                int[] location = ViewLocator.getScreenLocation(hostView);

                // Work is done only when the host's screen position changed since the last frame.
                if (!Arrays.equals(this.hostViewLocation, location)) {
                    if (this.hostView instanceof WebView) {

                        PromotionFlow flow = (PromotionFlow) promotionObject;
                        ElementDescription style = flow.getStyle();
                        if (style != null) {

                            ElementInfo webInfo = style.getWebElemDesc();
                            if (webInfo != null) {
                                RectF frame = webInfo.getFrame();

                                if (frame != null) {
                                    // The web frame moves by the vertical change, e.g. from y 100
                                    // to y 140 moves it down 40. On the first frame the whole y is
                                    // used.
                                    int delta = this.hostViewLocation != null
                                            ? (location[1] - this.hostViewLocation[1])
                                            : location[1];
                                    frame.offset(0, delta);
                                    if (backgroundDrawer != null) {
                                        backgroundDrawer.setHighlight(frame);
                                    }
                                }
                            }
                        }
                    } else if (this.backgroundDrawer != null
                            ? !this.backgroundDrawer.rebuild() && promotionData != null
                                    && promotionData.getElement() != null && !promotionData.getElement().isSwipeAction()
                            : !ViewLocator.isViewOnScreen(SdkCore.getInstance().getCurrentActivity(), this.hostView)) {
                        scheduleEvent(this.hostView);
                    }
                    // Copied so later changes to the returned array do not affect the comparison.
                    this.hostViewLocation = Arrays.copyOf(location, location.length);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return super.onPreDraw();
    }
}
