/*
 * Turns the SDK's app definition JSON into typed fields that the rest of the SDK reads through
 * getters; parsing happens once, in the one-argument constructor. parseAppDefinition finds the
 * "__ctx__" object and then its "app" object, and passes each section to a small parser that fills
 * one group of fields. When a section is absent, the fields it would set keep their defaults. Some
 * parsers also push settings outward: the hybrid flag to SdkSettings2, the events switch to
 * AnalyticsManager, and the crash handler and filtered events to SdkCore. Parse failures are
 * logged or swallowed rather than thrown, so a malformed definition gives a partly filled object.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class itself never puts keys into the inherited JSONObject. The parsed source is kept in
 * appJson, and toJsonObject copies that instead.
 */
public class AppDefinition extends JSONObject {
    /**
     * The JSON as given to the constructor; null for an instance built with the no-argument
     * constructor.
     */
    private final JSONObject appJson;
    private JSONObject context;
    /**
     * Goals split from "__ctx__.user.goals"; the list stays empty when that path is missing.
     */
    private ArrayList userGoals = new ArrayList<>();
    /**
     * Starts empty. It is replaced by "__ctx__.caps" when a context exists, which leaves it null
     * if the context has no "caps" key. Without a context it gets two default entries instead.
     */
    private JSONObject caps = new JSONObject();
    private JSONArray actions = new JSONArray();
    private JSONObject elements = new JSONObject();
    private ArrayList<GetterInfo> attributes = new ArrayList<>();
    private ArrayList<ElementDescription> ignoredViews = new ArrayList<>();
    private JSONObject monitoring = null;
    private boolean enabled;
    /**
     * Held in milliseconds, while the definition gives seconds; 5000 is used when no positive
     * interval is supplied.
     */
    private int powerModeInterval = 5000;
    private int powerModeTaps = 5;
    private String passwordVersion = "1";

    /**
     * Set only by parseOfflineMode, which runs only when an "app" object exists, so otherwise all
     * three read 0.
     */
    private int offlineDays ,offlineFiles ,offlineRecords;
    /**
     * The interval is read only when the type is not "random"; otherwise it stays 0.
     */
    private String maybeFrequencyType;
    private int maybeFrequencyInterval;

    private boolean accessibilityEnabled = false;
    private boolean requestAccessibilityFocus = false;
    private boolean customBalloonEnabled = false;
    private boolean captureSwt = false;
    private boolean disablePromoCaching = false;
    private String screenshotMode = "off";

    private boolean accountApprovalEnabled = false;
    private boolean multiLanguageEnabled = false;
    private ScreenRules featureFlags = null;
    /**
     * Also the fallback of optLong. It is overwritten only when a "runtime_config" section exists.
     */
    private long fetchInterval = 1800L;
    private String multilangUrl;
    private String multilangName;

    /**
     * The app's loaded definition, or an empty one before it is loaded.
     */
    public static AppDefinition getInstance() {
        // While SdkCore has no config, each call builds a new empty instance, so nothing set on
        // that instance is kept between calls.
        AppDefinition config = SdkCore.getInstance().getConfig();
        return config != null ? config : new AppDefinition();
    }

