package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One entry of a campaign's "actions": its type (e.g. "post_action"), the action (e.g.
 * "SAFE_START") and the link it opens.
 */
public class PromotionAction {
    private final String type;
    private final String action;
    private final String url;

    public PromotionAction(JSONObject json) {
        // An absent key gives null rather than "", so callers must check for null.
        this.type = json.optString("type", null);
        this.action = json.optString("action", null);
        this.url = json.optString("url", null);
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }
}
