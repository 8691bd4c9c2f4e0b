/*
 * Evaluates a step expression that may depend on whether UI elements of promotion steps are
 * visible or exist, and delivers the final string to a callback. The constructor resolves the
 * expression once through ExpressionEvaluator. evaluate either reports it directly or collects
 * every STEP_ELEMENT_VISIBLE and STEP_ELEMENT_EXISTS step id. Each step's element is then checked,
 * on the spot or asynchronously for hybrid elements, and a boolean is recorded per id. When the
 * last pending id has a result, each call is replaced by its recorded value and the callback
 * receives the rewritten string. The callback is held weakly, so nothing is delivered once it has
 * been collected.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StepExpressionEvaluator {
    /**
     * Weak so this evaluator does not keep the receiver alive; each use rechecks get() for null.
     */
    private WeakReference<ResultCallback> callbackRef;
    private static String stepElementVisible = "STEP_ELEMENT_VISIBLE";
    private static String stepElementExists = "STEP_ELEMENT_EXISTS";
    /**
     * Ids collected from the expression that all need a result before the callback fires.
     */
    private ArrayList<Integer> pendingIds = new ArrayList<>();
    /**
     * Result per step id, filled by storeResult from both synchronous and asynchronous checks.
     */
    private HashMap<Integer, Boolean> results = new HashMap<>();
    private String expression;
    private String callbackId;
    public interface ResultCallback {
        void onResult(String result, String callbackId);
    }

    public StepExpressionEvaluator(String expression, String callbackId, ResultCallback callback) {
        callbackRef = new WeakReference<>(callback);
        this.callbackId = callbackId;
        // A null or empty expression is kept as "", which evaluate reports as "false".
        if (!TextUtils.isEmpty(expression)) {
            this.expression = ExpressionEvaluator.evaluateExpression(expression);
        }
        else {
            this.expression = "";
        }
    }

    /**
     * A step id with no recorded result reads as false.
     */
    private Boolean getResult(Integer uuid) {
        if (!results.containsKey(uuid)) {
            return false;
        }
        return results.get(uuid);
    }

    /**
     * Replaces each element call with its recorded result. The id is the text between the name and
     * the last ')': STEP_ELEMENT_VISIBLE(42) gives substring(21, 23) = "42", and the call becomes
     * true or false. A non-integer id throws NumberFormatException.
     */
    private String resolveExpression(String expression) {
        Matcher matcher;
        String tmpExpression = expression;
        String patternString = "";
        String name = "";
        if (tmpExpression.contains(stepElementVisible)) {
            patternString = stepElementVisible + "\\((.*?)\\)";
            matcher = Pattern.compile(patternString).matcher(tmpExpression);
            while (matcher.find()) {
                name = matcher.group();
                Integer uuid = Integer.valueOf(name.substring(stepElementVisible.length() + 1, name.lastIndexOf(')')));
                // replaceFirst swaps the leftmost remaining call, which is the one just matched
                // because all calls before it are already replaced.
                tmpExpression = tmpExpression.replaceFirst(patternString, String.valueOf(getResult(uuid)));
            }
        }
        if (tmpExpression.contains(stepElementExists)) {
            patternString = stepElementExists + "\\((.*?)\\)";
            matcher = Pattern.compile(patternString).matcher(tmpExpression);
            while (matcher.find()) {
                name = matcher.group();
                Integer uuid = Integer.valueOf(name.substring(stepElementExists.length() + 1, name.lastIndexOf(')')));
                tmpExpression = tmpExpression.replaceFirst(patternString, String.valueOf(getResult(uuid)));
            }
        }
        return tmpExpression;
    }

    /**
     * Looks the promotion up in DataStore while connected and in PromotionDataManager otherwise,
     * then checks the step's element: hybrid elements asynchronously, others on the spot.
     */
    private void evaluateElement(long promoId, Integer uuid, boolean visible) {
        PromotionFlow promotion;
        if (SdkStateManager.getInstance().isConnected()) {
            promotion = (PromotionFlow) DataStore.getInstance().findPromotionById(promoId);
        } else {
            promotion = (PromotionFlow) PromotionDataManager.getInstance().getPromotion(promoId);
        }
        // A null promotion, or one that is not a PromotionFlow, throws here. Steps that are
        // missing or have no element store false.
        Promotion step = promotion.getStepById(uuid);

        if (step != null && step.getElement() != null) {

            if (step.getElement().isHybrid()) {
                evaluateStepAsync(step, visible);
            }
            else {
                evaluateStep(step, visible);
            }
        }
        else {
            storeResult(uuid, false);
        }

    }

    /**
     * Looks the element up in the current activity. A visibility check needs the view to be found
     * (isFound); an existence check accepts any returned view. Errors are logged and false is
     * stored.
     */
    private void evaluateStep(Promotion step, boolean visible) {
        if (step.getElement() == null) {
            return;
        }

        FindResult result;
        boolean res = false;

        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            result = ViewFinder.findView(new WeakReference<>(activity), step.getElement(), !step.isScroll(), visible);
            if (result != null && result.getView() != null) {
                if (visible) {
                    if (result.isFound()) {
                        res = true;
                    }
                }
                else {
                    res = true;
                }

            }
        }
        catch (Exception e) {
            Logger.error(e.toString());
        }

        storeResult(step.getStepUuid(), res);
    }

    /**
     * Records one id's result and, once every pending id has one, fires the callback with the
     * resolved expression; if resolving throws, "false" is reported instead.
     */
    private void storeResult(Integer uuid, Boolean value) {
        try {
            results.put(uuid, value);

            // The callback waits until every collected id has a result. All ids are collected
            // before any step is evaluated.
            for (Integer id : pendingIds) {
                if (!results.containsKey(id)) {
                    return;
                }
            }

            // all results were resolved
            if (callbackRef.get() != null) {
                callbackRef.get().onResult(resolveExpression(expression), callbackId);
            }
        } catch (Exception e) {
            if (callbackRef.get() != null) {
                callbackRef.get().onResult(String.valueOf(false), callbackId);
            }
        }
    }
    /**
     * Parses every element call into pendingIds, kept apart as visibility or existence checks, and
     * only then evaluates them, visibility checks first. Ids are parsed as in resolveExpression,
     * so a bad id throws into evaluate's catch.
     */
    private void collectElementIds(long promoId) {
        Matcher matcher;
        String patternString = "";
        String name = "";
        ArrayList<Integer> visibleIds = new ArrayList<>();
        ArrayList<Integer> existsIds = new ArrayList<>();
        if (expression.contains(stepElementVisible)) {
            patternString = stepElementVisible + "\\((.*?)\\)";
            matcher = Pattern.compile(patternString).matcher(expression);
            while (matcher.find()) {
                name = matcher.group();
                Integer uuid = Integer.valueOf(name.substring(stepElementVisible.length() + 1, name.lastIndexOf(')')));
                pendingIds.add(uuid);
                visibleIds.add(uuid);
            }
        }
        if (expression.contains(stepElementExists)) {
            patternString = stepElementExists + "\\((.*?)\\)";
            matcher = Pattern.compile(patternString).matcher(expression);
            while (matcher.find()) {
                name = matcher.group();
                Integer uuid = Integer.valueOf(name.substring(stepElementExists.length() + 1, name.lastIndexOf(')')));
                pendingIds.add(uuid);
                existsIds.add(uuid);
            }
        }
        for (Integer uuid : visibleIds) {
            evaluateElement(promoId, uuid, true);
        }
        for (Integer uuid : existsIds) {
            evaluateElement(promoId, uuid, false);
        }
    }

    /**
     * Asks ViewFinder to look the hybrid element up and stores the outcome when its callback runs,
     * which may be later. Here an existence check needs only a non-null result, with no view
     * check. If starting the lookup throws, false is stored at once.
     */
    private void evaluateStepAsync(Promotion step, boolean visible) {
        try {
            StepElement element = step.getElement();
            if (element != null) {
                ViewFinder.findElementAsync(element, !step.isScroll(), new ViewFinder.FindCallback() {
                    @Override
                    public void onResult(FindResult result) {
                        boolean res = false;
                        if (result != null) {
                            if (visible) {
                                if (result.isFound()) {
                                    res = true;
                                }
                            } else {
                                res = true;
                            }
                        }
                        storeResult(step.getStepUuid(), res);
                    }
                });
            }
        } catch (Exception e) {
            storeResult(step.getStepUuid(), false);
            Logger.logException(e);
        }
    }

    /**
     * id is the promotion whose steps the element calls refer to. Nothing happens if the callback
     * has been collected.
     */
    public void evaluate(long id) {
        if (callbackRef.get() != null) {
            try {
                String result = String.valueOf(false);
                if (!TextUtils.isEmpty(expression)) {
                    if (expression.contains(stepElementVisible) || expression.contains(stepElementExists)) {
                        collectElementIds(id);
                        // The callback fires later from storeResult, possibly from the
                        // asynchronous lookup's callback.
                        return;
                    } else {
                        // Without element calls the pre-resolved expression is reported unchanged;
                        // an empty one is reported as "false".
                        result = expression;
                    }
                }

                // no element conditionals in the expression means that the expression does not depend on the ui
                callbackRef.get().onResult(result, callbackId);
            } catch (Exception e) {
                callbackRef.get().onResult(String.valueOf(false), callbackId);
            }
        }
    }
}