    /**
     * A copy of the definition as plain JSON, safe to add keys to.
     */
    public JSONObject toJsonObject() {
        try {
            // Goes through the string form so the result is a separate object from appJson; with
            // no source it yields an empty object.
            return new JSONObject(appJson != null ? appJson.toString() : "{}");
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Skips parsing entirely, so every field keeps its initializer value; getInstance falls back
     * to one of these.
     */
    public AppDefinition() {
       appJson = null;

    }
    /**
     * Parses right away, so every getter reflects appDef once the constructor returns.
     */
    public AppDefinition(JSONObject appDef) {
        appJson = appDef;
        parseAppDefinition();
    }
    private  void parseAppDefinition()  {
        try {
            // 10 is the fallback when "app" or its "type" is missing; only the value 11 changes
            // anything in applyAppType.
            int appDefinitionType = 10;
            context = appJson != null ? appJson.optJSONObject("__ctx__") : null;

            if (context != null) {
                caps = context.optJSONObject("caps");


                JSONObject app = context.optJSONObject("app");
                if (app != null) {
                    actions = app.optJSONArray("actions");
                    elements = app.optJSONObject("elements");
                    appDefinitionType = app.optInt("type", 10);
                    // Each of these parsers reads its own key of "app" and writes its own fields.
                    parseAttributes(app);
                    parseIgnoredViews(app);
                    parsePowerMode(app);
                    parseRuntimeConfig(app);
                    parseOfflineMode(app);
                    parseAccessibility(app);
                    parseCustomBalloon(app);
                    parseMaybeFrequency(app);
                    parseAccountSettings(app);
                    parseFeFlags(app);
                    monitoring = app.optJSONObject("monitoring");
                    // optBoolean without a default gives false when "capture_swt" is missing.
                    captureSwt = app.optBoolean("capture_swt");
                    screenshotMode = app.optString("screenshotMode", "off");
                    disablePromoCaching = app.optBoolean("disable_promo_caching", false);
                }
            } else {
                // Without a context, the default caps get "imps_delta" 30000 and
                // "max_session_imps" 10. put returns the same object, which is why the calls
                // chain.
                caps.put("imps_delta", 30000).put("max_session_imps", 10);
            }

            // Read from the top level of the definition, not from "__ctx__"; false when the key is
            // missing.
            enabled = appJson != null && appJson.optBoolean("enabled", false);
            // Must run after parseAccountSettings, because it reads multiLanguageEnabled, which
            // that parser sets.
            parseMultilang();
            applyAppType(appDefinitionType);
            parseUserGoals();
        }catch (Exception e){
            Logger.error("=== ERR Failed parse app def model");
        }
    }

    private void parseMultilang() {
        try {
            if (appJson != null) {
                // URL and name stay null unless "account_settings" turned multi-language on.
                if (multiLanguageEnabled ) {
                    JSONObject multiLang = appJson.optJSONObject("multilang");
                    if (multiLang != null) {
                        // optString returns an empty string, not null, for a missing key.
                        multilangUrl = multiLang.optString("url");
                        multilangName = multiLang.optString("name");
                    }
                }
            }
        }catch (Exception e){
            Logger.error("");

        }
    }

    private void parseUserGoals() {
        try {
            if (context != null) {
                // getJSONObject and getString throw when their key is missing, so an absent user
                // or goals value lands in the catch and leaves userGoals empty.
                JSONObject userInfoJson = context.getJSONObject("user");

                if (userInfoJson != null) {
                    String goals = userInfoJson.getString("goals");

                    // Example: "a|b|c" becomes [a, b, c]; an empty string becomes a list holding
                    // one empty goal.
                    if (goals != null) {
                        // goals are pipe-separated
                        userGoals = new ArrayList<>(Arrays.asList(goals.split("\\|")));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("=== ERR Failed to get user goals");
        }
    }

    private  void applyAppType(int appDefinitionType)  {
        // Type eleven marks a hybrid app: the flag hands its screens' WebViews to the JS bridge.
        // Other types leave the flag unchanged.
        if (appDefinitionType == 11) {
            SdkSettings2.setHybridApp(true);
        }
    }

    private void parseIgnoredViews(JSONObject appDefinition)  {
        // Any failure ends the loop silently, keeping the entries already appended to the field.
        try {
            JSONObject captureCfg = appDefinition.optJSONObject("capture_config");
            if (captureCfg != null) {
                JSONArray ignoredViews = captureCfg.optJSONArray("ignored_views");
                if (ignoredViews != null) {
                    for(int i = 0; i < ignoredViews.length(); ++i) {
                        // Each entry is a string containing JSON, which is parsed a second time
                        // into an ElementDescription; empty strings are skipped.
                        String ignoredViewObj = ignoredViews.getString(i);
                        if (!TextUtils.isEmpty(ignoredViewObj)) {
                            JSONObject obj = new JSONObject(ignoredViewObj);
                            this.ignoredViews.add(new ElementDescription(obj));
                        }
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    private  void parseAttributes(JSONObject appDefinition)  {
        try {
            // The list is built locally and assigned only at the end, so a failure partway keeps
            // the previous list rather than a partial one. A missing "attributes" array fails at
            // length() and keeps the initial empty list.
            ArrayList<GetterInfo> attributes = new ArrayList<>();
            JSONArray attrsJson = appDefinition.optJSONArray("attributes");

            for(int i = 0; i < attrsJson.length(); ++i) {
                JSONObject attrJson = attrsJson.getJSONObject(i);
                GetterInfo getterInfo = new GetterInfo(attrJson);
                attributes.add(getterInfo);
            }

            this.attributes = attributes;
        } catch (Exception e) {
        }
    }

    private  void parseRuntimeConfig(JSONObject appDefinition)  {
        try {
            JSONObject runtimeConfig = appDefinition.optJSONObject("runtime_config");
            if (runtimeConfig != null) {
                // Read from the "app" object rather than from runtime_config, and only when
                // runtime_config exists; otherwise 1800 stays.
                fetchInterval = appDefinition.optLong("fetch_interval", 1800L);
                JSONObject events = runtimeConfig.optJSONObject("events");
                if (events != null) {
                    // Events stay on unless "enabled" is explicitly false; with no "events"
                    // object, AnalyticsManager is not called at all.
                    AnalyticsManager.getInstance().setEventsEnabled(events.optBoolean("enabled", true));
                }

                JSONObject errorHandling = runtimeConfig.optJSONObject("error_handling");
                // The crash handler is installed unless "error_handling" exists and has enabled
                // set to false.
                if (errorHandling == null || errorHandling.optBoolean("enabled", true)) {
                    SdkCore.getInstance().installCrashHandler();
                }

                // Receives runtime_config itself, because "filtered_sdk_events" is read from
                // there.
                parseEventsToIgnore(runtimeConfig);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

    }

    private  void parsePowerMode(JSONObject appDefinition)  {
        JSONObject powerMode = appDefinition.optJSONObject("power_mode");
        if (powerMode != null) {
            int powerModeInterval = powerMode.optInt("interval", -1);
            // Example: an interval of 3 gives 3000 ms; 0, a negative value or a missing key gives
            // 5000.
            this.powerModeInterval = powerModeInterval > 0 ? powerModeInterval * 1000 : 5000;
            this.powerModeTaps = powerMode.optInt("num_of_taps", 5);
            this.passwordVersion = powerMode.optString("password_version", "1");
        }

    }

    private  void parseOfflineMode(JSONObject appDefinition)  {
        JSONObject offlineMode = appDefinition.optJSONObject("offline_mode");
        // Without the section, defaults of 5 days, 1000 files and 10 records apply. With the
        // section present, any key it lacks becomes 0, not its default.
        if (offlineMode == null) {
            this.offlineDays = 5;
            this.offlineFiles = 1000;
            this.offlineRecords = 10;
        } else {
            this.offlineDays = offlineMode.optInt("num_of_days");
            this.offlineFiles = offlineMode.optInt("num_of_files");
            this.offlineRecords = offlineMode.optInt("num_of_records");
        }

    }

    private  void parseAccessibility(JSONObject appDefinition)  {
        try {
            JSONObject accessibilityJson = appDefinition.optJSONObject("accessibility");
            if (accessibilityJson != null) {
                this.accessibilityEnabled = accessibilityJson.optBoolean("enabled", false);
                this.requestAccessibilityFocus = accessibilityJson.optBoolean("requestAccessibilityFocus", false);
            }
        } catch (Exception e) {
            Logger.error("parseAccessibility failed");
        }

    }

    private  void parseCustomBalloon(JSONObject appDefinition)  {
        try {
            JSONObject customBalloon = appDefinition.optJSONObject("custom_balloon");
            if (customBalloon != null) {
                this.customBalloonEnabled = customBalloon.optBoolean("enabled", false);
            }
        } catch (Exception e) {
            Logger.error("parseCustomBalloon failed");
        }

    }

    private  void parseEventsToIgnore(JSONObject appDefinition)  {
        List<String> ignoreList = new ArrayList<>();

        try {
            JSONArray ignoredEvents = appDefinition.optJSONArray("filtered_sdk_events");
            // SdkCore is called only for a non-empty array, and the strings are passed as given.
            if (ignoredEvents != null && ignoredEvents.length() > 0) {
                for(int i = 0; i < ignoredEvents.length(); ++i) {
                    ignoreList.add(ignoredEvents.getString(i));
                }

                SdkCore.getInstance().addExtraEvents(ignoreList);
            }
        } catch (Exception e) {
            Logger.error("parseEventsToIgnore failed " + e.getMessage());
        }

    }

    private  void parseMaybeFrequency(JSONObject appDefinition)  {
        try {
            JSONObject maybeFrequency = appDefinition.optJSONObject("maybe_frequency");
            if (maybeFrequency != null) {
                this.maybeFrequencyType = maybeFrequency.optString("type");
                // A missing type reads as an empty string, so equals cannot fail. Any type other
                // than "random", including empty, reads an interval that defaults to 0.
                if (!this.maybeFrequencyType.equals("random")) {
                    this.maybeFrequencyInterval = maybeFrequency.optInt("interval");
                }
            }
        } catch (Exception e) {
            Logger.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    private  void parseAccountSettings(JSONObject appDefinition)  {
        try {
            JSONObject accountSettings = appDefinition.optJSONObject("account_settings");
            if (accountSettings != null) {
                // Both flags are false when their keys are missing.
                this.accountApprovalEnabled = accountSettings.optBoolean("account_approval_enabled");
                this.multiLanguageEnabled = accountSettings.optBoolean("multi_language_enabled");
            }
        } catch (Exception e) {
            Logger.error("parseMaybeFrequency failed " + e.getMessage());
        }

    }

    private  void parseFeFlags(JSONObject appDefinition)  {
        try {
            JSONObject feFlags = appDefinition.optJSONObject("fe_flags");
            // Built even when "fe_flags" is absent, in which case ScreenRules receives null.
            this.featureFlags = new ScreenRules(feFlags);
        } catch (Exception e) {
        }
    }

    public long getFetchInterval() {
        return fetchInterval;
    }

    public JSONObject getCaps() {
        return caps;
    }

    public JSONArray getActions() {
        return actions;
    }

    public boolean hasActivityCallback() {
        try {

            if (this.actions == null || this.actions.length() <= 0) {
                return false;
            }

            // Returns true at the first action named "track_activity_callback". An entry that is
            // not an object throws in getJSONObject, and the method then returns false.
            for(int i = 0; i < this.actions.length(); ++i) {
                JSONObject action = this.actions.getJSONObject(i);
                String actionName = action.optString("name");
                if (!TextUtils.isEmpty(actionName) && actionName.equals("track_activity_callback")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return false;
    }

    public ArrayList<GetterInfo> getAttributes() {
        return attributes;
    }

    public JSONObject getElements() {
        return elements;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public ArrayList getUserGoals(){
        return userGoals;
    }

    /**
     * Milliseconds, converted from the seconds in the definition.
     */
    public int getPowerModeInterval() {
        return powerModeInterval;
    }

    public int getPowerModeTaps() {
        return powerModeTaps;
    }

    public int getOfflineDays() {
        return offlineDays;
    }

    public int getOfflineFiles() {
        return offlineFiles;
    }

    public int getOfflineRecords() {
        return offlineRecords;
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    public boolean isRequestAccessibilityFocus() {
        return requestAccessibilityFocus;
    }

    public boolean isCustomBalloonEnabled() {
        return customBalloonEnabled;
    }

    /**
     * Null until a "maybe_frequency" section is parsed.
     */
    public String getMaybeFrequencyType() {
        return maybeFrequencyType;
    }

    public int getMaybeFrequencyInterval() {
        return maybeFrequencyInterval;
    }

    public boolean isAccountApprovalEnabled() {
        return accountApprovalEnabled;
    }

    /**
     * Null unless multi-language is enabled and a "multilang" object is present.
     */
    public String getMultilangUrl() {
        return multilangUrl;
    }

    public String getMultilangName() {
        return multilangName;
    }

    public boolean isMultiLanguageEnabled() {
        return multiLanguageEnabled;
    }

    /**
     * Null when no "app" object was parsed or when building ScreenRules threw.
     */
    public ScreenRules getFeatureFlags() {
        return featureFlags;
    }

    public String getScreenshotMode(){
        return screenshotMode;
    }
    public boolean isDisablePromoCaching() {
        return disablePromoCaching;
    }

    public String getPasswordVersion() {
        return passwordVersion;
    }
    /**
     * Empty unless "capture_config.ignored_views" held at least one parseable entry.
     */
    public ArrayList<ElementDescription> getIgnoredViews() {
        return ignoredViews;
    }

}
