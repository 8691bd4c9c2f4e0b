/*
 * Rewrites a rule expression string by replacing function-call tokens such as APP(...), ABBI(...),
 * VIEW(...), ELEMENT_*(...), CAMPAIGN_*(...), GOAL_*(...), SCHEDULE(...) and TIME_METRIC(...) with
 * literals read from session, analytics, element-state, CTA, goal and preference singletons.
 * evaluateExpression makes one regex pass per function name in a fixed order and hands each
 * matched token to a helper. Each helper takes the argument with extractInnerExpression and keeps
 * any text after the token's last ')' with appendTrailingText. Helpers return bare numbers and
 * booleans, single-quoted strings, or an empty string when a value can't be read. The public
 * find/extract methods resolve one token kind outside the full pass and return the value of the
 * last match.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressionEvaluator {

    /**
     * Gives the milliseconds since the stored user.last_session_end_ts; for example, now 10000 and
     * a stored 4000 give "6000". A missing or empty stored value gives "0".
     */
    private static String timeSinceLastSession() {
        Long currentTimeMs = System.currentTimeMillis();
        Long lastSessionTimeMs;
        String tmp = "0";
        try {
            String lastSessionDtString = SdkPreferences.getInstance().getUserString(SdkPreferences.appPackageName, "user.last_session_end_ts");

            if (lastSessionDtString == null || lastSessionDtString.isEmpty()) {
                return tmp;
            } else {
                lastSessionTimeMs = Long.parseLong(lastSessionDtString);
                return Long.toString(currentTimeMs - lastSessionTimeMs);
            }
        } catch (Exception e) {
        }
        // Reached only when reading or parsing threw, for example on a non-numeric stored
        // timestamp, so such failures also yield "0".
        return tmp;
    }

    /**
     * Each block counts matches with m.find() and replaces the first remaining occurrence in
     * output with the value for the current match. The two stay aligned because every earlier
     * occurrence has already left output, so the nth find is the current first one. Patterns are
     * lazy, so an argument ends at its first ')'. Example: with user attribute age an Integer 25
     * and view Home seen, "VISITED_VIEW(Home) && APP(age) > 18" becomes "true && 25 > 18".
     */
    public static String evaluateExpression(String expression) {
        String output = expression;
        Matcher m;

        // This pass and the APP, ABBI, !VISITED_VIEW, SCHEDULE and TIME_METRIC passes search the
        // original expression rather than output, so the alignment holds only while no inserted
        // value contains the same token.
        if (expression.contains("APP_PUBLIC")) {
            m = Pattern.compile("APP_PUBLIC\\((.*?)\\)").matcher(expression);
            while (m.find()) {
                // In a replaceFirst replacement, '$' and '\' are special, so the resolved value
                // is quoted to be inserted literally.
                output = output.replaceFirst("APP_PUBLIC\\((.*?)\\)", Matcher.quoteReplacement(resolvePublicValue(m.group())));
            }
        }

        // The pattern needs '(' directly after APP, so APP_PUBLIC( tokens are not matched here
        // even though the contains check is true for them.
        if (expression.contains("APP")) {
            m = Pattern.compile("APP\\((.*?)\\)").matcher(expression);
            while (m.find()) {
                output = output.replaceFirst("APP\\((.*?)\\)", Matcher.quoteReplacement(resolveAppValue(m.group())));
            }
        }

        // An unknown ABBI name or a failed lookup inserts an empty string.
        if (expression.contains("ABBI")) {
            m = Pattern.compile("ABBI\\((.*?)\\)").matcher(expression);
            while (m.find()) {
                output = output.replaceFirst("ABBI\\((.*?)\\)", Matcher.quoteReplacement(resolveAbbiValue(m.group())));
            }
        }


        // Negated forms are replaced first and wrapped as NOT(true) or NOT(false), so the plain
        // pass below no longer sees them. VISITED_VIEW also runs before VIEW because VIEW\\(
        // matches the tail of VISITED_VIEW(.
        if (expression.contains("!VISITED_VIEW")) {
            m = Pattern.compile("!VISITED_VIEW\\((.*?)\\)").matcher(expression);
            while (m.find()) {
                output = output.replaceFirst("!VISITED_VIEW\\((.*?)\\)", "NOT(" + evaluateViewState("!VISITED_VIEW", m.group(), true) + ")");
            }
        }

        // Searches output, where the negated tokens have already become NOT(...).
        if (expression.contains("VISITED_VIEW")) {
            m = Pattern.compile("VISITED_VIEW\\((.*?)\\)").matcher(output);
            while (m.find()) {
                output = output.replaceFirst("VISITED_VIEW\\((.*?)\\)", evaluateViewState("VISITED_VIEW", m.group(), true));
            }
        }

        // As with the visited pair, !VIEW must be consumed before the VIEW pass, which would
        // otherwise match inside it and leave a stray '!'.
        if (output.contains("!VIEW")) {
            m = Pattern.compile("!VIEW\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("!VIEW\\((.*?)\\)", "NOT(" + evaluateViewState("!VIEW", m.group(), false) + ")");
            }
        }
        // The false flag passed to evaluateViewState makes VIEW ask isInView2 instead of the
        // hasSeenView history used by VISITED_VIEW.
        if (output.contains("VIEW")) {
            m = Pattern.compile("VIEW\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("VIEW\\((.*?)\\)", evaluateViewState("VIEW", m.group(), false));
            }
        }

        // No ELEMENT_* pattern can match another's token, because each needs '(' right after its
        // full name, and each pass inserts only "true" or "false", so these passes don't depend on
        // each other's order.
        if (output.contains("ELEMENT_CURRENTLY_SHOWN")) {
            m = Pattern.compile("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_CURRENTLY_SHOWN", m.group()));
            }
        }

        if (output.contains("ELEMENT_CURRENTLY_NOT_SHOWN")) {
            m = Pattern.compile("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_CURRENTLY_NOT_SHOWN", m.group()));
            }
        }

        if (output.contains("ELEMENT_IS_EXISTS")) {
            m = Pattern.compile("ELEMENT_IS_EXISTS\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_IS_EXISTS\\((.*?)\\)", evaluateElementState("ELEMENT_IS_EXISTS", m.group()));
            }
        }

        if (output.contains("ELEMENT_IS_NOT_EXISTS")) {
            m = Pattern.compile("ELEMENT_IS_NOT_EXISTS\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_IS_NOT_EXISTS\\((.*?)\\)", evaluateElementState("ELEMENT_IS_NOT_EXISTS", m.group()));
            }
        }


        if (output.contains("ELEMENT_WAS_INTERACTED")) {
            m = Pattern.compile("ELEMENT_WAS_INTERACTED\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_WAS_INTERACTED\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_INTERACTED", m.group()));
            }
        }

        if (output.contains("ELEMENT_WAS_NOT_INTERACTED")) {
            m = Pattern.compile("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_NOT_INTERACTED", m.group()));
            }
        }

        if (output.contains("ELEMENT_IS_INTERACTED")) {
            m = Pattern.compile("ELEMENT_IS_INTERACTED\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_IS_INTERACTED\\((.*?)\\)", evaluateElementState("ELEMENT_IS_INTERACTED", m.group()));
            }
        }

        if (output.contains("ELEMENT_WAS_SHOWN")) {
            m = Pattern.compile("ELEMENT_WAS_SHOWN\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_WAS_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_SHOWN", m.group()));
            }
        }

        if (output.contains("ELEMENT_WAS_NOT_SHOWN")) {
            m = Pattern.compile("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)", evaluateElementState("ELEMENT_WAS_NOT_SHOWN", m.group()));
            }
        }

        // Shown checks go to AnalyticsManager and need a numeric campaign id; interaction checks
        // go to CtaTracker and take a bracketed id list.
        if (output.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_SHOWN_IN_SESSION", m.group()));
            }
        }

        if (output.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", m.group()));
            }
        }

        if (output.contains("CAMPAIGN_WAS_INTERACTED_IN_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_INTERACTED_IN_SESSION", m.group(), CtaTracker.getInstance()));
            }
        }

        if (output.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", m.group(), CtaTracker.getInstance()));
            }
        }

        if (output.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", m.group()));
            }
        }

        if (output.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignShown("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", m.group()));
            }
        }

        if (output.contains("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", m.group(), CtaTracker.getInstance()));
            }
        }

        if (output.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION")) {
            m = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", evaluateCampaignInteraction("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", m.group(), CtaTracker.getInstance()));
            }
        }


        // GOAL_COUNT inserts a bare count and GOAL_REACHED a count followed by its operator and
        // value; both insert -1 on failure.
        if (output.contains("GOAL_COUNT")) {
            m = Pattern.compile("GOAL_COUNT\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("GOAL_COUNT\\((.*?)\\)", evaluateGoal("GOAL_COUNT", m.group(), GoalsManager.getInstance()));
            }
        }

        if (output.contains("GOAL_REACHED")) {
            m = Pattern.compile("GOAL_REACHED\\((.*?)\\)").matcher(output.trim());
            while (m.find()) {
                output = output.replaceFirst("GOAL_REACHED\\((.*?)\\)", evaluateGoal("GOAL_REACHED", m.group(), GoalsManager.getInstance()));
            }
        }

        // A malformed SCHEDULE or TIME_METRIC argument inserts an empty string.
        if (expression.contains("SCHEDULE")) {
            m = Pattern.compile("SCHEDULE\\((.*?)\\)").matcher(expression);

            while (m.find()) {
                output = output.replaceFirst("SCHEDULE\\((.*?)\\)", parseSchedule(m.group()));
            }
        }

        if (expression.contains("TIME_METRIC")) {
            m = Pattern.compile("TIME_METRIC\\((.*?)\\)").matcher(expression);

            while (m.find()) {
                output = output.replaceFirst("TIME_METRIC\\((.*?)\\)", parseTime(m.group()));
            }
        }
        return output;
    }

    /**
     * Returns the text between the function name's opening parenthesis and the last closing parenthesis.
     */

    protected static String extractInnerExpression(String matchString, String expression) {
        // Example: matchString "VIEW" with expression "VIEW(Home)" takes the substring from index
        // 5 up to the final ')', giving "Home". Without a ')' the end index is -1 and substring
        // throws.
        return expression.substring((matchString.length() + 1), expression.lastIndexOf(41));
    }

    /**
     * Returns the evaluated goal count, or -1 when it can't be evaluated.
     */

    protected static String evaluateGoal(String matchString, String expression, GoalsManager goalsManager) {
        String innerExp;

        try {
            innerExp = extractInnerExpression(matchString, expression);

            switch (matchString) {
                case "GOAL_COUNT":

                    // Example: GOAL_COUNT(purchase) with three recorded purchase events gives "3".
                    return appendTrailingText(String.valueOf(goalsManager.countGoalEvents(innerExp)), expression);

                case "GOAL_REACHED":
                    try {
                        // The argument is decoded by ViewUtils.decodeBase64Json into an object
                        // carrying name, session, operator, value and an optional attributes
                        // array.
                        JSONObject goalJson = ViewUtils.decodeBase64Json(extractInnerExpression("GOAL_REACHED", expression));
                        // [{key,operator,value}, ...]

                        if (goalJson != null) {
                            String goalName = goalJson.optString("name");
                            String timePeriod = goalJson.optString("session");
                            JSONArray goalAttributes = goalJson.optJSONArray("attributes");

                            // Operator and value are not applied here but appended as text; for
                            // example, count 3 with operator ">=" and value "2" gives "3 >= 2".
                            String summaryEvalText = " " + goalJson.optString("operator") + " " + goalJson.optString("value");

                            if (goalAttributes != null) {
                                // Only the first attribute filters the count; an empty array
                                // throws, which the inner catch logs before control falls through
                                // to -1.
                                JSONObject goalAttribute = (JSONObject) goalAttributes.get(0);

                                return appendTrailingText(
                                        String.valueOf(goalsManager.countValidGoalAttributes(goalName, timePeriod,
                                                goalAttribute.optString("key"), goalAttribute.optString("operator"), goalAttribute.optString("value")))
                                                + summaryEvalText, expression);
                            } else {
                                // Without an attributes array the count is taken with a null key,
                                // operator and value.
                                return appendTrailingText(String.valueOf(goalsManager.countValidGoalAttributes(goalName, timePeriod, null, null, null)) + summaryEvalText, expression);
                            }
                        }
                    } catch (Exception e) {
                        // After this catch, and also when goalJson is null, control leaves the
                        // switch and reaches the -1 return.
                        Logger.error("Failed to handle with " + matchString + " " + e.getMessage());
                    }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // Also the result for any matchString other than the two handled names.
        return appendTrailingText(String.valueOf(-1), expression);
    }

    protected static String evaluateCampaignInteraction(String matchString, String expression, CtaTracker ctatracker) {
        // The argument holds a bracketed id list; each id in turn replaces the whole bracket, and
        // the resulting string is handed to CtaTracker. Example: argument "c_[12, 34]" is checked
        // as "c_12" and then "c_34".
        String innerExp;
        String[] multiSelectParms;

        try {
            innerExp = extractInnerExpression(matchString, expression);
            // An argument without '[' and ']' makes substring throw, and the catch then returns
            // "false" for every function, negated ones included.
            String multiSelectInnerExp = extractBracketContent(innerExp);
            // String.split drops trailing empty parts but keeps inner ones, so "12,,34" yields an
            // empty middle id and "[]" yields a single empty id.
            multiSelectParms = multiSelectInnerExp.split(",");
            String baseMultiSelectInnerExp = "[" + multiSelectInnerExp + "]";

            switch (matchString) {
                // Positive forms act as an OR: the first triggered id returns "true", empty ids
                // are skipped, and when none is triggered the break leads to the final "false".
                case "CAMPAIGN_WAS_INTERACTED_IN_SESSION":
                    for (String campaignId : multiSelectParms) {
                        if (!TextUtils.isEmpty(campaignId)) {
                            if (ctatracker.isTriggeredThisSession(innerExp.replace(baseMultiSelectInnerExp, campaignId.trim()))) {
                                return appendTrailingText(String.valueOf(true), expression);
                            }
                        }
                    }
                    break;

                // Negated forms return "true" only when every id is non-empty and untriggered; an
                // empty id, as from "[]", gives "false".
                case "CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION":
                    for (String campaignId : multiSelectParms) {
                        if (TextUtils.isEmpty(campaignId) || ctatracker.isTriggeredThisSession(innerExp.replace(baseMultiSelectInnerExp, campaignId.trim()))) {
                            return appendTrailingText(String.valueOf(false), expression);
                        }
                    }
                    return appendTrailingText(String.valueOf(true), expression);

                case "CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION":
                    for (String campaignId : multiSelectParms) {
                        if (!TextUtils.isEmpty(campaignId)) {
                            if (ctatracker.wasTriggeredPreviousSession(innerExp.replace(baseMultiSelectInnerExp, campaignId.trim()))) {
                                return appendTrailingText(String.valueOf(true), expression);
                            }
                        }
                    }
                    break;

                case "CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION":
                    for (String campaignId : multiSelectParms) {
                        if (TextUtils.isEmpty(campaignId) || ctatracker.wasTriggeredPreviousSession(innerExp.replace(baseMultiSelectInnerExp, campaignId.trim()))) {
                            return appendTrailingText(String.valueOf(false), expression);
                        }
                    }
                    return appendTrailingText(String.valueOf(true), expression);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // Reached when a positive form finds no triggered id, after an exception, or for an
        // unknown matchString.
        return appendTrailingText(String.valueOf(false), expression);
    }

    /**
     * Returns "true" or "false" plus any text after the last ')': visitedView selects
     * AnalyticsManager.hasSeenView, otherwise isInView2. Negated callers wrap the result in
     * NOT(...) themselves, so viewFunc only sets how many leading characters are skipped, for
     * example 14 for "!VISITED_VIEW(x)".
     */
    private static String evaluateViewState(String viewFunc, String expression, boolean visitedView) {
        String innerExp = extractInnerExpression(viewFunc, expression);
        String output = "";
        boolean wasInView;

        AnalyticsManager analyticsManagerInstance = AnalyticsManager.getInstance();

        if (visitedView) {
            wasInView = analyticsManagerInstance.hasSeenView(innerExp);
        } else {
            wasInView = analyticsManagerInstance.isInView2(innerExp);
        }

        Logger.debug("Eval : parseView : wasInView " + visitedView + ",innerExp " + innerExp + " , val =" + wasInView);
        output = String.valueOf(wasInView);

        // get everything after the parameter , return value or value + extension
        return appendTrailingText(output, expression);
    }


    /**
     * Looks up the StepState for the argument and maps the function name to one of its flags. The
     * CURRENTLY_SHOWN, IS_EXISTS, WAS_INTERACTED and WAS_SHOWN pairs read isDismissed,
     * isSuppressed, isPaused and isSkipped, and the two members of each pair give opposite
     * results. ELEMENT_IS_INTERACTED has no negated partner and reads consumePending.
     */
    private static String evaluateElementState(String func, String expression) {
        String innerExp = extractInnerExpression(func, expression);


        String output = "";
        StepState step;

        ElementStateManager elementStateMgrInstance = ElementStateManager.getInstance();

        step = elementStateMgrInstance.getElementState(innerExp);

        // With no stored state every function gives "false", negated ones included, so a NOT form
        // and its partner can both be false.
        if (step != null) {

            switch (func) {
                case "ELEMENT_CURRENTLY_NOT_SHOWN":
                    output = String.valueOf(step.isDismissed() == false);
                    break;
                case "ELEMENT_CURRENTLY_SHOWN":
                    output = String.valueOf(step.isDismissed() == true);
                    break;
                case "ELEMENT_IS_NOT_EXISTS":
                    output = String.valueOf(step.isSuppressed() == false);
                    break;
                case "ELEMENT_IS_EXISTS":
                    output = String.valueOf(step.isSuppressed() == true);
                    break;
                case "ELEMENT_WAS_NOT_INTERACTED":
                    output = String.valueOf(step.isPaused() == false);
                    break;
                case "ELEMENT_WAS_INTERACTED":
                    if (step.isPaused() == true) {
                        Logger.debug("Element Interaction show promotion :  %s", step.getData() != null ? step.getData() : "");
                        output = String.valueOf(true);
                    } else {
                        output = String.valueOf(false);
                    }
                    break;
                case "ELEMENT_IS_INTERACTED":
                    if (step.consumePending() == true) {
                        Logger.debug("Element Is Interaction show promotion :  %s", step.getData() != null ? step.getData() : "");
                        output = String.valueOf(true);
                    } else {
                        output = String.valueOf(false);
                    }
                    break;
                case "ELEMENT_WAS_SHOWN":
                    if (step.isSkipped() == true) {
                        Logger.debug("Element ELEMENT_WAS_SHOWN show promotion :  %s", step.getData() != null ? step.getData() : "");
                        output = String.valueOf(true);
                    } else {
                        output = String.valueOf(false);
                    }
                    break;
                case "ELEMENT_WAS_NOT_SHOWN":
                    if (step.isSkipped() == false) {
                        Logger.debug("Element ELEMENT_WAS_NOT_SHOWN show promotion :  %s", step.getData() != null ? step.getData() : "");
                        output = String.valueOf(true);
                    } else {
                        output = String.valueOf(false);
                    }
                    break;
                // Reached only for a name with no case; within this class the method is called
                // only from evaluateExpression's ELEMENT_* passes.
                default:
                    output = String.valueOf(false);
                    break;
            }
        } else {
            Logger.info("parseElement() no WMElementStateData found.");
            output = String.valueOf(false);
        }
        // get everything after the parameter , return value or value + extension
        return appendTrailingText(output, expression);


    }

    /**
     * Resolves APP_PUBLIC tokens outside the full pass. [^\\s]+ is greedy, so the argument runs to
     * the last ')' before whitespace and may hold nested parentheses, for example
     * APP_PUBLIC(getSharedPreferences("p","k")). With several tokens the last one's value is
     * returned, and with none the result is "".
     */
    public static String findPublicAppValue(String input) {
        String output = "";
        if (input.contains("APP_PUBLIC")) {
            Matcher m = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)").matcher(input);
            while (m.find()) {
                output = resolvePublicValue(m.group());
            }
        }
        return output;
    }


    /**
     * The argument must parse as a long; otherwise NumberFormatException leaves this method and
     * evaluateExpression, as neither catches it. Current-session forms use hasPromoSeenSince and
     * previous-session forms hasPromoNotSeenSince, each negated for its NOT partner.
     */
    private static String evaluateCampaignShown(String func, String expression) {
        String campaignId = extractInnerExpression(func, expression);
        long tmpCampaignId = Long.parseLong(campaignId);
        String output = "";

        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();

        switch (func) {
            case "CAMPAIGN_WAS_SHOWN_IN_SESSION":
                output = String.valueOf(analyticsManager.hasPromoSeenSince(tmpCampaignId));
                break;
            case "CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION":
                output = String.valueOf(!analyticsManager.hasPromoSeenSince(tmpCampaignId));
                break;

            case "CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION":
                output = String.valueOf(analyticsManager.hasPromoNotSeenSince(tmpCampaignId));
                break;
            case "CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION":
                output = String.valueOf(!analyticsManager.hasPromoNotSeenSince(tmpCampaignId));
                break;
            default:
                output = String.valueOf(false);
        }

        return appendTrailingText(output, expression);
    }

    /**
     * Same last-match-wins scan as findPublicAppValue, for APP tokens; APP_PUBLIC( is not matched
     * because '(' must follow APP directly.
     */
    public static String extractAppValue(String input) {
        String userValue = "";
        if (input.contains("APP")) {
            userValue = "";
            Matcher m = Pattern.compile("APP\\(([^\\s]+)\\)").matcher(input);
            while (m.find()) {
                userValue = resolveAppValue(m.group());
            }
        }
        return userValue;
    }

    /**
     * Takes a whole APP_PUBLIC(...) token, strips the name and outer parentheses, and resolves the
     * rest with resolveStoredValue.
     */
    private static String resolvePublicValue(String innerExp) {
        return resolveStoredValue(extractInnerExpression("APP_PUBLIC", innerExp));
    }

    /**
     * Reads the named user attribute. Only Integer and Boolean values stay bare, so a Long 5 gives
     * "'5'" here while resolveStoredValue would give "5". A null or empty value, or any exception,
     * gives "".
     */
    private static String resolveAppValue(String input) {
        String output = "";
        try {
            String parameter = extractInnerExpression("APP", input);
            Map<String, Object> userAttr = SessionManager.getInstance().getUserAttributes().getAttributes();
            Object valObj = userAttr.get(parameter);
            String tmp = null;
            if (valObj != null) {
                tmp = valObj.toString();
            }

            if (!TextUtils.isEmpty(tmp)) {
                output = (valObj instanceof Integer || valObj instanceof Boolean) ? tmp : "'" + tmp + "'";
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return output;
    }

    /**
     * Maps an ABBI(name) token to a session or analytics value. Counts and durations stay bare and
     * keep trailing text, most flags and names are lower-cased and single-quoted, and
     * is_push_enabled is lower-cased without quotes. In a case without a null check, a null from
     * the getter throws on toLowerCase and the catch returns "", the same result as an unknown
     * name.
     */
    private static String resolveAbbiValue(String input) {
        String output = "";
        String tmp;
        String tmp2;
        String parameter;
        try {
            parameter = extractInnerExpression("ABBI", input);
            switch (parameter) {
                case "sessions_cnt":
                    if (PromotionDataManager.getInstance().getPromoConfig() != null) {
                        // A null count becomes an empty string instead of the text "null".
                        tmp = SessionManager.getInstance().getSessionCount();
                        output = appendTrailingText(tmp == null ? "" : tmp, input);
                        break;
                    }
                    // without a promotion config, falls back to the session duration
                case "session_duration":
                    tmp = String.valueOf(SessionManager.getInstance().getSessionDuration());
                    output = appendTrailingText(tmp, input);
                    break;
                case "user_pdr":
                    output = appendTrailingText(SessionManager.getInstance().getQuotedUserPdr(), input);
                    break;
                case "place":
                    output = appendTrailingText(SessionManager.getInstance().getQuotedCarrierName(), input);
                    break;
                case "app_was_used":
                    // Milliseconds since the last stored session end, or "0" when none is stored.
                    output = appendTrailingText(timeSinceLastSession(), input);
                    break;
                case "time_on_screen":
                    String temp2 = String.valueOf(AnalyticsManager.getInstance().getViewDuration());
                    output = appendTrailingText(temp2, input);
                    break;
                case "is_camera_enabled":
                    tmp2 = SessionManager.getInstance().getCameraEnabled();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "is_location_enabled":
                    tmp2 = SessionManager.getInstance().getLocationEnabled();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "is_contacts_enabled":
                    tmp2 = SessionManager.getInstance().getContactsEnabled();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "device_orientation":
                    tmp2 = SessionManager.getInstance().getOrientationName();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "locale":
                    tmp2 = SessionManager.getInstance().getLocale();
                    // locale, app_user_id and did turn a null value into ''.
                    output = "'" + (tmp2 == null ? "" : tmp2).toLowerCase() + "'";
                    break;
                case "network":
                    tmp2 = SessionManager.getInstance().getNetwork();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "appvid":
                    tmp2 = SessionManager.getInstance().getAppVersion();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "osid":
                    tmp2 = SessionManager.getInstance().getOsVersion();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "accessibility":
                    tmp2 = SessionManager.getInstance().getAccessibilityState();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "is_push_enabled":
                    tmp2 = SessionManager.getInstance().getIsPushEnabled();
                    output = tmp2.toLowerCase();
                    break;
                case "is_biometric_enabled":
                    tmp2 = SessionManager.getInstance().getBiometricState();
                    output = "'" + tmp2.toLowerCase() + "'";
                    break;
                case "app_user_id":
                    tmp2 = SessionManager.getInstance().getAppUserId();
                    output = "'" + (tmp2 == null ? "" : tmp2).toLowerCase() + "'";
                    break;
                case "did":
                    tmp2 = SessionManager.getInstance().getDeviceModel();
                    output = "'" + (tmp2 == null ? "" : tmp2).toLowerCase() + "'";
                    break;
                default:
                    output = "";
            }
        } catch (Exception e) {
            Logger.error("Failed to parse ABBI Expression : " + input + " , ERR " + e.getLocalizedMessage());
            return "";
        }
        return output;
    }

    /**
     * Example: "SCHEDULE(1000,2000)" gives "true" for any current time from 1000 to 2000 ms
     * inclusive. A missing or non-numeric bound throws, is logged, and yields "".
     */
    private static String parseSchedule(String expression) {

        // start and end of the schedule, in epoch milliseconds
        try {
            String innerExp = extractInnerExpression("SCHEDULE", expression);
            String[] scheduleBoundaries = innerExp.split(",");

            long currentTime = System.currentTimeMillis();

            boolean check = (currentTime >= Long.parseLong(scheduleBoundaries[0])) && (currentTime <= Long.parseLong(scheduleBoundaries[1]));

            return String.valueOf(check);

        } catch (Exception e) {
            Logger.error("Failed to parseSchedule : " + expression + " , ERR " + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Indexes the flag string by hour of the week in the default time zone. weekday is DAY_OF_WEEK
     * - 1, so Sunday is 0, and the index is weekday * 24 + hour; for example, Tuesday at 14:xx
     * gives 2 * 24 + 14 = 62.
     */
    private static String parseTime(String expression) {
        // one '0' or '1' flag per hour of the week (7 * 24 = 168)
        try {
            String innerExp = extractInnerExpression("TIME_METRIC", expression);
            // Any other length gives "false" rather than the "" returned on an exception.
            if (innerExp.length() == 168) {
                Calendar calendar = Calendar.getInstance();
                int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                Logger.debug("innerExp - " + innerExp);
                Logger.debug("weekday*24 - " + (weekday * 24));
                Logger.debug("hour - " + hour);
                Logger.debug("(innerExp.charAt((weekday*24)+hour))) - " + innerExp.charAt((weekday * 24) + hour));

                // 49 is the char code of '1', so only that character marks the hour as active.
                return String.valueOf(innerExp.charAt((weekday * 24) + hour) == 49);

            }
            return String.valueOf(false);
        } catch (Exception e) {
            Logger.error("Failed to parseTime : " + expression + " , ERR " + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Takes the text from just after the first '[' to just before the last ']'; for example,
     * "x[1,2]y" gives "1,2". Missing brackets make substring throw.
     */
    public static String extractBracketContent(String expression) {
        return expression.substring(expression.indexOf("[") + 1, expression.lastIndexOf("]"));
    }

    /**
     * Keeps whatever follows the token's last ')'; for example, "true" with "VIEW(a) > 0" gives
     * "true > 0". Tokens from evaluateExpression's lazy patterns end in ')', so there the suffix
     * is empty.
     */
    private static String appendTrailingText(String output, String innerExpression) {
        return output + innerExpression.substring(innerExpression.lastIndexOf(")") + 1);
    }

    /**
     * A getSharedPreferences call is turned into a "file.key" attribute path from its two quoted
     * arguments, so getSharedPreferences("prefs","key") gives "prefs.key"; any other input is used
     * as the path itself. Number and Boolean values stay bare and others are single-quoted. A null
     * or empty value, or any parse exception, gives "".
     */
    private static String resolveStoredValue(String input) {
        Object valObj;
        String output = "";
        try {
            String path;

            if (input.startsWith("getSharedPreferences")) {
                int sharedPrefFileNameStart = input.indexOf("(");
                int sharedPrefParameterStart = input.indexOf(",");
                String sharedPrefFileNameBlockStart = input.substring(sharedPrefFileNameStart + 1, sharedPrefParameterStart);
                // The file name must be quoted; without quotes lastIndexOf returns -1 and
                // substring throws into the catch.
                String sharedPrefFileName = sharedPrefFileNameBlockStart.substring(sharedPrefFileNameBlockStart.indexOf("\"") + 1, sharedPrefFileNameBlockStart.lastIndexOf("\""));

                int sharedPrefParameterLength = input.indexOf(")");
                // The key block runs from the first ',' to the first ')', so the key is read from
                // the second argument and must be quoted as well.
                String parameterBlockStart = input.substring(sharedPrefParameterStart, sharedPrefParameterLength);
                String parameterName = parameterBlockStart.substring(parameterBlockStart.indexOf("\"") + 1, parameterBlockStart.lastIndexOf("\""));
                path = sharedPrefFileName + "." + parameterName;
            } else {
                path = input;
            }
            valObj = SessionManager.getInstance().getUserAttributes().getAttribute(path);

            String tmp = null;
            if (valObj != null) {
                tmp = valObj.toString();
            }

            if (!TextUtils.isEmpty(tmp)) {
                output = (valObj instanceof Number || valObj instanceof Boolean) ? tmp : "'" + tmp + "'";
            }

        } catch (Exception e) {
            Logger.error("Failed to parse ABBI Expression : " + input + " , ERR " + e.getLocalizedMessage());
            return "";
        }
        Logger.debug("ABBI Expression [" + input + "], output : [" + output + "]");
        return output;

    }

    /**
     * Lazy scan for ABBI tokens; each match is resolved in turn and the last one's value is
     * returned, or "" when none is found.
     */
    public static String findAbbiValue(String input) {
        String output = "";


        if (input.contains("ABBI")) {
            Matcher m = Pattern.compile("ABBI\\((.*?)\\)").matcher(input);
            while (m.find()) {
                output = resolveAbbiValue(m.group());
            }
        }
        return output;
    }
}
