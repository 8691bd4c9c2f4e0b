/*
 * Holds screen and element matching rules read from JSON and written back under the same keys: a
 * flag to ignore the screen, plus optional web and native rule sets. Copying is deep, because the
 * nested rules are cloned through their own copy constructors. NativeMatchRule keeps each option
 * nullable so that an absent key stays distinct from false, which lets merge fill gaps in one rule
 * from another. Its getters turn null into false, "" or defaultFeMethod. WebMatchRule uses plain
 * booleans instead.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ScreenRules {

    /**
     * This is mutable and read each time getFeMethod runs, so changing it affects every native
     * rule that has no fe_method of its own, including rules already built.
     */
    public static int defaultFeMethod = 2;

    private boolean ignoreScreen;
    private WebMatchRule web;
    private NativeMatchRule nativeRule;

    /**
     * The argument must be non-null; a missing web or native part stays null in the copy.
     */
    public ScreenRules(ScreenRules rules) {
        this.ignoreScreen = rules.isIgnoreScreen();
        this.web = rules.getWeb() != null ? new WebMatchRule(rules.getWeb()) : null;
        this.nativeRule = rules.getNative() != null ? new NativeMatchRule(rules.getNative()) : null;
    }

    /**
     * optJSONObject yields null for a missing key or a non-object value, so that part is left
     * null. ignore_screen defaults to false.
     */
    public ScreenRules(JSONObject json) {
        this.ignoreScreen = json.optBoolean("ignore_screen");
        this.web = json.optJSONObject("web") != null ? new WebMatchRule(json.optJSONObject("web")) : null;
        this.nativeRule = json.optJSONObject("native") != null ? new NativeMatchRule(json.optJSONObject("native")) : null;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    public WebMatchRule getWeb() {
        return web;
    }

    public NativeMatchRule getNative() {
        return nativeRule;
    }

    public JSONObject toJson() {
        JSONObject main = new JSONObject();
        try {
            main.put("ignore_screen", this.ignoreScreen);
            if (this.web != null) {
                main.put("web", this.web.toJson());
            }

            if (this.nativeRule != null) {
                main.put("native", this.nativeRule.toJson());
            }
        } catch (Exception e) {
            Logger.error("JSONException: " + e.getMessage());
        }
        return main;
    }

    public static class NativeMatchRule {

        private Boolean ignoreText;
        private String textMatchRegex;
        private Boolean ignoreId;
        private Boolean matchAccessibilityId;
        private Boolean ignoreClassName;
        private Integer feMethod;
        private Boolean enableXpathDiff;

        /**
         * The copy goes through the getters, so unset fields become concrete values: with
         * fe_method unset, the copy holds defaultFeMethod (2 unless changed), and its toJson then
         * writes fe_method 2.
         */
        public NativeMatchRule(NativeMatchRule rules) {
            this(rules.isIgnoreText(), rules.getTextMatchRegex(), rules.isIgnoreId(),
                    rules.isMatchAccessibilityId(), rules.isIgnoreClassName(), rules.isEnableXpathDiff(), rules.getFeMethod());
        }

        public NativeMatchRule(Boolean ignoreText, String textMatchRegex, Boolean ignoreId,
                               Boolean matchAccessibilityId, Boolean ignoreClassName, Boolean enableXpathDiff, Integer feMethod) {
            this.ignoreText = ignoreText;
            this.textMatchRegex = textMatchRegex;
            this.ignoreId = ignoreId;
            this.matchAccessibilityId = matchAccessibilityId;
            this.ignoreClassName = ignoreClassName;
            this.feMethod = feMethod;
            this.enableXpathDiff = enableXpathDiff;
        }

        /**
         * has() keeps absent keys null. A key that is present but cannot be read as a boolean or
         * int comes through as false or 0, not null.
         */
        public NativeMatchRule(JSONObject json) {
            this(json.has("ignore_text") ? json.optBoolean("ignore_text") : null,
                    json.has("text_match_regex") ? json.optString("text_match_regex") : null,
                    json.has("ignore_id") ? json.optBoolean("ignore_id") : null,
                    json.has("match_accessibility_id") ? json.optBoolean("match_accessibility_id") : null,
                    json.has("ignore_class_name") ? json.optBoolean("ignore_class_name") : null,
                    json.has("enable_xpath_diff") ? json.optBoolean("enable_xpath_diff") : null,
                    json.has("fe_method") ? json.optInt("fe_method") : null);
        }

        /**
         * Fields already set in rule2 win, and rule1 fills only the ones rule2 lacks. rule2 is
         * changed in place and returned. For example, if rule1 has ignore_id true and rule2 has
         * only fe_method 3, the result is rule2 with ignore_id true and fe_method 3.
         */
        @SuppressWarnings("ConstantConditions")
        public static NativeMatchRule merge(NativeMatchRule rule1, NativeMatchRule rule2) {
            if (rule1 == null) {
                return rule2;
            }

            if (rule2 == null) {
                return rule1;
            }

            rule2.mergeFrom(rule1);
            return rule2;
        }

        /**
         * Values are taken through the other rule's getters, so after this call no field of this
         * rule is null. If both rules lacked fe_method, this rule now stores the current
         * defaultFeMethod.
         */
        private void mergeFrom(NativeMatchRule otherFlag) {
            if (this.ignoreText == null) this.ignoreText = otherFlag.isIgnoreText();
            if (this.textMatchRegex == null) this.textMatchRegex = otherFlag.getTextMatchRegex();
            if (this.ignoreId == null) this.ignoreId = otherFlag.isIgnoreId();
            if (this.matchAccessibilityId == null)
                this.matchAccessibilityId = otherFlag.isMatchAccessibilityId();
            if (this.ignoreClassName == null)
                this.ignoreClassName = otherFlag.isIgnoreClassName();
            if (this.feMethod == null) {
                this.feMethod = otherFlag.getFeMethod();
            }

            if (this.enableXpathDiff == null) {
                this.enableXpathDiff = otherFlag.isEnableXpathDiff();
            }
        }

        public boolean isIgnoreId() {
            return this.ignoreId != null ? this.ignoreId : false;
        }

        public boolean isMatchAccessibilityId() {
            return this.matchAccessibilityId != null ? this.matchAccessibilityId : false;
        }

        public boolean isIgnoreClassName() {
            return this.ignoreClassName != null ? this.ignoreClassName : false;
        }

        public boolean isEnableXpathDiff() {
            return this.enableXpathDiff != null ? this.enableXpathDiff : false;
        }

        public boolean isIgnoreText() {
            return this.ignoreText != null ? this.ignoreText : false;
        }

        public String getTextMatchRegex() {
            return this.textMatchRegex != null ? this.textMatchRegex : "";
        }

        public int getFeMethod() {
            return this.feMethod != null ? this.feMethod : ScreenRules.defaultFeMethod;
        }

        /**
         * Android's JSONObject.put drops the key when the value is null, so unset options are left
         * out. Reading the output back through the JSON constructor therefore restores them as
         * null.
         */
        public JSONObject toJson() {
            JSONObject main = new JSONObject();
            try {
                main.put("ignore_text", this.ignoreText);
                main.put("text_match_regex", this.textMatchRegex);
                main.put("ignore_id", this.ignoreId);
                main.put("match_accessibility_id", this.matchAccessibilityId);
                main.put("ignore_class_name", this.ignoreClassName);
                main.put("enable_xpath_diff", this.enableXpathDiff);
                main.put("fe_method", this.feMethod);
            } catch (Exception e) {
                Logger.error("JSONException: " + e.getMessage());
            }
            return main;
        }
    }

    public static class WebMatchRule {

        private boolean ignoreText;
        private boolean identifyByText;
        private boolean ignoreId;

        public WebMatchRule(WebMatchRule rules) {
            this(rules.isIgnoreText(), rules.isIdentifyByText(), rules.isIgnoreId());
        }

        /**
         * The keys are capitalised, unlike the snake_case keys of the native rule, and toJson
         * writes the same names so a round trip keeps the values.
         */
        public WebMatchRule(JSONObject json) {
            this(json.optBoolean("IsIgnoreText"), json.optBoolean("IsIdentifyByText"), json.optBoolean("IsIgnoreId", true));
            // IsIgnoreId by default is true
        }

        public WebMatchRule(boolean ignoreText, boolean identifyByText, boolean ignoreId) {
            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public boolean isIgnoreText() {
            return ignoreText;
        }

        public boolean isIdentifyByText() {
            return identifyByText;
        }

        public boolean isIgnoreId() {
            return ignoreId;
        }

        public JSONObject toJson() {
            JSONObject main = new JSONObject();
            try {
                main.put("IsIgnoreText", this.ignoreText);
                main.put("IsIdentifyByText", this.identifyByText);
                main.put("IsIgnoreId", this.ignoreId);
            } catch (Exception e) {
                Logger.error("JSONException: " + e.getMessage());
            }
            return main;
        }
    }
}
