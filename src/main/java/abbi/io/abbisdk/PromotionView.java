/*
 * Shows a promotion overlay anchored to a host view taken from the promotion flow's target, and
 * ends it in the way the current step's element asks: a tap, a swipe, the keyboard closing, lost
 * focus, or the enter key in an input field. The constructor registers this view with the host's
 * attach state and pre-draw observer, the touch dispatcher, the web element bridge, keyboard
 * visibility callbacks, a swipe handler and the first EditText's listeners. onHide removes these
 * registrations and puts back the EditText's original listeners. Most dismissal paths end in
 * dismiss(), which reports the element's CTA to the CtaListener. The flags editorActionHandled and
 * focusSuppressed are shared by the editor, focus and keyboard callbacks so that a dismissal by
 * the enter key is not followed by a second one.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PromotionView extends BasePromotionView implements
        SwipeDismiss.SwipeCallback,
        TouchEventDispatcher.TouchListener,
        PromotionDismisser.DismissCallback,
        WMJsBridgeInterface.ElementListener,
        View.OnTouchListener,
        ViewTreeObserver.OnPreDrawListener,
        TextView.OnEditorActionListener {
    /**
     * Weak references; the held fields below keep the host's original listeners reachable until
     * onHide restores them.
     */
    private WeakReference<TextView.OnEditorActionListener> savedEditorListener;
    private WeakReference<View.OnFocusChangeListener> savedFocusListener;
    private TextView.OnEditorActionListener heldEditorListener;
    private View.OnFocusChangeListener heldFocusListener;
    protected Promotion promotionData;

    /**
     * Spotlight background, built in applyStyle only when the flow has a target and the style is
     * enabled.
     */
    protected SpotlightDrawable backgroundDrawer;

    protected ViewStyle styleConfig;

    private View.OnAttachStateChangeListener attachStateListener;

    /**
     * Screen position of the host, taken once in the constructor and not updated later.
     */
    protected int[] hostViewLocation;

    protected CtaEvent.CtaListener promotionListener;

    protected WMPromotionObject promotionObject;

    protected WeakReference<AccessibilityFocusView> containerRef;
    protected boolean isTablet;
    protected View hostView;
    protected SwipeDismiss gestureHandler = null;
    /**
     * True only after the spotlight drawable is installed with a non-zero overlay color.
     */
    protected boolean backgroundApplied;
    /**
     * Set from the step element's isInputAction; gates the EditText wiring, the keyboard-closed
     * and focus-lost triggers, and the listener restore in onHide.
     */
    protected boolean hasEditText = false;
    /**
     * Web element description passed to WebViewBridge; non-null only while tracked, and cleared in
     * onHide.
     */
    protected ElementInfo promotionEvent;
    /**
     * Set just before the enter-key trigger dismisses, so the focus loss and keyboard hiding that
     * follow do not dismiss again.
     */
    protected boolean editorActionHandled = false;
    /**
     * Starts true so a keyboard-hidden event before the keyboard was ever shown is ignored;
     * cleared when the keyboard shows.
     */
    protected boolean focusSuppressed = true;

    public PromotionView(final Context context, RelativeLayout.LayoutParams layoutParams, final WMPromotionObject promotion, CtaEvent.CtaListener listener) {
        super(context, layoutParams);
        this.promotionListener = listener;
        this.promotionObject = promotion;
        // The promotion must be a PromotionFlow; with no target, hostView stays null and all
        // host-bound wiring below is skipped.
        PromotionFlow promotionFlow = (PromotionFlow) promotion;

        if (promotionFlow != null && promotionFlow.getTarget() != null) {
            this.hostView = promotionFlow.getTarget().getView();
        }

        this.isTablet = ViewUtils2.isTablet(context);
        if (this.hostView != null) {
            this.hostViewLocation = ViewLocator.getScreenLocation(hostView);
            attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                // Detaching the host from its window runs dispatchHostEvent 50 ms later through
                // scheduleEvent.
                @Override
                public void onViewDetachedFromWindow(View v) {
                    //perform root hide
                    PromotionView.this.scheduleEvent(v);
                }
            };
            this.hostView.addOnAttachStateChangeListener(attachStateListener);
            this.hostView.getViewTreeObserver().addOnPreDrawListener(this);
            // A failure while setting up web element tracking is swallowed so that construction
            // continues.
            try {
                if(promotionFlow.getStyle() != null && promotionFlow.getStyle().hasWebElemDesc()) {
                    promotionEvent = promotionFlow.getStyle().getWebElemDesc();
                    // Registers this view as the element's listener, which drives
                    // onVisibilityChanged, onFocusOut and the other web callbacks; onHide or
                    // dismiss untracks it.
                    WebViewBridge.getInstance().trackElement(promotionEvent, this);
                }
            } catch (Exception e) {

            }

        }
        // Receives every dispatched touch for swipe handling until onHide removes it.
        TouchEventDispatcher.getInstance().addListener(this);
        setOnTouchListener(this);

        this.styleConfig = null;

        // The current step supplies the style, the element and the animation; the animation falls
        // back from step to flow only when none is already set.
        Promotion promotionData = promotionFlow.getCurrentStep();
        this.promotionData = promotionData;

        if (promotionData != null) {
            JSONObject styleJson = promotionData.getStyleJson();
            if (styleJson != null) {
                this.styleConfig = ViewStyleParser.parseViewStyle(styleJson);
            }

            if (this.promotionData.getElement() != null) {
                hasEditText = this.promotionData.getElement().isInputAction();
            }

            if(this.animation == null) {
                this.animation = promotionData.getAnimation();
                if(this.animation == null) {
                    this.animation = promotionFlow.getAnimation();
                }
            }
        }

        AppDefinition config = SdkCore.getInstance().getConfig();
        // Determine if we should set accessibility focus
        boolean shouldRequestFocus = false;
        // The per-promotion flag overrides the global config: false with global true gives no
        // focus, while null with global true gives focus.
        if (promotion.getIsRequestAccessibilityFocus() != null) {
            shouldRequestFocus = promotion.getIsRequestAccessibilityFocus();
        } else if (config != null && config.isRequestAccessibilityFocus()) {
            // If isRequestAccessibilityFocus is not set, use the global config.
            shouldRequestFocus = true;
        }

        if (config != null) {
            try {
                // Focus is taken only if accessibility is enabled in the config and the session,
                // and either the current step is not WT or the step has no input element, so a WT
                // input step keeps focus on its EditText.
                if (config.isAccessibilityEnabled() && shouldRequestFocus && SessionManager.getInstance().getAccessibilityState().equals("enabled")
                        && ((promotion.isCurrentStepWT() ? (PromotionFlow) promotion : null) == null || !hasEditText)) {
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                    }
                    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            } catch (Exception ex) {
                Logger.error("can't requestfocus in accessibility" + ex.getMessage());
            }
        }
        // For WT steps the tag becomes "top" when the content description equals "top" in any
        // case, "bottom" for any other non-empty description, and "bottom" when both the
        // description and the tag are empty.
        if(promotion.isCurrentStepWT()){
            if (styleConfig != null) {
                if (!TextUtils.isEmpty(styleConfig.getContentDescription())) {
                    styleConfig.setTag(styleConfig.getContentDescription().equalsIgnoreCase("top") ? "top" : "bottom");
                } else if (TextUtils.isEmpty(styleConfig.getTag())) {
                    styleConfig.setTag("bottom");
                }
            }
        }

        //if promotion has edittext or inputString triggerString register for onKeyboardVisibilityChanged, further find the first EditText and make it visible
        if (hasEditText || (promotionEvent != null && promotionEvent.isInput())) {
            // Needed for both the native input element and the web input element; the activity is
            // held weakly.
            PromotionDismisser.registerKeyboardListener(new WeakReference<Activity>(SdkCore.getInstance().getCurrentActivity()), this);
            if(hasEditText) {
                prepareEditText(hostView);
            }
        }
        // The swipe handler exists only with a host and a swipe element, and is fed by
        // onDispatchedTouch.
        if (hostView != null && this.promotionData != null && promotionData.getElement() != null && promotionData.getElement().isSwipeAction()) {
            gestureHandler = new SwipeDismiss(promotionData.getElement().getSwipeSensitivity(), promotionData.getElement().getSwipeDirection(), hostView, PromotionView.this);
        }
    }

    /**
     * Finds the first EditText under the host. With auto-focus enabled it focuses that field and
     * shows the keyboard, then always saves the field's current listeners and replaces them with
     * this view's. Any exception is swallowed.
     */
    private void prepareEditText(View v){
        try {
            View firstView = ViewUtils2.findViewOfType(EditText.class, v);

            if (firstView instanceof EditText) {
                EditText firstEditableText = (EditText) firstView;
                // ptv is non-null only for a PromotionFlow whose step element has input
                // auto-focus; otherwise the focus and keyboard step is skipped.
                View ptv = this.promotionObject instanceof PromotionFlow && this.promotionData != null && this.promotionData.getElement() != null && this.promotionData.getElement().isInputAutoFocus() ? v : null;
                if (ptv != null) {
                    firstEditableText.requestFocus();
                    Activity ownerActivity = null;
                    if (firstEditableText.getContext() instanceof Activity) {
                        ownerActivity = (Activity) firstEditableText.getContext();
                    } else {
                        // Falls back to the current activity when the EditText's context is not an
                        // Activity itself.
                        ownerActivity = SdkCore.getInstance().getCurrentActivity();
                    }
                    if (ownerActivity != null) {
                        ownerActivity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                        Application app = AbbiSdkManager.resolveApplication();
                        if (app != null) {
                            InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (imm != null) {
                                imm.showSoftInput(firstEditableText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }

                //backup existing focus event listeners (if any)
                heldEditorListener = ViewUtils2.getEditorActionListener(firstEditableText);
                // The originals are read before the listeners are overwritten below; otherwise
                // onHide would restore this view's own listeners.
                heldFocusListener = ViewUtils2.getOnFocusChangeListener(firstEditableText);
                savedEditorListener = new WeakReference<>(heldEditorListener);
                savedFocusListener = new WeakReference<>(heldFocusListener);

                firstEditableText.setOnEditorActionListener(this);
                firstEditableText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Losing focus dismisses only for a focus-lost trigger, and only if the
                        // enter key has not already dismissed.
                        if (!hasFocus && hasEditText && promotionData != null && promotionData.getElement() != null
                                && promotionData.getElement().isFocusLostTrigger() && !editorActionHandled) {
                            dismiss();
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * For a WT step whose element dismisses on any tap, reports that element's CTA; otherwise
     * tells the inherited listener the promotion was dismissed. It runs when the promotion is
     * shown and 50 ms after the host detaches, and exceptions are swallowed.
     */
    private void dispatchHostEvent(){
        try {
            if (this.promotionObject != null && this.promotionObject.isCurrentStepWT() && promotionData != null && promotionData.getElement() != null && promotionData.getElement().isDismissOnAnyTap()) {
                StepElement elem = promotionData.getElement();

                promotionListener.onAction(elem.getCtaId(), elem.getCta(), this.promotionObject.getPromotionId());
            } else if (listener != null) {
                listener.onDismissed();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns null when no style was parsed; otherwise it builds the container and adds a close
     * button when the style is visible.
     */
    protected AccessibilityFocusView createContainer(final Context context, boolean hasAction) {
        if (styleConfig == null) {

            return null;
        }

        AccessibilityFocusView container = new AccessibilityFocusView(
                context,
                promotionData,
                styleConfig,
                hasAction,
                layoutParams,
                promotionListener
        );

        if (styleConfig.isVisible()) {
            final StyledImageView closeButton = PromotionViewFactory.createCloseButton(
                    context,
                    promotionObject.getPromotionId(),
                    promotionListener
            );
            container.addView(closeButton);
        }

        return container;
    }

    /**
     * Does not remove any views itself; it reports a cancel action with CTA id -1 to the listener.
     */
    protected void removeFromParent() {
        if(promotionListener != null) {
            promotionListener.onAction(-1L, "abbi://cancel", promotionObject.getPromotionId());
        }
    }

    @Override
    public void onFrameChanged(ElementInfo element) {

    }

    /**
     * Posted to the main looper, so the background change always runs on the main thread. The
     * label is parsed as a color and the subtitle as an alpha factor; if parsing fails,
     * overlayBackground is used.
     */
    protected void applyStyle(final ViewStyle viewStyle) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int color = UiConstants.overlayBackground;
                if (viewStyle != null && viewStyle.getLabel() != null) {
                    try {
                        color = ViewUtils2.scaleColorAlpha(
                                Color.parseColor(viewStyle.getLabel()),
                                Float.parseFloat(viewStyle.getSubtitle())
                        );
                    } catch (Exception ex) {
                        //NOP
                    }
                }

                setBackgroundColor(color);

                if(promotionObject != null) {
                    PromotionFlow flow = (PromotionFlow)promotionObject;
                    if (flow.getTarget() != null && viewStyle != null && viewStyle.isEnabled()) {
                        backgroundDrawer = new SpotlightDrawable(flow.getTarget(), viewStyle);
                        ViewUtils2.setViewBackground(PromotionView.this, backgroundDrawer);
                        // Zero is the fully transparent color, so a transparent overlay leaves
                        // this false even with the spotlight installed.
                        backgroundApplied = color != 0;
                    }
                }
            }
        });

    }

    @Override
    public void onSwipe(MotionEvent e) {

    }

    @Override
    public void onDispatchedTouch(MotionEvent event) {
        // Touches reach the swipe handler only for swipe steps, and only while the handler is set
        // (onHide clears it).
        try {
            if(promotionData != null && promotionData.getElement() != null && promotionData.getElement().isSwipeAction() && gestureHandler != null) {
                gestureHandler.handleTouch(event);
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Focuses the first EditText under rootView, routes its editor actions to this view and shows
     * the keyboard, forced on tablets and implicit elsewhere.
     */
    protected void focusEditText(View rootView) {
        try {
            View firstView = ViewUtils2.findViewOfType(EditText.class, rootView);
            if (firstView instanceof EditText) {
                EditText firstEditableText = (EditText) firstView;
                firstEditableText.requestFocus();
                //for receiving DONE callback from user
                firstEditableText.setOnEditorActionListener(this);
                Activity ownerActivity = ViewUtils2.getActivityOf(firstEditableText);
                if (ownerActivity != null) {
                    ownerActivity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                }
                Application app = AbbiSdkManager.resolveApplication();
                if (app != null) {
                    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.showSoftInput(
                                firstEditableText,
                                ViewUtils2.isTablet(rootView.getContext()) ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT
                        );
                    }
                }
            }
        } catch (Exception ex) {
            //no-op
        }
    }

    /**
     * Base hook for ACTION_DOWN touches that are not swipes; returning false leaves the touch
     * unconsumed.
     */
    protected boolean handleTouch(View view, MotionEvent event){
        return false;
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean shown) {
        // The hidden check runs before the shown update. Example: keyboard shown sets
        // focusSuppressed false; a later hide with a keyboard-closed trigger and no enter action
        // dismisses and sets it true again.
        if (!focusSuppressed && !shown && !editorActionHandled && hasEditText && promotionData != null && promotionData.getElement() != null
                && promotionData.getElement().isKeyboardClosedTrigger()) {
            dismiss();
            focusSuppressed = true;
        }
        if (shown) {
            focusSuppressed = false;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Host-bound promotions check dispatchHostEvent as soon as they are shown.
        if(hostView != null) {
            dispatchHostEvent();
        }
    }

    protected void scheduleEvent(View hostview) {
        if (hostview != null) {
            final View hv = hostview;
            // Posted on the host view itself, 50 ms after its detach callback.
            hv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dispatchHostEvent();
                }
            }, 50);
        }
    }

    @Override
    public void onElementClicked2(ElementInfo t) {

    }

    @Override
    public void onFocusChanged(boolean focused) {
        // Runs on a background executor. For dismiss-on-any-tap elements, the host counts as gone
        // when it is null, its window is GONE, this view has no parent, or a lookup in the current
        // activity returns a result without a view. If the current activity is null, the host
        // stays visible. A gone host marks the step triggered and reports its CTA.
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                StepElement element = promotionData != null ? promotionData.getElement() : null;
                if (element != null && element.isDismissOnAnyTap()) {
                    boolean visible = true;

                    if (hostView == null || hostView.getWindowVisibility() == View.GONE || getParent() == null) {
                        visible = false;
                    } else {
                        Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
                        if (currentActivity != null) {
                            FindResult result = ViewFinder.findView(
                                    new WeakReference<Activity>(currentActivity),
                                    element,
                                    false,
                                    false
                            );
                            if (result != null && result.getView() == null) {
                                visible = false;
                            }
                        }
                    }

                    if (!visible) {
                        if (promotionData != null && promotionListener != null) {
                            promotionData.getPromotionEventsData().markTriggered(true);
                            promotionListener.onAction(element.getCtaId(), element.getCta(), promotionObject.getPromotionId());
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onPreDraw() {
        // Returning true lets every host draw proceed.
        return true;
    }

    @Override
    public void onHide() {
        super.onHide();
        // Undoes the constructor's registrations. Throwable is caught so onHide finishes after
        // logging, and nulling hostView last makes a repeat call skip the host block.
        try {
            TouchEventDispatcher.getInstance().removeListener(this);
            gestureHandler = null;
            if (this.promotionEvent != null) {
                WebViewBridge.getInstance().untrackElement(promotionEvent.getKey(), this);
                promotionEvent = null;
            }
            if (hostView != null && hostView.getViewTreeObserver() != null) {
                hostView.getViewTreeObserver().removeOnPreDrawListener(this);
                hostView.removeOnAttachStateChangeListener(attachStateListener);
                attachStateListener = null;
                PromotionDismisser.unregisterKeyboardListener(this);
                if (hasEditText) {
                    View editTextView = ViewUtils2.findViewOfType(EditText.class, hostView);
                    if (editTextView instanceof EditText) {
                        EditText firstEditableText = (EditText) editTextView;
                        //Restore previously saved event listeners
                        firstEditableText.setOnEditorActionListener(savedEditorListener != null ? savedEditorListener.get() : null);
                        firstEditableText.setOnFocusChangeListener(savedFocusListener != null ? savedFocusListener.get() : null);
                    }
                }
                hostView = null;

            }
        } catch (Throwable t) {
            Logger.error(t.getMessage());
        }
    }

    @Override
    public void onFocusOut(ElementInfo t) {
        // Web-input counterpart of the EditText focus listener from prepareEditText.
        if (promotionEvent != null && promotionEvent.isInput()) {
            if (promotionData != null && promotionData.getElement() != null
                    && promotionData.getElement().isFocusLostTrigger() && !editorActionHandled) {
                dismiss();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            // On tablets the keyboard is hidden for DONE, NEXT, GO and SEARCH. editorActionHandled
            // is set before dismiss so the resulting focus and keyboard events do not dismiss
            // again.
            if (hasEditText && promotionData != null && promotionData.getElement() != null && promotionData.getElement().isEnterClickedTrigger()) {
                if(ViewUtils2.isTablet(v.getContext()) &&
                        (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                                actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH)){
                    PromotionDismisser.hideKeyboard(v);
                }
                editorActionHandled = true;
                dismiss();
            }else {
                focusSuppressed = true;
            }
        } catch (Exception ex) {

        }
        // The host's original editor listener always receives the event too, and false is returned
        // so the default IME handling still runs.
        if (savedEditorListener != null && savedEditorListener.get() != null) {
            //forward to the original listener
            try {
                savedEditorListener.get().onEditorAction(v, actionId, event);
            } catch (Exception ex) {
                Logger.error("failed to call onEditorAction " + ex.getMessage());
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // For swipe steps, touches outside the host are consumed and touches inside pass
            // through to the app.
            if(promotionData != null && promotionData.getElement() != null && promotionData.getElement().isSwipeAction()) {

                return !isTouchInside(event);
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
        // Outside swipe steps only ACTION_DOWN reaches handleTouch; every other action is left
        // unconsumed.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        return handleTouch(view, event);
    }

    protected boolean isTouchInside(MotionEvent event) {
        try {
            if (hostView == null) {
                return false;
            }

            // Uses view-local coordinates when an offset front view exists, and raw screen
            // coordinates otherwise.
            final boolean useLocal = ViewUtils2.hasOffsetFrontView();
            final int eventX = (int) (useLocal ? event.getX() : event.getRawX());
            final int eventY = (int) (useLocal ? event.getY() : event.getRawY());

            // For WebView hosts, use the bounds of the tracked web element.
            if (hostView instanceof WebView) {
                ElementDescription description = ((PromotionFlow) promotionObject).getStyle();
                if (description != null) {
                    ElementInfo elementInfo = description.getWebElemDesc();
                    if (elementInfo != null) {
                        // A WebView host is tested against the tracked web element's frame, not
                        // the whole WebView.
                        return elementInfo.getFrame().contains(eventX, eventY);
                    }
                }
            }

            Rect rect = new Rect();
            hostView.getGlobalVisibleRect(rect);
            // Example: visible rect (0,100)-(400,300) and a raw touch at (50,150) gives true, so
            // onTouch returns false.
            return rect.contains(eventX, eventY);
        } catch (Exception ignored) {
        }
        return false;
    }

    protected void dismiss() {
        try {
            PromotionFlow flow = (PromotionFlow)promotionObject;
            // Stops web tracking for tracking flows and drops the touch listener, then reports the
            // element's CTA; nothing is reported without an element.
            if(flow != null && flow.isTrackingElement() && promotionEvent != null) {
                WebViewBridge.getInstance().untrackElement(promotionEvent.getKey(), this);
            }
            setOnTouchListener(null);
        } catch (Exception e) {
        }
        if (promotionListener != null) {
            StepElement element = promotionData != null ? promotionData.getElement() : null;
            if(element != null) {
                promotionListener.onAction(element.getCtaId(), element.getCta(), promotionObject.getPromotionId());
            }
        }
    }

    @Override
    public void onVisibilityChanged(ElementInfo t) {
        // When the web element becomes GONE it is untracked, and then the same choice as
        // dispatchHostEvent is made.
        if(t != null && t.getVisibility() == View.GONE) {
            WebViewBridge.getInstance().untrackElement(t.getKey(), this);
            if(promotionObject != null && promotionObject.isCurrentStepWT() && promotionData != null && promotionData.getElement() != null && promotionData.getElement().isDismissOnAnyTap()) {
                StepElement elem = promotionData.getElement();
                promotionListener.onAction(elem.getCtaId(), elem.getCta(), promotionObject.getPromotionId());
            } else if(listener != null) {
                listener.onDismissed();
            }
        }

    }

    @Override
    public void onEditorAction2(ElementInfo t) {

    }
}
