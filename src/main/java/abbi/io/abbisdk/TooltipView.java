/*
 * Shows a tooltip callout for a promotion flow once its host view has stopped moving, and keeps it
 * in step with later element and touch events. The constructor starts a 100 ms timer that polls
 * the host's window location; once that location has held long enough, the timer posts
 * applyComponentActions to the main thread and starts the animation. For each component,
 * applyComponentActions either applies a mask style or shows a tooltip through showTooltip,
 * showTooltipForConfig and buildAndShowTooltip, ending in Callout.show. The callout is kept in
 * bubbleView, which later callbacks resize, hide or dismiss, while onPreDraw follows vertical
 * scrolling of a WebView host.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TooltipView extends PromotionView implements  Callout.CalloutListener, Callout.CalloutDismissListener {

    /**
     * Number of consecutive polls at an unchanged location.
     */
    private int count = 0;
    /**
     * Null until Callout.show runs with a current activity.
     */
    private Callout.Swipeable bubbleView;
    /**
     * Defaults to TOP and is replaced by the style's content description when one is set; the
     * value persists across tooltips.
     */
    private Callout.ArrowSide arrowSide = Callout.ArrowSide.TOP;
    /**
     * Nulled on cancel so repeated cancels do nothing.
     */
    private Timer myTimer;


    public TooltipView(Context context, RelativeLayout.LayoutParams params, WMPromotionObject obj, CtaEvent.CtaListener listener) {
        super(context, params, obj, listener);

        setBackgroundColor(Color.TRANSPARENT);


        // promotionObject must be a PromotionFlow or this cast throws.
        PromotionFlow flow = (PromotionFlow) promotionObject;

        AppDefinition accountSettings = SdkCore.getInstance().getConfig();
        if (accountSettings != null && accountSettings.isAccessibilityEnabled() && hostView != null) {
            // Only set when accessibility is enabled and a host view exists; a click announced for
            // the host dismisses the tooltip.
            hostView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onPopulateAccessibilityEvent(host, event);
                    int eventType = event.getEventType();
                    switch (eventType) {
                        case AccessibilityEvent.TYPE_VIEW_CLICKED:
                        dismiss();
                    }
                }
            });

        }

        // Poll the host view position until it has stayed in place for a few ticks
        myTimer = new Timer();
        // Starting from a zeroed stored location, a still host away from the origin gives counts
        // 0, 1, 2, 3, 4 on the first five polls, so the tooltip shows after about 500 ms; any move
        // resets the count.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Without a host view, polling stops and this path never shows the tooltip.
                    if (hostView == null) {
                        cancelPositionTimer();
                        return;
                    }
                    int[] hostViewLoc = ViewLocator.getWindowLocation(hostView);


                    if (hostViewLocation == null) hostViewLocation = new int[2];
                    count = (hostViewLoc[0] == hostViewLocation[0] && hostViewLoc[1] == hostViewLocation[1]) ? count + 1 : 0;

                    hostViewLocation[0] = hostViewLoc[0];
                    hostViewLocation[1] = hostViewLoc[1];

                    if (count > 3) {
                        // The timer runs on its own thread, so view work is posted to the main
                        // looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                applyComponentActions();

                                // The step's animation is preferred over the flow's.
                                if (promotionData != null && promotionData.getAnimation() != null)
                                    animation = promotionData.getAnimation();
                                else
                                    animation = flow.getAnimation();

                                applyAnimation(animation);
                            }
                        });

                        // Cancelling right after posting means the show is posted once.
                        cancelPositionTimer();
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        }, 100, 100);


        android.support.v4.view.ViewCompat.setZ(this, 1.0f);

    }

    /**
     * Disables the shared style config, looks up the canvas by id and picks the widget whose text
     * becomes the title. With custom balloons enabled, a focus container is created and the first
     * widget of type text is used; otherwise the first widget is taken, and an empty list throws,
     * which applyComponentActions catches and logs.
     */
    private void showTooltip(Promotion step, int canvasId) {

        if (styleConfig != null)
            styleConfig.setEnabled("false");

        CanvasConfig current = step.getCanvas().get(canvasId);
        if (current == null) return;

        AccessibilityFocusView accessibilityFocusView = null;
        MessageElement title = null;
        AppDefinition accountSettings = SdkCore.getInstance().getConfig();
        if (accountSettings != null && accountSettings.isCustomBalloonEnabled()) {
            accessibilityFocusView = createContainer(getContext(), true);

            if (current.getWidgets() != null) {
                for (MessageElement node : current.getWidgets()) {
                    if (node.getType().equals("text")) {
                        title = node;
                        break;
                    }
                }
            }
        } else if (current.getWidgets() != null) {
            title = current.getWidgets().get(0);
        }


        showTooltipForConfig(current.getStyle(), title, accessibilityFocusView);
    }

    /**
     * The content description is set only when no focus container exists, preferring a non-empty
     * translation over the widget's raw text. For each style value, the title widget's style wins
     * and the canvas style is the fallback when the title value is zero or null. Any failure,
     * including an unknown arrow side, is logged and no tooltip is shown.
     */
    private void showTooltipForConfig(JSONObject config, MessageElement title, AccessibilityFocusView accessibilityFocusView) {
        boolean hasFocusAccessibility = accessibilityFocusView != null;

        String contentDescription;
        if (!hasFocusAccessibility && title != null) {
            String overrideText = LanguageManager.getInstance().translate(title.getTranslatableFields(), "text");
            contentDescription = TextUtils.isEmpty(overrideText) ? title.getText() : overrideText;
        } else {
            contentDescription = null;
        }

        try {

            ViewStyle titleStyle = ViewStyleParser.parseViewStyle(title != null ? title.getStyle() : config);
            ViewStyle configStyle = ViewStyleParser.parseViewStyle(config);


            int margins = titleStyle.getMargin();
            // The cap applies only to the fallback: a canvas margin of 80 with no title margin
            // becomes 60, while a title margin of 80 is kept.
            if (margins == 0 && configStyle.getMargin() != 0) {
                margins = configStyle.getMargin();

                if (margins > 60) {
                    margins = 60;
                }
            }


            double fontSize = titleStyle.getFontSize();
            if (fontSize == 0 && configStyle.getFontSize() != 0) {
                fontSize = configStyle.getFontSize();
            }


            Integer fontColor = titleStyle.getColor();
            if (fontColor == null && configStyle.getColor() != null) {
                fontColor = configStyle.getColor();
            }

            String subtitle = titleStyle.getText();
            if (subtitle == null && configStyle.getText() != null) {
                subtitle = configStyle.getText();
            }

            String cda = null;
            if (styleConfig != null) {
                cda = styleConfig.getContentDescription();
                // The description names the side, so "left" becomes LEFT; a name that is not an
                // ArrowSide throws.
                if (!TextUtils.isEmpty(cda))
                    arrowSide = Callout.ArrowSide.valueOf(cda.toUpperCase());
            }

            ViewStyle.GradientStyle gradient = titleStyle.getGradient();
            if (gradient == null && configStyle.getGradient() != null) {
                gradient = configStyle.getGradient();
            }

            ViewStyle.ShadowStyle shadow = titleStyle.getShadow();
            if (shadow == null && configStyle.getShadow() != null) {
                shadow = configStyle.getShadow();
            }

            Typeface font = PromotionViewFactory.getTypeface(getContext(), titleStyle);
            if (font == null) {
                font = PromotionViewFactory.getTypeface(getContext(), configStyle);
            }


            WindowManager windowManager = null;
            Application app = ABBI.getApp();
            if (app != null && app.getSystemService(Context.WINDOW_SERVICE) instanceof WindowManager) {
                windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            }

            Point spoint;
            if (windowManager != null) {
                spoint = ViewUtils.getScreenSize(windowManager);
            } else {
                // Without a WindowManager, the screen size used for the parsing below is 0 by 0.
                spoint = new Point();
            }

            // Width and height come from the canvas style's translation fields, resolved against
            // the screen size.
            int width = ViewUtils.parseDimension("width", configStyle.getTranslationX(), spoint.x);
            int height = ViewUtils.parseDimension("height", configStyle.getTranslationY(), spoint.y);


            Integer cardBackgroundRes = styleConfig != null ? styleConfig.getResId() : null;


            buildAndShowTooltip(hasFocusAccessibility, contentDescription, margins, fontColor, fontSize, subtitle, accessibilityFocusView, font, cardBackgroundRes, gradient, shadow, width, height);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }


    /**
     * Resolves the target view, preferring the host view over the flow's target, works out the
     * bubble bounds and shows the callout on the UI thread; nothing is shown without a current
     * activity.
     */
    private void buildAndShowTooltip(boolean hasFocusAccessibility, String contentDescription, int margins, Integer fontColor, double fontSize, String subtitle, AccessibilityFocusView accessibilityFocusView, Typeface font, Integer cardBackgroundRes, ViewStyle.GradientStyle gradient, ViewStyle.ShadowStyle shadow, int width, int height) {
        Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
        if (currentActivity == null) return;

        PromotionFlow flow = (PromotionFlow) promotionObject;

        final View target;

        if (hostView != null) {
            target = hostView;
        } else if (flow.getTarget() != null) {
            target = flow.getTarget().getView();
        } else {
            target = null;
        }

        View overlayTarget;
        // A WebView target is not used as the overlay anchor; explicit bounds place the bubble
        // instead.
        if (target instanceof WebView) {
            overlayTarget = null;
        } else {
            overlayTarget = target;
        }


        Rect bounds;

        // Check if bounds are already predefined
        if (flow.getStyle() != null && flow.getStyle().hasWebElemDesc()) { // if style exists and contains bounds
            // retrieve bounds
            RectF bubbleFrame = null;
            ElementInfo bubbleElementBounds = flow.getStyle().getWebElemDesc(); // get element bounds
            if (bubbleElementBounds != null) {// if element bounds not null
                bubbleFrame = bubbleElementBounds.getFrame(); // get frame bounds
            }                             // else framebounds stays null
            // set bounds
            bounds = new Rect();
            if (bubbleFrame != null) {
                bubbleFrame.round(bounds);
            }
        } else if (overlayTarget != null && target != null) {
            bounds = ViewUtils2.getViewRect(target);
        } else {
            bounds = null;
        }


        // When a frontmost view exists, the bounds become the target's global visible rect shifted
        // into content view coordinates. For example, a top of 300 with the content view at window
        // y 80 gives 220. The overlay target is then cleared, so the callout is placed by these
        // bounds alone.
        if (target != null && bounds != null && ViewUtils2.hasFrontmostView()) {
            target.getGlobalVisibleRect(bounds);


            Activity activity = SdkCore.getInstance().getCurrentActivity();
            if (activity != null) {
                boolean isActionBarShowing = ViewUtils.hasActionBar(activity);

                View view = ViewUtils2.getFrontRootView();


                View windowDecorView = null;
                // With an action bar showing, the front root view itself is used; the activity's
                // decor content view is the last fallback.
                if (view != null && !isActionBarShowing) {
                    windowDecorView = view.findViewById(android.R.id.content);
                }

                if (windowDecorView == null) {
                    windowDecorView = view;
                }

                if (windowDecorView == null) {
                    view = activity.getWindow().peekDecorView();
                    if (view != null) {
                        windowDecorView = view.findViewById(android.R.id.content);
                    }
                }

                // Make the bounds relative to the content view
                if (windowDecorView != null) {
                    int[] windowLocation = ViewLocator.getWindowLocation(windowDecorView);
                    bounds.left -= windowLocation[0];
                    bounds.right -= windowLocation[0];
                    bounds.top -= windowLocation[1];
                    bounds.bottom -= windowLocation[1];
                    overlayTarget = null;
                }
            }


        }

        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null) {

            // The callout fades in and out, does not dismiss on tap, and reports dismissals and
            // calls to action back to this view.
            bubbleView = Callout.show(
                    activity,
                    new Callout.CalloutConfig(101)
                            .setAccessibilityFocusView(hasFocusAccessibility ? accessibilityFocusView : null)
                            .setTarget(overlayTarget, arrowSide, cardBackgroundRes)
                            .setBounds(bounds)
                            .setAnimation(new Callout.CalloutAnimation().setFade(true, true), 0L)
                            .setDismissOnTap(false)
                            .setPromotionObject(flow)
                            .setTitle(contentDescription)
                            .setTypeface(font)
                            .setMargin(margins)
                            .setFontSize(fontSize)
                            .setSubtitle(subtitle)
                            .setColor(fontColor)
                            .setDuration(300L)
                            .setShowOverlay(true)
                            .setArrowOffset((flow.getTarget() != null) ? flow.getTarget().getAnchorX() : 0) // Predefined bubble arrow bounds
                            .setExitDuration(400L)
                            .setDismissListener(this)
                            .setCtaListener(this)
                            .setGradient(gradient)
                            .setShadow(shadow)
                            .setWidth(width)
                            .setHeight(height)
                            .build()
            );

        }

        // The step's animation is preferred over the flow's, as in the timer; the show below reads
        // this field when it runs.
        animation = promotionData != null ? promotionData.getAnimation() : null;
        if (animation == null) {
            animation = flow.getAnimation();
        }

        if (activity != null) {
            // bubbleView is null when no activity was available, so the show is skipped.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bubbleView != null) {
                        bubbleView.show(TooltipView.this, animation);
                    }
                }
            });
        }
    }

    /**
     * Runs each component against its canvas, skipping components whose canvas id has no entry;
     * tooltip components show a callout and mask components apply the parsed style. Nothing
     * happens without step data, and any failure stops the loop and is logged.
     */
    private void applyComponentActions() {
        try {
            if (promotionData == null) return;
            for (ElementComponent componentItem : promotionData.getComponents()) {
                int canvasId = componentItem.getCanvasId();
                CanvasConfig current = promotionData.getCanvas().get(canvasId);

                if (current == null) continue;

                ViewStyle style = ViewStyleParser.parseViewStyle(current.getStyle());

                //ready to show the view
                switch (componentItem.getType()) {
                    case COMPONENT_TYPE_TOOLTIP: {
                        showTooltip(promotionData, canvasId);

                    }
                    break;

                    case COMPONENT_TYPE_MASK: {
                        applyStyle(style);
                    }
                    break;

                }
            }

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops polling once the view leaves the window.
        cancelPositionTimer();
    }

    /**
     * Synchronized because both the timer thread and the main thread call it.
     */
    private synchronized void cancelPositionTimer() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
    }

    private void updateSpotlightRect(RectF rect) {
        if (rect == null) return;

        if (bubbleView != null) {
            // Fractions are truncated when the frame becomes an integer Rect.
            bubbleView.updateRect(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
        }
    }

    private void setOverlayVisible(Boolean visible) {
        if (bubbleView != null) {
            // INVISIBLE hides the callout but keeps its layout.
            bubbleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onPromotionShow() {
        // Schedules the event against the host view once the callout reports it is shown.
        scheduleEvent(hostView);
    }

    @Override
    public void onPromotionBackgroundClick(View view) {

    }

    @Override
    public void onCalloutOpened() {

    }

    @Override
    public void onCalloutClosed() {

    }

    @Override
    public void onFrameChanged(ElementInfo elementBounds) {
        super.onFrameChanged(elementBounds);

        //update spotlight rectangle if it is shown
        updateSpotlightRect(elementBounds.getFrame());
    }

    @Override
    public void onFocusOut(ElementInfo elementBounds) {
        super.onFocusOut(elementBounds);

        // Only non-input elements stop tracking and dismiss on focus out; inputs keep the tooltip.
        if (promotionEvent != null && !promotionEvent.isInput()) {
            WebViewBridge.getInstance().untrackElement(elementBounds.getKey(), this);
            dismiss();
        }
    }

    @Override
    public void onElementClicked2(ElementInfo elementBounds) {
        super.onElementClicked2(elementBounds);
    }

    @Override
    public void onVisibilityChanged(ElementInfo elementBounds) {
        super.onVisibilityChanged(elementBounds);
        setOverlayVisible(elementBounds != null && elementBounds.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onEditorAction2(ElementInfo elementBounds) {
        super.onEditorAction2(elementBounds);
        // Enter dismisses only for an input element whose step sets the enter trigger; any other
        // editor action sets focusSuppressed instead.
        if (promotionEvent != null && promotionData != null && promotionEvent.isInput() && promotionData.getElement() != null && promotionData.getElement().isEnterClickedTrigger()) {
            editorActionHandled = true;
            dismiss();
        } else {
            focusSuppressed = true;
        }
    }

    /* Promotion View Touch */
    @Override
    public void onCalloutTouch(MotionEvent event) {
        handleTouch(hostView, event);
    }

    /**
     * Returns whether the touch is consumed. A touch inside with an edit text focuses it and is
     * consumed, except with a WebView host; a touch inside without an edit text dismisses and
     * passes through. Outside, a step with dismiss-on-any-tap removes the view, and otherwise the
     * result follows whether a background was applied.
     */
    @Override
    protected boolean handleTouch(View currentView, MotionEvent event) {
        boolean isTouchInside = isTouchInside(event);

        if (isTouchInside) {
            if (hasEditText) {
                if (hostView instanceof WebView) return false;

                if (currentView != null) {
                    focusEditText(currentView);
                }
                return true;
            } else {
                dismiss();
                return false;
            }
        }


        PromotionFlow flow = (PromotionFlow) promotionObject;

        Promotion step = flow.getCurrentStep();
        if (step != null) {
            StepElement element = step.getElement();
            if (element != null) {
                if (element.isDismissOnAnyTap()) {
                    removeFromParent();
                    return backgroundApplied;
                }
            }
        }

        if (!backgroundApplied) {
            return false;
        } else {
            return true;
        }


    }

    public void reportPromotionEvent() {
        PromotionManager.getInstance().clearCurrent();
    }

    /* Scroll Position Updates */

    @Override
    public boolean onPreDraw() {

        try {
            if (hostView != null && hostView instanceof WebView) {
                int[] hostViewLoc = ViewLocator.getWindowLocation(hostView);


                if (hostViewLocation != null && !Arrays.equals(hostViewLocation, hostViewLoc)) {
                    RectF frame = promotionEvent != null ? promotionEvent.getFrame() : null;
                    if (frame != null) {
                        frame.offset(0, hostViewLoc[1] - hostViewLocation[1]);

                        //update spotlight rectangle if it is shown
                        updateSpotlightRect(frame);
                    }

                    // The stored location becomes the baseline for the next change.
                    hostViewLocation = Arrays.copyOf(hostViewLoc, hostViewLoc.length);
                }


            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return true;
    }
}
