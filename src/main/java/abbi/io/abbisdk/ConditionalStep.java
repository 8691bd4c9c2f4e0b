/*
 * Decides a conditional step's yes/no outcome from the step's filter expression. It looks up the
 * owning promotion, from DataStore when the SDK is connected and from PromotionDataManager
 * otherwise. It takes the expression stored under the step's filter id and resolves it
 * asynchronously through StepExpressionEvaluator. The resolved text is evaluated as JavaScript and
 * reported as a YesNoOutcome. A missing promotion, a missing expression or a thrown exception
 * reports a false outcome instead.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

public class ConditionalStep implements Trigger {

    /**
     * Held in a field so the evaluator stays referenced after execute returns while its callback
     * is pending; each run replaces it.
     */
    private StepExpressionEvaluator evaluator;

    ConditionalStep() {
        
    }

    /**
     * StepRunner uses this as the attempt budget; zero gives a single attempt, and this trigger
     * never cancels anyway.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public void execute(final Promotion step, final StepRunner.StepCallback callback) {
        try {

            WMPromotionObject promotion = null;

            if (SdkStateManager.getInstance().isConnected()) {
                promotion = DataStore.getInstance().findPromotionById(step.getPromotionId());
            } else {
                promotion = PromotionDataManager.getInstance().getPromotion(step.getPromotionId());
            }

            // instanceof is also false for null, so a promotion that was not found ends here with
            // a false outcome.
            if (!(promotion instanceof PromotionFlow)) {
                callback.onStepResult(new YesNoOutcome(step, false));
                return;
            }

            // The steps filter maps filter ids to expressions; the null fallback makes an absent
            // id count as no filter.
            String stepFilterExpression = ((PromotionFlow) promotion).getStepsFilter().optString(step.getFilterId(), null);
            if (TextUtils.isEmpty(stepFilterExpression)) {
                // No filter set. Continue.
                callback.onStepResult(new YesNoOutcome(step, false));
                return;
            }

            String refId = step.getFilterId();
            if (refId != null) {
                evaluator = new StepExpressionEvaluator(stepFilterExpression, refId, new StepExpressionEvaluator.ResultCallback() {
                    @Override
                    public void onResult(String expression, String stepId) {
                        if (expression != null && !TextUtils.isEmpty(expression)) {
                            // Boolean.parseBoolean is true only for "true" in any letter case, so
                            // a result such as "1" or "yes" gives a false outcome.
                            YesNoOutcome outcome = new YesNoOutcome(step, Boolean.parseBoolean(JsExpressionEvaluator.evaluate(expression)));
                            callback.onStepResult(outcome);
                        } else {
                            YesNoOutcome outcome = new YesNoOutcome(step, false);
                            callback.onStepResult(outcome);
                        }
                    }
                });

                // Resolution is keyed by promotion id, and the outcome arrives later through the
                // callback above.
                evaluator.evaluate(step.getPromotionId());
            }
        } catch (Exception e) {
            // Failures report a false outcome rather than cancelling, so the flow branches instead
            // of StepRunner retrying.
            callback.onStepResult(new YesNoOutcome(step, false));
        }
    }
}
