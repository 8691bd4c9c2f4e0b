/*
 * Reads the fields every campaign shares from its JSON and writes a subset back with toJson.
 * promotionWithData chooses the concrete subclass from the "cls" text. Mutable per-session state
 * (display count, impression flag, last call to action) is changed while the campaign is shown.
 * The two capping checks compare the cap against stored impressions over all sessions and against
 * the display count of this session.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.ModeTypes;
import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.PromotionFlow;
import abbi.io.abbisdk.PromptConfig;
import abbi.io.abbisdk.SdkPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields every campaign shares, read from the campaign JSON: id, experience class, trigger,
 * capping, priority, name, style and revisions. Promotion (single message or step) and
 * PromotionFlow (steps) build on it.
 */
public class WMPromotionObject {
    /**
     * Taken from "_id", falling back to "promotion_id", and 0 when both are missing.
     */
    protected long mPromotionId;
    /**
     * Null when "cls" is missing or no experience type matches it.
     */
    protected ModeTypes.ExperienceType mCls;
    /**
     * Null when the trigger code matches no mode.
     */
    protected ModeTypes.TriggerMode mTrigger;
    /**
     * Impressions allowed; -1 is unlimited, a missing value is 1.
     */
    protected int mCap = 1;
    private int priority = 1;
    private String name;
    private JSONObject styleJson;
    private String promotionRevisionId;
    private String campaignRevisionId;
    /**
     * Labels and actions start as empty lists, never null, and are filled only from the JSON
     * arrays.
     */
    private List<Long> labels = new ArrayList<>();
    private List<PromotionAction> actions = new ArrayList<>();
    /**
     * Holds the campaign "key" as its name and the "sticky" flag.
     */
    private PromptConfig eventsData = new PromptConfig();
    private String lastCta;
    /**
     * -1 means no call to action has been recorded yet.
     */
    private long lastCtaId = -1;
    /**
     * One-way flag; this class has no call that sets it back to false.
     */
    private boolean impressionSent;
    private int displayCount;
    private boolean active;
    /**
     * Tri-state: null when the JSON has no such key, otherwise the JSON value.
     */
    private Boolean requestAccessibilityFocus;
    private String direction = "ltr";

    /**
     * Leaves defaults: id 0, cls and trigger null, cap 1, priority 1, direction "ltr", inactive.
     */
    public WMPromotionObject() {
    }

    public WMPromotionObject(JSONObject json) {
        // E.g. {"promotion_id":42} gives 42, because "_id" is absent and the fallback is used.
        mPromotionId = json.optLong("_id", json.optLong("promotion_id"));
        mCls = parseCls(json.optString("cls", null));
        // A missing trigger defaults to STATIC's code; a present but unknown code yields a null
        // mTrigger.
        mTrigger = parseTrigger(json.optInt("trigger", ModeTypes.TriggerMode.STATIC.getCode()));
        // E.g. "cap":-1 means unlimited, "cap":0 reaches both limits at once since 0 >= 0.
        mCap = json.optInt("cap", 1);
        priority = json.optInt("priority", 1);
        // optString without a default gives "" rather than null when "name" is missing.
        name = json.optString("name");
        styleJson = json.optJSONObject("style");
        promotionRevisionId = json.optString("revision_id", null);
        campaignRevisionId = json.optString("campaign_revision_id", null);
        JSONArray labelArray = json.optJSONArray("campaign_labels");
        if (labelArray != null) {
            for (int i = 0; i < labelArray.length(); i++) {
                // Entries that are not numbers become 0.
                labels.add(labelArray.optLong(i));
            }
        }
        JSONArray actionArray = json.optJSONArray("actions");
        if (actionArray != null) {
            for (int i = 0; i < actionArray.length(); i++) {
                // Entries that are not JSON objects are skipped.
                JSONObject action = actionArray.optJSONObject(i);
                if (action != null) {
                    actions.add(new PromotionAction(action));
                }
            }
        }
        // A missing "enabled" reads as false, so the campaign counts as a draft.
        active = json.optBoolean("enabled", false);
        eventsData.setName(json.optString("key"));
        eventsData.setSticky(json.optBoolean("sticky", false));
        direction = json.optString("direction", "ltr");
        // The has() check keeps null for an absent key instead of collapsing it to false.
        requestAccessibilityFocus = json.has("request_accessibility_focus") ? json.optBoolean("request_accessibility_focus") : null;
    }

