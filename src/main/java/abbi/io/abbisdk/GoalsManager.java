/*
 * Records goal events per event name in a JSON object persisted through SdkPreferences, and tracks
 * onboarding checklist progress. addGoalEvent sends the goal to analytics and appends an entry to
 * that name's array. The entry holds the trigger, timestamp, session id and optional attribute
 * data. It then saves the whole object and checks the promotion data's onboarding goal maps for
 * attributes whose expected value equals the event name. Each match stores the value per
 * attribute, recomputes the promotion's completion percentage into a user attribute and reports
 * the completed item. The count and query methods read the in-memory object, split by the current
 * session id when asked.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalsManager {
    private static GoalsManager instance;
    /**
     * Maps each event name to a JSON array of recorded events. It stays null when the stored
     * string fails to parse, and every method then skips reads and writes of it.
     */
    private JSONObject goals;

    /**
     * Used as the preference group both for the stored goals object and for each onboarding
     * attribute value written by sendObGoalEvent.
     */
    public static String goalsManagerKey = "GOALS_MANAGER";
    private static String goalsKey = "GOALS";
    private static String timestampKey = "timestamp";
    private static String sessionIdKey = "session_id";
    private static String dataKey = "data";
    private static String triggerKey = "trigger";

    private static final Object lock = new Object();

    public GoalsManager() {
        // Goals are restored from the string written by saveGoals; a missing or non-String value
        // starts an empty object, since instanceof is false for null.
        Object prevGoals = SdkPreferences.getInstance().getStoredObject(goalsManagerKey, goalsKey);
        try {
            goals = prevGoals != null && prevGoals instanceof String ? new JSONObject((String)prevGoals) : new JSONObject();
        } catch (Exception e) {
            // On a parse failure goals stays null rather than becoming empty.
            Logger.error("" + e.getMessage());
        }
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock keeps two racing
     * threads from both constructing it.
     */
    public static GoalsManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GoalsManager();
                }
            }
        }

        return instance;
    }

    /**
     * Drops the instance and builds a new one at once, which reloads goals from preferences.
     */
    public static void reset() {
        instance = null;
        getInstance();
    }

    /**
     * Finds each onboarding goal map (attribute name to expected value, keyed to a promotion id)
     * that contains eventName as a value and sends one onboarding event per matching attribute.
     * For example, a map {step1: "signup", step2: "purchase"} for promo 7 and eventName "signup"
     * calls sendObGoalEvent(7, "signup", "step1").
     */
    private void sendGoalEventsForValue(String eventName) {
        try {
            PromotionManager2 promoData = PromotionDataManager.getInstance().getPromoData();
            if (promoData != null) {
                Map<Map<String, String>, Long> map = promoData.getOnboardingGoalIds();
                for (Map<String, String> m : map.keySet()) {
                    Long promoId = map.get(m);
                    // containsValue is only a quick filter; the inner loop still checks each
                    // attribute because several attributes of one map may expect the same event.
                    if (promoId != null && m.containsValue(eventName)) {
                        for (String attrName: m.keySet()) {
                            if (m.get(attrName) != null && m.get(attrName).equals(eventName)) {
                                sendObGoalEvent(promoId, eventName, attrName);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("failed to add OB goal event " + e.getMessage());
        }
    }

    /**
     * Writes the whole goals object as one JSON string, so each call rewrites every recorded
     * event.
     */
    private void saveGoals() {
        try {
            if (goals != null) {
                SdkPreferences storage = SdkPreferences.getInstance();
                if (storage != null) {
                    storage.putValue(goalsManagerKey, goalsKey, goals.toString());
                }
            }
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
    }

    /**
     * Returns the percentage of a promotion's onboarding attributes that have a stored value, or 0
     * when no map is keyed to promoId or on error.
     */
    public int countPercentage(long promoId) {
        try {
            PromotionManager2 promoData = PromotionDataManager.getInstance().getPromoData();
            if (promoData != null) {
                Map<Map<String, String>, Long> map = promoData.getOnboardingGoalIds();
                for (Map<String, String> m : map.keySet()) {
                    // map.get(m) unboxes to compare with the long promoId; the first map found
                    // with that id is the only one used.
                    if (map.get(m) != null && map.get(m) == promoId) {
                        int totalGoalAttrs = m.size();
                        int reachedGoalAttrs = 0;
                        SdkPreferences storage = SdkPreferences.getInstance();
                        for (String attrName: m.keySet()) {
                            String goal = storage.getUserString(goalsManagerKey,attrName);
                            // Any non-empty stored value counts as reached, whatever it is.
                            if (!TextUtils.isEmpty(goal)) {
                                reachedGoalAttrs++;
                            }
                        }

                        // Float division then truncation: 2 of 3 reached gives 200 / 3 = 66.67,
                        // returned as 66. An empty map gives 0 / 0 = NaN, which the int cast turns
                        // into 0.
                        return (int) (((float)reachedGoalAttrs * 100) / totalGoalAttrs);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("failed to countPercentage " + e.getMessage());
        }
        return 0;
    }


    /**
     * Counts recorded events for the name across all sessions; 0 when there are none or goals is
     * null.
     */
    public int countGoalEvents(String eventName) {
        try {
            if (goals != null) {
                JSONArray eventArray = goals.optJSONArray(eventName);
                if (eventArray != null) {
                    return eventArray.length();
                }
            }
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
        return 0;
    }

    /**
     * Counts recorded events for eventName in the chosen scope ("current" session, "previous"
     * sessions, or "any") whose attribute passes the comparison. An unknown scope leaves the empty
     * array, so the result is 0.
     */
    public int countValidGoalAttributes(String eventName, String goalScope, String attributeName, String compareOp, String attributeValue) {
        int count = 0;
        try {
            JSONArray goalsArray = new JSONArray();
            switch (goalScope) {
                case "current" :
                    goalsArray = getGoalEvents(eventName, true);
                    break;
                case "previous" :
                    goalsArray = getGoalEvents(eventName, false);
                    break;
                case "any" :
                    // When goals has no array for the name this yields null, the length call below
                    // throws and the catch leaves count at 0.
                    goalsArray = goals != null ? goals.optJSONArray(eventName) : new JSONArray();
                    break;
            }

            // If any comparison part is null, the plain number of events in scope is returned.
            if (attributeName == null || compareOp == null || attributeValue == null) {
                return goalsArray.length();
            }

            for (int i = 0; i < goalsArray.length(); i++) {
                JSONObject goalEvent = (JSONObject) goalsArray.get(i);
                // Events stored without attributes have a null data and are skipped.
                JSONObject data = goalEvent.optJSONObject(dataKey);
                if (data == null) {
                    continue;
                }
                String goalAttValue = data.optString(attributeName, "");

                // Events lacking the attribute, or holding an empty value, never count, even for
                // "!=".
                if (TextUtils.isEmpty(goalAttValue)) {
                    continue;
                }

                // Equality operators compare as strings, so stored "05" does not match "5" for
                // "==".
                if ((compareOp.equals("==") && goalAttValue.equals(attributeValue)) || (compareOp.equals("!=") && !goalAttValue.equals(attributeValue))) {
                    count++;
                }

                // Ordering operators apply only when both sides are numeric, parsed as Integer:
                // stored "5" with "> 3" counts, stored "abc" does not. This block never matches
                // "==" or "!=".
                if (ViewUtils.isNumeric("" + goalAttValue) && ViewUtils.isNumeric("" + attributeValue)) {
                    if ((compareOp.equals(">") && Integer.valueOf(goalAttValue) > Integer.valueOf(attributeValue)) || (compareOp.equals("<") && Integer.valueOf(goalAttValue) < Integer.valueOf(attributeValue))) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to get validGoalAtts" +  e.getMessage());
        }

        return count;
    }

    /**
     * Splits one name's events by session: current=true keeps those whose session_id equals the
     * current session id, false keeps the rest. && binds tighter than ||, so the condition reads
     * as (current && same) || (!current && !same). An event without a session id compares as an
     * empty string.
     */
    public JSONArray getGoalEvents(String eventName, boolean current) {
        JSONArray prevEvents = new JSONArray();
        try {
            if (goals != null) {
                JSONArray eventArray = goals.optJSONArray(eventName);
                if (eventArray != null) {
                    for (int i = 0; i < eventArray.length(); i++) {
                        JSONObject goalEvent = (JSONObject) eventArray.get(i);
                        if (current && goalEvent.optString(sessionIdKey).equals(SessionManager.getInstance().getSessionId()) || !current && !goalEvent.optString(sessionIdKey).equals(SessionManager.getInstance().getSessionId())) {
                            prevEvents.put(goalEvent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
        return prevEvents;
    }

    /**
     * Stores value under attrName in the goals preference group and reports it, unless the same
     * value is already stored, so repeat events for one attribute report only once.
     */
    public void sendObGoalEvent(long promoId, String value, String attrName) {
        try {
            SdkPreferences storage = SdkPreferences.getInstance();
            if (storage != null) {
                String prevValue = storage.getUserString(goalsManagerKey, attrName);
                if (!TextUtils.isEmpty(prevValue) && prevValue.equals(value)) {
                    return;
                }
                storage.putValue(goalsManagerKey, attrName, value);
                // The percentage is computed after the put, so it already includes this attribute;
                // the user attribute name is "oblist_" plus the promotion id, e.g. oblist_7.
                ABBI.setUserAttribute(String.format("oblist_%d", promoId), countPercentage(promoId));
                AnalyticsManager.getInstance().sendOnboardingItemCompleted(value, promoId, attrName);
            }
        } catch (Exception e) {
            Logger.error("failed to send OB goal event " + e.getMessage());
        }
    }

    /**
     * Synchronized so concurrent adds on this instance do not interleave the read, append and save
     * of the goals object.
     */
    public synchronized void addGoalEvent(String eventName, Map<String, Object> attributes, String trigger) {
        try {
            // Analytics is sent first. A failure there skips recording, and a null attribute map
            // is sent as an empty object.
            AnalyticsManager.getInstance().sendGoal(eventName, attributes != null ? new JSONObject(attributes) : new JSONObject(), trigger);

            JSONObject goalEvent = new JSONObject();
            goalEvent.put(triggerKey, trigger);
            goalEvent.put(timestampKey, System.currentTimeMillis());
            // The session id stored here is what getGoalEvents compares to split current from
            // previous events.
            goalEvent.put(sessionIdKey, SessionManager.getInstance().getSessionId());
            JSONObject data = null;
            // Only a non-empty map produces a data object; an empty map is stored the same as
            // null.
            if (attributes != null && attributes.size() > 0) {
                data = new JSONObject();
                for (String key : attributes.keySet()) {
                    data.put(key, attributes.get(key));
                }
            }
            goalEvent.put(dataKey, data);
            if (goals != null) {
                JSONArray eventsArray = new JSONArray();
                // optJSONArray returns the array held inside goals, so the append changes it in
                // place; the put matters only for a name's first event.
                if (goals.optJSONArray(eventName) != null) {
                    eventsArray = goals.optJSONArray(eventName);
                }
                eventsArray.put(goalEvent);

                goals.put(eventName,eventsArray);
            }

            saveGoals();

            // The onboarding check runs even when goals is null, since it reads promotion data,
            // not the goals object.
            sendGoalEventsForValue(eventName);
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }

    }
}
