/*
 * Implements a step that waits until the promotion's filter expression for that step becomes true.
 * execute finds the promotion (from DataStore when connected, otherwise from PromotionDataManager)
 * and reads the step's expression from the steps filter. It then replaces the wait functions with
 * their current true or false values and evaluates the result as JavaScript, calling onStepResult
 * when it is true and onStepCancelled otherwise. State persists across calls in conditionStates
 * and remainingSleepMs. Touch, focus and step-runner listeners set entries to true asynchronously,
 * so a later execute on the same instance can succeed where an earlier one did not.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WaitForStepTrigger implements Trigger, TouchEventDispatcher.TouchListener, TouchListeners.KeyboardToggleListener {
  private static int DEFAULT_DELAY_MS = 500;
  private static String SLEEP_FUNCTION = "SLEEP";
  private static String NEXT_STEP_FUNCTION = "NEXT_STEP_VISIBLE";
  private static String STEP_ELEMENT_FUNCTION = "STEP_ELEMENT_VISIBLE";
  private static String SCREEN_CHANGED_FUNCTION = "SCREEN_WAS_CHANGED";
  private static String SCREEN_INTERACTED_FUNCTION = "SCREEN_WAS_INTERACTED";

  private String screenName;
  /**
   * Countdown for SLEEP. It is lowered by DEFAULT_DELAY_MS on each expansion, not by measured
   * time.
   */
  private double remainingSleepMs;

  private WeakReference<StepRunner.StepCallback> callbackRef;
  private Long promotionId;
  /**
   * An absent key means that wait has not started, false means it is waiting, and true means it is
   * satisfied. STEP_ELEMENT_VISIBLE entries are keyed by the full call text.
   */
  private HashMap<String, Boolean> conditionStates;

  WaitForStepTrigger() {
    remainingSleepMs = 0;
    screenName = null;
    callbackRef = new WeakReference<>(null);
    promotionId = 0L;
    conditionStates = new HashMap<>();
  }

  // Replaces each wait function in the expression with its current true/false state
  private String expandMacros(String value) {
    String startSubstring = SLEEP_FUNCTION + "\\((.*?)\\)";
    String evaluatedValue = value;
    if (value.contains(SLEEP_FUNCTION)) {
      String subValue;

      Matcher matcher = Pattern.compile(startSubstring).matcher(value);
      while (matcher.find()) {
        if (getState(SLEEP_FUNCTION) == null) {
          subValue = matcher.group();
          String ms = extractArgument(SLEEP_FUNCTION, subValue);
          // For example, SLEEP(1.5) sets 1500 ms. With 500 subtracted on each pass, including this
          // first one, it turns true on the third expansion. Only the first call sets the
          // duration; every SLEEP match shares one countdown and subtracts another 500.
          remainingSleepMs = Double.valueOf(ms) * 1000.0;
          conditionStates.put(SLEEP_FUNCTION, false);
        }
        remainingSleepMs -= DEFAULT_DELAY_MS;
        if (remainingSleepMs <= 0) {
          conditionStates.put(SLEEP_FUNCTION, true);
        }
        // replaceFirst always replaces the leftmost remaining call, which stays in step with the
        // matcher walking the unmodified value.
        evaluatedValue = evaluatedValue.replaceFirst(startSubstring, String.valueOf(getState(SLEEP_FUNCTION)));
      }
    }

    startSubstring = NEXT_STEP_FUNCTION + "\\(\\)";
    if (evaluatedValue.contains(NEXT_STEP_FUNCTION)) {
      Promotion nextStep = null;
      // The step listener is started only once; afterwards only the stored state is read.
      if (getState(NEXT_STEP_FUNCTION) == null) {
        if (callbackRef.get() != null) {
          nextStep = callbackRef.get().currentStep();
          if (nextStep != null) {
            startStepListener(nextStep, NEXT_STEP_FUNCTION);
          }
        }
        conditionStates.put(NEXT_STEP_FUNCTION, false);
      }
      Matcher matches = Pattern.compile(startSubstring).matcher(evaluatedValue);
      while (matches.find()) {
        evaluatedValue = evaluatedValue.replaceFirst(startSubstring, String.valueOf(getState(NEXT_STEP_FUNCTION)));
      }
    }

    if (evaluatedValue.contains(STEP_ELEMENT_FUNCTION)) {
      startSubstring = STEP_ELEMENT_FUNCTION + "\\((.*?)\\)";
      Matcher matches = Pattern.compile(startSubstring).matcher(evaluatedValue);
      while (matches.find()) {
        String subValue = matches.group();
        if (getState(subValue) == null) {
          conditionStates.put(subValue, false);
          // A non-integer argument throws here. execute catches it and only logs, calling neither
          // onStepResult nor onStepCancelled.
          Integer ms = Integer.valueOf(extractArgument(STEP_ELEMENT_FUNCTION, subValue));
          PromotionFlow promo;
          if (SdkStateManager.getInstance().isConnected()) {
            promo = (PromotionFlow) DataStore.getInstance().findPromotionById(promotionId);
          } else {
            promo = (PromotionFlow) PromotionDataManager.getInstance().getPromotion(promotionId);
          }
          // If the promotion or the step is missing, no listener starts and this entry stays false
          // for good.
          if (promo != null && promo.getStepById(ms) != null) {
            Promotion getStep = promo.getStepById(ms);
            if (getStep != null) {
              startStepListener(getStep, subValue);
            }
          }
        }
        // Keys such as "STEP_ELEMENT_VISIBLE(4)" and "STEP_ELEMENT_VISIBLE(7)" are tracked
        // separately.
        evaluatedValue = evaluatedValue.replaceFirst(startSubstring, String.valueOf(getState(subValue)));
      }
    }

    startSubstring = SCREEN_CHANGED_FUNCTION + "\\(\\)";
    if (evaluatedValue.contains(SCREEN_CHANGED_FUNCTION)) {
      Matcher matches = Pattern.compile(startSubstring).matcher(evaluatedValue);
      while (matches.find()) {
        evaluatedValue = evaluatedValue.replaceFirst(startSubstring, String.valueOf(isScreenChanged()));
      }
    }

    startSubstring = SCREEN_INTERACTED_FUNCTION + "\\(\\)";
    if (evaluatedValue.contains(SCREEN_INTERACTED_FUNCTION)) {
      Matcher matches = Pattern.compile(startSubstring).matcher(evaluatedValue);
      while (matches.find()) {
        evaluatedValue = evaluatedValue.replaceFirst(startSubstring, String.valueOf(isInteracted()));
      }
    }
    return evaluatedValue;
  }

  /**
   * For example, "SLEEP(2)" with "SLEEP" takes the text from index 6 up to the last ')', giving
   * "2".
   */
  private String extractArgument(String functionName, String expression) {
    return expression.substring(functionName.length() + 1, expression.lastIndexOf(')'));
  }

  /**
   * Runs the step in a separate StepRunner. Its Host marks the expression satisfied on any action,
   * message, completion, finish or refresh. It offers no next step and ignores walkthrough end.
   */
  private void startStepListener(Promotion promotion, final String expression) {
    StepRunner promotionRunner = new StepRunner(new StepRunner.Host() {
      @Override
      public Promotion getNextStep() {
        return null;
      }

      @Override
      public void onStepAction(ActionResult result) {
        conditionStates.put(expression, true);
      }

      @Override
      public void onStepMessage() {
        conditionStates.put(expression, true);
      }

      @Override
      public void onStepDone(ActionResult result) {
        conditionStates.put(expression, true);
      }

      @Override
      public void onWalkthroughEnd(boolean walkthroughDone) {
      }

      @Override
      public void finishStep() {
        conditionStates.put(expression, true);
      }

      @Override
      public void refreshStep() {
        conditionStates.put(expression, true);
      }
    });

    promotionRunner.runStep(promotion);
  }

  /**
   * Returns null for an absent key so callers can tell "not started" from "waiting".
   */
  private Boolean getState(String expression) {
    if (!conditionStates.containsKey(expression)) {
      return null;
    }

    return conditionStates.get(expression);
  }

  /**
   * The first call registers the touch and keyboard-focus listeners and returns false. It becomes
   * true only after markDone runs.
   */
  private boolean isInteracted() {
    boolean interact = false;

    // Identity comparison works because autoboxing stores true as Boolean.TRUE.
    if (getState(SCREEN_INTERACTED_FUNCTION) == Boolean.TRUE) {
      interact = true;
    } else if (getState(SCREEN_INTERACTED_FUNCTION) == null) {
      conditionStates.put(SCREEN_INTERACTED_FUNCTION, false);
      TouchEventDispatcher.getInstance().addListener(this);
      WeakReference<Activity> activityReference = new WeakReference<>(SdkCore.getInstance().getCurrentActivity());
      TouchListeners.addToggleListener(activityReference, this);
    }
    return interact;
  }

  /**
   * The first call records the screen (the callback's current screen, otherwise the current
   * analytics view) and returns false. Later calls report whether that screen was left, and once
   * true it stays true. If neither source gives a screen, it keeps returning false.
   */
  private boolean isScreenChanged() {
    boolean changed;
    if (getState(SCREEN_CHANGED_FUNCTION) == Boolean.TRUE) {
      changed = true;
    } else {
      String currentView = AnalyticsManager.getInstance().getCurrentView();
      if (screenName != null) {
        changed = !AnalyticsManager.getInstance().isInScreen(screenName);
        conditionStates.put(SCREEN_CHANGED_FUNCTION, changed);
      } else {
        if (callbackRef.get() != null) {
          screenName = callbackRef.get().currentScreen();
        }
        if (screenName == null) {
          screenName = currentView;
        }
        changed = false;
      }
    }

    return changed;
  }

  /**
   * Unregisters both listeners, so the interaction is recorded once.
   */
  private void markDone() {
    conditionStates.put(SCREEN_INTERACTED_FUNCTION, true);
    TouchListeners.removeToggleListener(this);
    TouchEventDispatcher.getInstance().removeListener(this);
  }

  @Override
  public int getPriority() {
    return 600;
  }

  @Override
  public void execute(Promotion promotion, StepRunner.StepCallback callback) {
    try {
      this.callbackRef = new WeakReference<>(callback);
      this.promotionId = promotion.getPromotionId();
      WMPromotionObject wTPromo = null;
      if (SdkStateManager.getInstance().isConnected()) {
        wTPromo = DataStore.getInstance().findPromotionById(promotionId);
      } else {
        wTPromo = PromotionDataManager.getInstance().getPromotion(promotionId);
      }

      if (wTPromo == null) {
        Logger.error("failed to eval promotion: promoId is empty");
        callback.onStepCancelled();
        return;
      }

      boolean calledOnStepResult = false;

      // A promotion that is not a PromotionFlow throws here and is only logged.
      JSONObject stepsFilter =  ((PromotionFlow) wTPromo).getStepsFilter();
      if (stepsFilter != null) {
        String expression = stepsFilter.optString(promotion.getFilterId(), "");
        if (TextUtils.isEmpty(expression)) {
          callback.onStepCancelled();
        }

        expression = PromotionEvaluator.getInstance().parseStepExpression(expression);
        expression = expandMacros(expression);
        // A null result from parseStepExpression skips evaluation and falls through to
        // cancellation.
        if (expression != null && Boolean.parseBoolean(JsExpressionEvaluator.evaluate(expression))) {
          callback.onStepResult(null);
          calledOnStepResult = true;
        }
      }

      // With no steps filter, or an expression that is not true yet, the step is cancelled for
      // this call.
      if (!calledOnStepResult) callback.onStepCancelled();

    } catch (Exception e)  {
      Logger.error("failed to handle with wait for step " + e.getMessage());
    }
  }

  @Override
  public void onDispatchedTouch(MotionEvent motionEvent) {
    // Only the start of a touch counts, so the rest of a gesture does not call markDone again.
    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      markDone();
    }
  }

  @Override
  public void onFocusChanged(boolean hasFocus) {
    if(!hasFocus) {
      markDone();
    }
  }

  @Override
  public int getDelay() {
    // The same 500 ms is the SLEEP countdown step in expandMacros.
    return DEFAULT_DELAY_MS;
  }

  @Override
  public void onKeyboardToggled(boolean hasFocus) {

  }
}