    /**
     * Builds a PromotionFlow for walk-thru classes and a Promotion for every other class. Returns
     * null when the content cannot be parsed.
     */
    public static WMPromotionObject promotionWithData(JSONObject json) {
        try {
            // Version defaults to 0 and is passed on to the chosen subclass.
            int version = json.optInt("version", 0);
            ModeTypes.ExperienceType cls = parseCls(json.optString("cls", null));
            // The same five classes that isWalkthrough reports as true get a PromotionFlow.
            if (cls == ModeTypes.ExperienceType.WALKTHROUGH || isSwtClass(cls)) {
                return new PromotionFlow(json, version);
            }
            if (cls == ModeTypes.ExperienceType.LAUNCHER) {
                // Launcher campaigns get a PromotionConfig instead of a Promotion.
                return new abbi.io.abbisdk.PromotionConfig(json, version);
            }
            // Every remaining class, including a null cls, becomes a single Promotion with 0 as
            // the third argument.
            return new Promotion(json, version, 0);
        } catch (Exception e) {
            Logger.error("Can't build promotion from JSON - " + e.getMessage());
            return null;
        }
    }

    /**
     * Exact wire value first, otherwise the longest value the text starts with.
     */
    private static ModeTypes.ExperienceType parseCls(String value) {
        if (value == null) {
            return null;
        }
        ModeTypes.ExperienceType found = null;
        // An exact match returns at once; otherwise the longest prefix wins, e.g. text "abc" with
        // wire values "a" and "ab" picks "ab".
        for (ModeTypes.ExperienceType type : ModeTypes.ExperienceType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
            if (value.startsWith(type.getValue())
                    && (found == null || type.getValue().length() > found.getValue().length())) {
                found = type;
            }
        }
        // Null when no wire value is a prefix of the text.
        return found;
    }

    private static ModeTypes.TriggerMode parseTrigger(int code) {
        for (ModeTypes.TriggerMode mode : ModeTypes.TriggerMode.values()) {
            if (mode.getCode() == code) {
                return mode;
            }
        }
        return null;
    }

    private static boolean isSwtClass(ModeTypes.ExperienceType cls) {
        return cls == ModeTypes.ExperienceType.SWT || cls == ModeTypes.ExperienceType.SPLIT
                || cls == ModeTypes.ExperienceType.PENDING || cls == ModeTypes.ExperienceType.CONNECTED;
    }

