/*
 * Survey form shown as an interactive promotion: it builds the content container, with an optional
 * close button and shadow, and collects answers from the form widgets that register with it. Each
 * value change is stored under a promotion-scoped attribute key and the answers' validity is
 * rechecked; registered Enableable items are enabled only while every known answer is valid.
 * EditText widgets switch the activity's soft input mode to adjust-resize and subscribe to
 * keyboard events, which move the view above the keyboard. onCtaClicked restores the saved mode
 * and unsubscribes before forwarding the action.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class SurveyPromotionView extends InteractivePromotionView implements WidgetBinder, PromotionDismisser.DismissCallback {

    /**
     * Created lazily, keyed "survey_<promotionId>_<elementId>_<type>"; passed to
     * ABBI.setUserAttributes on submit while not connected.
     */
    private HashMap<String, Object> surveyAttributes = null;
    /**
     * Held weakly; collected items are skipped when enabling.
     */
    private List<WeakReference<Enableable>> surveyItems;
    /**
     * Last reported validity per widget CTA id; absent or null entries count as valid.
     */
    private Map<Long, Boolean> answerValidity;
    /**
     * Pixels the view was moved up for the keyboard, undone when the keyboard hides.
     */
    private int keyboardShift = 0;
    private int savedSoftInputMode;
    private boolean softInputModeSaved = false;

    public SurveyPromotionView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promotion, CtaEvent.CtaListener listener) {
        super(context, layoutParams, promotion, listener, false);

        // Without a config no content is built.
        if (config != null) {
            //If config not null then initialize contentParent view
            contentView = new AccessibilityFocusView(context, this.promotion, config, this.promotion.hasTooltip(), layoutParams, this);

            if(config != null && config.isVisible()) {
                StyledImageView closeButton = PromotionViewFactory.createCloseButton(context, promotion.getPromotionId(), this);
                contentView.addView(closeButton);
            }

            try {
                //adding shadow to Container
                if (config != null && config.getShadow() != null) {
                    shadowView = new FrameLayout(context);
                    PromotionViewFactory.applyShadow(shadowView, this.layoutParams, config);
                    addView(shadowView);
                }
            } catch (Exception ex) {
                Logger.error("failed to add shadow " + ex.getMessage());
            }

            addView(contentView);
            applyAnimation(this.promotion.getAnimation());
        }
    }

    /**
     * Depth-first search that returns the first focused EditText; the loop condition stops once a
     * nested call finds one.
     */
    private static EditText findFocusedEditText(ViewGroup rootView){
        EditText targetFocusView = null;
        try {
            for (int i = 0; i < rootView.getChildCount() && targetFocusView == null; i++) {
                View view = rootView.getChildAt(i);
                if (view instanceof EditText && view.isFocused()) {
                    targetFocusView = (EditText) view;
                    break;
                } else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                    targetFocusView = findFocusedEditText((ViewGroup) view);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to getEditTextView" + e.getMessage());
        }
        return targetFocusView;
    }

    private void putSurveyAttribute(long elementId, Object attrValue, String elementType) {
        if (surveyAttributes == null) {
            surveyAttributes = new HashMap<>();
        }

        // Example: promotion 12, element 5 and type "text" give "survey_12_5_text"; a repeat
        // answer replaces the earlier value.
        String attributeKey = String.format(
                "survey_%d_%d_%s",
                promotion.getPromotionId(),
                elementId,
                elementType
        );

        surveyAttributes.put(attributeKey, attrValue);
    }

    /**
     * True when no widget has registered; false at the first explicit false.
     */
    private boolean areAnswersValid() {
        if (answerValidity != null) {
            Iterator<Long> answerIterator = answerValidity.keySet().iterator();
            while (answerIterator.hasNext()) {
                Long answerId = answerIterator.next();
                Boolean isValid = answerValidity.get(answerId);
                if (isValid != null && !isValid) {
                    return false;
                }
            }
        }

        return true;
    }

    private void setItemsEnabled(boolean enabled) {
        if (surveyItems != null) {
            for (WeakReference<Enableable> item : surveyItems) {
                if (item.get() != null) {
                    item.get().setIsEnabled(enabled);
                }
            }
        }
    }

    @Override
    public void onSlideClicked(int slideIdx, Integer elementId, int slideTriggerElementId) {
        if (actionListener != null) {
            actionListener.onSlideClicked(slideIdx, elementId, slideTriggerElementId);
        }
    }

    @Override
    public void onAction(long ctaId, String action, long promotionId) {
        if (actionListener != null) {
            actionListener.onAction(ctaId, action, promotionId);
        }
    }

    @Override
    public void onCtaClicked(CtaEvent event) {
        try {
            // The keyboard state is restored before the action is forwarded; the mode is set back
            // only if the saved mode was not adjust-resize, because it was only changed in that
            // case.
            PromotionDismisser.reset();
            PromotionDismisser.unregisterKeyboardListener(this);
            Activity ownerActivity = SdkCore.getInstance().getCurrentActivity();
            if (ownerActivity != null && savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                ownerActivity.getWindow().setSoftInputMode(savedSoftInputMode);
            }
        } catch (Exception ex) {
            Logger.error("failed to initialize KeyboardUtils " + ex.getMessage());
        }

        if (event.getCta() != null &&
                event.getCta().startsWith("abbi://submit") &&
                !SdkStateManager.getInstance().isConnected()) {
            if (surveyAttributes != null && !surveyAttributes.isEmpty()) {
                ABBI.setUserAttributes(surveyAttributes);
            }
        }

        if (actionListener != null) {
            actionListener.onAction(event.getCtaId(), event.getCta(), promotion.getPromotionId());
        }
    }

    @Override
    public void addEnableable(Enableable enableable) {
        if (surveyItems == null) {
            surveyItems = new ArrayList<>();
        }

        surveyItems.add(new WeakReference<Enableable>(enableable));

        // Each new item gets the current overall validity at once.
        setItemsEnabled(areAnswersValid());
    }

    @Override
    public void registerFormWidget(FormWidget formWidget) {
        //Add listener to get callback from each widget for Survey supported input type views
        formWidget.setListener(this);
        if (answerValidity == null) {
            answerValidity = new HashMap<>();
        }
        answerValidity.put(formWidget.getCtaId(), formWidget.isValid());

        // An invalid widget disables items at once; a valid one does not re-enable them, since
        // other answers may still be invalid.
        if(!formWidget.isValid()) {
            setItemsEnabled(false);
        }

        if (formWidget instanceof EditText) {
            try {
                Activity ownerActivity = SdkCore.getInstance().getCurrentActivity();
                if (ownerActivity != null) {
                    // Only the first EditText widget saves the mode, before the switch to
                    // adjust-resize.
                    if (!softInputModeSaved) {
                        savedSoftInputMode = ownerActivity.getWindow().getAttributes().softInputMode;
                        softInputModeSaved = true;
                    }
                    if(savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        ownerActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            } catch (Exception ex) {
                Logger.error("failed to get and modify SoftInputMode " + ex.getMessage());
            }

            //Register keyboard visibility callbacks - for applying shift to survey and keyboard - conflict leads to ugly UX
            PromotionDismisser.registerKeyboardListener(new WeakReference<Activity>(SdkCore.getInstance().getCurrentActivity()), this);

        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean shown) {
        try {
            if (shown) {
                Rect coords = new Rect();
                EditText focusView = findFocusedEditText(SurveyPromotionView.this);
                if (focusView != null) {
                    focusView.getGlobalVisibleRect(coords);

                    // Example: screen height 2000 and keyboard height 800 leave 1200 visible; a
                    // field bottom of 1350 gives a shift of 150, animated upward over 200 ms.
                    if (coords.bottom > ViewUtils2.getScreenSize().y - PromotionDismisser.getKeyboardHeight()) {
                        keyboardShift = coords.bottom - (ViewUtils2.getScreenSize().y - PromotionDismisser.getKeyboardHeight());
                        animate().y(getY() - keyboardShift).setDuration(200).start();
                    }
                }
            } else {
                // Moves back by the stored shift, which is zero if nothing was shifted.
                setY(getY() + keyboardShift);
                keyboardShift = 0;
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    @Override
    public void onTransferSlide(int slideIdx, Integer elementId, int slideTriggerElementId) {
        if (actionListener != null) {
            actionListener.onTransferSlide(slideIdx, elementId, slideTriggerElementId);
        }
    }

    @Override
    public void onFormValueChanged(FormWidget formWidget) {
        // A null value is neither stored nor rechecked.
        if (formWidget.getValue() == null) { //null check
            return;
        }

        putSurveyAttribute(
                formWidget.getCtaId(),
                formWidget.getValue(),
                formWidget.getType()
        );

        // Validity is only updated once a widget has registered and created the map.
        if(answerValidity != null) {
            answerValidity.put(formWidget.getCtaId(), formWidget.isValid());

            setItemsEnabled(areAnswersValid());
        }
    }
}
