package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A rule-based goal from the app's "send_goal" actions: the goal id, the expression that reaches
 * it and the attributes sent with it, plus whether the expression matched at the last check.
 */
public class RuleGoal {
    private final String goalId;
    private final String expression;
    private final JSONObject attributes;
    /**
     * False until setMatched is called. Nothing in this class resets it.
     */
    private boolean matched;

    public RuleGoal(JSONObject action) {
        this.goalId = action.optString("goal_id");
        // A missing expression stays null and is not replaced by a default. Attributes are null
        // when absent or not an object.
        this.expression = action.optString("expression", null);
        this.attributes = action.optJSONObject("attributes");
    }

    public String getGoalId() {
        return goalId;
    }

    public String getExpression() {
        return expression;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }
}
