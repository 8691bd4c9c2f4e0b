/*
 * Evaluates promotion condition expressions. parseStepExpression, while the SDK reports a
 * connection, first rewrites app, view, element, campaign and goal condition calls to the literal
 * true, then hands the string to ExpressionEvaluator. evalPromotionFilter2 looks up a promotion's
 * filter expression in a context object, loaded once from preferences or set from outside. It
 * resolves that expression with ExpressionEvaluator and runs the result through
 * JsExpressionEvaluator to get a boolean. A single shared instance holds the cached context.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionEvaluator {
    /**
     * Cached context, loaded by getPromotionContext on first use or replaced by
     * setPromotionContext; once set, stored preferences are not read again.
     */
    private AppConfig promotionContext;

    private static PromotionEvaluator instance;
    private static final Object lock = new Object();

    private PromotionEvaluator() {

    }

    /**
     * Lazily creates the single instance; the inner null check under the lock stops two threads
     * from both constructing it.
     */
    public static PromotionEvaluator getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PromotionEvaluator();
                }
            }
        }
        return instance;
    }

    // Replaces every app, view, element, campaign and goal condition with "true"
    static String replaceConditions(String expression) {
        Matcher matcher;
        String tmpExpression = expression;
        try {
            // Each block counts matches with a Matcher and performs one replaceFirst per match on
            // tmpExpression, so every occurrence becomes true. The first four blocks match against
            // the original expression; if it holds more matches than remain, the extra
            // replaceFirst calls change nothing.
            if (expression.contains("APP_PUBLIC")) {
                // Example: APP_PUBLIC(version) == '2' becomes true. The argument cannot contain
                // whitespace, and only != or == followed by a quoted value is matched.
                matcher = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'").matcher(expression);
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }
            // contains("APP") is also true for APP_PUBLIC, but the pattern needs "APP(" directly,
            // so APP_PUBLIC calls are not matched here.
            if (expression.contains("APP")) {
                matcher = Pattern.compile("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'").matcher(expression);
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }
            // The negated form is replaced before VISITED_VIEW so the leading ! goes with it; in
            // the other order !VISITED_VIEW(x) would become !true.
            if (expression.contains("!VISITED_VIEW")) {
                matcher = Pattern.compile("!VISITED_VIEW\\((.*?)\\)").matcher(expression);
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("!VISITED_VIEW\\((.*?)\\)", "true");
                }
            }
            if (expression.contains("VISITED_VIEW")) {
                matcher = Pattern.compile("VISITED_VIEW\\((.*?)\\)").matcher(expression);
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("VISITED_VIEW\\((.*?)\\)", "true");
                }
            }
            // From here on matching runs on the trimmed, partly rewritten string, so only calls
            // still present are counted.
            if (tmpExpression.contains("ELEMENT_WAS_INTERACTED")) {
                matcher = Pattern.compile("ELEMENT_WAS_INTERACTED\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("ELEMENT_WAS_INTERACTED\\((.*?)\\)", "true");
                }
            }
            // ELEMENT_WAS_INTERACTED( cannot match inside ELEMENT_WAS_NOT_INTERACTED(, so the
            // order of these two blocks does not matter.
            if (tmpExpression.contains("ELEMENT_WAS_NOT_INTERACTED")) {
                matcher = Pattern.compile("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("ELEMENT_WAS_SHOWN")) {
                matcher = Pattern.compile("ELEMENT_WAS_SHOWN\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("ELEMENT_WAS_SHOWN\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("ELEMENT_WAS_NOT_SHOWN")) {
                matcher = Pattern.compile("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("CAMPAIGN_WAS_INTERACTED_IN_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)", "true");
                }
            }
            // The _IN_SESSION patterns need "_IN_SESSION(" directly, so they leave the
            // _IN_PREVIOUS_SESSION calls for these blocks.
            if (tmpExpression.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION")) {
                matcher = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }
            if (tmpExpression.contains("GOAL_COUNT")) {
                // Matches a comparison such as GOAL_COUNT(signup) > 3. The operand group is
                // greedy, so it extends to the last digit after the operator on that line.
                matcher = Pattern.compile("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*[0-9])").matcher(tmpExpression.trim());
                while (matcher.find()) {
                    tmpExpression = tmpExpression.replaceFirst("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*[0-9])", "true");
                }
            }

        } catch (Exception e) {
            // On an exception the partly rewritten string is returned; a null expression throws at
            // the first contains and null is returned.
            Logger.error(e.getMessage());
        }

        return tmpExpression;
    }

    /**
     * Returns the promotion's entry from the cached context, loading the context from the stored
     * local-notifications context string on first use. Any failure, including a missing stored
     * string, returns an empty object.
     */
    private JSONObject getPromotionContext(long promoId) {
        try {
            if (promotionContext == null) {
                String promotionContextString = (String)SdkPreferences.getInstance().getStoredObject(SdkPreferences.sdkPrefsName, "abbi.io.local_notifications.ctx");
                JSONObject promotionContextJson = new JSONObject(promotionContextString);
                promotionContext = new AppConfig(promotionContextJson);
            }
            return promotionContext.getPromotionData(promoId);
        } catch (Exception ex) {
            Logger.error("getPromotionContextJsonObject() error: %s", ex.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Returns the evaluated expression string, or "" if evaluation throws. Condition calls are
     * replaced with true only while connected; offline, ExpressionEvaluator receives them
     * unchanged.
     */
    public String parseStepExpression(String expression) {
        String result = "";
        try {
            Logger.verbose("Eval promotion expression");

            if (SdkStateManager.getInstance().isConnected()) {
                expression = replaceConditions(expression);
            }

            result = ExpressionEvaluator.evaluateExpression(expression);
        } catch (Exception ex) {
            Logger.error("parsedStepExpression() error: %s", ex.getMessage());
        }
        return result;
    }

    /**
     * Replaces the cached context, so later lookups skip the stored preferences.
     */
    public void setPromotionContext(AppConfig context) {
        promotionContext = context;
    }

    /**
     * Returns true when the promotion's filter has no expression, otherwise the boolean result of
     * the evaluated expression; any error gives false.
     */
    public boolean evalPromotionFilter2(long promoId) {
        try {
            Logger.verbose(String.format("Eval promotion expression: %s", promoId));
            JSONObject promotionContextJsonObject = getPromotionContext(promoId);
            if (promotionContextJsonObject != null) {
                JSONObject filterObject = promotionContextJsonObject.optJSONObject("filter");
                // A context with no filter object leaves filterObject null, so this line throws
                // and the catch returns false, not true.
                String expression = filterObject.optString("expression", null);
                if (TextUtils.isEmpty(expression)) {
                    // empty expression means true, so promotion can be shown
                    return true;
                }
                String expressionWithResolvedEvents = ExpressionEvaluator.evaluateExpression(expression);
                // Boolean.parseBoolean accepts only "true", ignoring case, so any other evaluator
                // output, including null, counts as false.
                return Boolean.parseBoolean(JsExpressionEvaluator.evaluate(expressionWithResolvedEvents));
            } else {
                Logger.error("failed to eval promotion: promoId is empty");
            }
        } catch (Exception ex) {
            Logger.error("evalPromotionFilter() error: %s", ex.getMessage());
        }
        return false;
    }
}