    /**
     * Writes the id under both "_id" and "promotion_id", so the constructor reads it back through
     * either key. Labels, actions, sticky, direction and the accessibility choice are not written,
     * so they return at constructor defaults when the JSON is read again.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", mPromotionId);
            json.put("promotion_id", mPromotionId);
            if (mCls != null) json.put("cls", mCls.getValue());
            if (mTrigger != null) json.put("trigger", mTrigger.getCode());
            json.put("cap", mCap);
            json.put("priority", priority);
            json.put("name", name);
            if (styleJson != null) json.put("style", styleJson);
            if (promotionRevisionId != null) json.put("revision_id", promotionRevisionId);
            if (campaignRevisionId != null) json.put("campaign_revision_id", campaignRevisionId);
            json.put("enabled", active);
            String key = eventsData.getName();
            // Written only when non-empty; on reading, a missing key becomes "" again.
            if (key != null && !key.isEmpty()) json.put("key", key);
        } catch (JSONException e) {
            // On a put failure the fields already written are kept and the partial object is
            // returned.
            Logger.error("JSONException: " + e.getMessage());
        }
        return json;
    }

    public long getPromotionId() {
        return mPromotionId;
    }

    public void setPromotionId(long promotionId) {
        mPromotionId = promotionId;
    }

    public ModeTypes.ExperienceType getCls() {
        return mCls;
    }

    public void setCls(ModeTypes.ExperienceType cls) {
        mCls = cls;
    }

    public ModeTypes.TriggerMode getTrigger() {
        return mTrigger;
    }

    public int getCap() {
        return mCap;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    public JSONObject getStyleJson() {
        return styleJson;
    }

    public String getPromotionRevisionId() {
        return promotionRevisionId;
    }

    public String getCampaignRevisionId() {
        return campaignRevisionId;
    }

    public List<Long> getLabels() {
        return labels;
    }

    /**
     * The campaign's own actions, such as the post action opened after it closes.
     */
    public List<PromotionAction> getPromotionActions() {
        return actions;
    }

    public PromptConfig getPromotionEventsData() {
        return eventsData;
    }

    public String getLastCta() {
        return lastCta;
    }

    public void setLastCta(String lastCta) {
        this.lastCta = lastCta;
    }

    public long getLastCtaId() {
        return lastCtaId;
    }

    public void setLastCtaId(long lastCtaId) {
        this.lastCtaId = lastCtaId;
    }

    public boolean wasImpressionSent() {
        return impressionSent;
    }

    public void setImpressionSent() {
        impressionSent = true;
    }

    /**
     * Times shown in this session.
     */
    public int getPromotionCount() {
        return displayCount;
    }

    public void increaseDisplayCount() {
        displayCount++;
    }

    /**
     * Impressions stored over all sessions against the cap.
     */
    public boolean didReachCappingLimit() {
        // A cap of -1 skips the stored lookup; e.g. cap 3 with 3 stored impressions for this id
        // gives true.
        return mCap != -1 && SdkPreferences.getInstance().getImpressions(mPromotionId) >= mCap;
    }

    /**
     * Impressions in this session against the cap.
     */
    public boolean didReachInSessionCappingLimit() {
        // E.g. cap 1 with displayCount 1 gives true; cap -1 never does.
        return mCap != -1 && displayCount >= mCap;
    }

    /**
     * A published campaign; drafts are shown only while simulating.
     */
    public boolean isActive() {
        return active;
    }

    public boolean isSWT() {
        return isSwtClass(mCls);
    }

    public boolean isWalkthrough() {
        // Matches the classes that promotionWithData turns into a PromotionFlow.
        return mCls == ModeTypes.ExperienceType.WALKTHROUGH || isSWT();
    }

    /**
     * Whether the step now showing points at an element of the screen; only steps of a flow do.
     */
    /**
     * This campaign's own choice whether its view takes accessibility focus; null leaves it to
     * the app's setting.
     */
    /**
     * The campaign's text direction, "ltr" or "rtl".
     */
    public String getDirection() {
        return direction;
    }

    public Boolean getIsRequestAccessibilityFocus() {
        return requestAccessibilityFocus;
    }

    /**
     * Whether any step of the campaign plays by itself (automation); only flows have steps.
     */
    public boolean isCampaignHasAutoSteps() {
        return false;
    }

    /**
     * Fixed false in this class.
     */
    public boolean isCurrentStepWT() {
        return false;
    }

    public boolean isLauncher() {
        return mCls == ModeTypes.ExperienceType.LAUNCHER;
    }

    public boolean isNativeSurvey() {
        return mCls == ModeTypes.ExperienceType.NATIVE_SURVEY;
    }

    public boolean isShoutout() {
        // A shoutout is the PROMOTION experience type.
        return mCls == ModeTypes.ExperienceType.PROMOTION;
    }
}
