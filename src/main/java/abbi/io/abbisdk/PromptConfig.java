/*
 * Holds the settings and runtime flags of one prompt: display position, priority, type, retry
 * count, step and sequence identifiers, and what triggered it. The prompt type drives the derived
 * checks isAutoStart, isTriggerApi, isLinked and isConnectedPromotion. The priority drives
 * resolvePriority and isAutoAdvance, and the skippable flag can rewrite it. The other members are
 * plain setters and getters that do no validation.
 */
package abbi.io.abbisdk;

public class PromptConfig {

    private boolean skippable = false;
    private int position = 0;
    private String name;
    private long timeoutMillis;
    /**
     * Both enums start at DEFAULT, so a fresh config has priority value 0 and type code "auto".
     */
    private PromptPriority priority = PromptPriority.DEFAULT;
    private PromptType promptType = PromptType.DEFAULT;
    private int retryCount = 0;
    private String stepId;
    private boolean sticky;
    private boolean triggered;
    private boolean reported;
    private boolean refreshDisabled;
    private int sequenceId;
    private int stepCounter;
    private long triggeringCampaignId;
    private String triggeringCampaignType;
    private long triggerTime;
    private String triggerLabel;

    public int getPosition() {
        return position;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setPriority(PromptPriority priority) {
        this.priority = priority;
    }

    public void setPromptType(PromptType promptType) {
        this.promptType = promptType;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public boolean isSkippable() {
        return this.skippable;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public PromptType getPromptType() {
        return this.promptType;
    }

    /**
     * This has a side effect: when skippable, the stored priority is permanently replaced by
     * SKIPPABLE. For example, a skippable config with AUTOMATE_STEP (5) returns 2, and afterwards
     * isAutoAdvance is false; calling setSkippable(false) later does not bring back the old
     * priority.
     */
    public int resolvePriority() {
        if (isSkippable()) {
            priority = PromptPriority.SKIPPABLE;
        }
        return priority.getValue();
    }

    /**
     * A null type falls back to the DEFAULT code "auto". The identity checks below simply return
     * false for a null type.
     */
    public String getPromptTypeName() {
        if (promptType == null) {
            return PromptType.DEFAULT.getCode();
        }
        return promptType.getCode();
    }

    public String getName() {
        return name;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public String getStepId() {
        return stepId;
    }

    /**
     * Four types count as auto-start: SAFE_START, LINKED_PROMOTION, CONNECT_TO_CAMPAIGN and
     * LAUNCHER. DEFAULT, TRIGGER_API, STATIC and HAPPY_MOMENT do not.
     */
    public boolean isAutoStart() {
        boolean safe = promptType == PromptType.SAFE_START;
        boolean linked = promptType == PromptType.LINKED_PROMOTION;
        boolean connected = promptType == PromptType.CONNECT_TO_CAMPAIGN;
        boolean launcher = promptType == PromptType.LAUNCHER;

        return safe || linked || connected || launcher;
    }

    public boolean isTriggerApi() {
        return promptType == PromptType.TRIGGER_API;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * A sticky promotion stays in the store after it was shown.
     */
    public boolean isSticky() {
        return sticky;
    }

    public void markTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public boolean isRefreshDisabled() {
        return refreshDisabled;
    }

    public boolean isLinked() {
        return promptType == PromptType.LINKED_PROMOTION;
    }

    public boolean isConnectedPromotion() {
        return promptType == PromptType.CONNECT_TO_CAMPAIGN;
    }

    /**
     * A step played by automation carries the AUTOMATE_STEP priority.
     */
    public boolean isAutoAdvance() {
        return priority == PromptPriority.AUTOMATE_STEP;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getStepCounter() {
        return stepCounter;
    }

    public void setStepCounter(int stepCounter) {
        this.stepCounter = stepCounter;
    }

    public long getTriggeringCampaignId() {
        return triggeringCampaignId;
    }

    public void setTriggeringCampaignId(long triggeringCampaignId) {
        this.triggeringCampaignId = triggeringCampaignId;
    }

    public String getTriggeringCampaignType() {
        return triggeringCampaignType;
    }

    public void setTriggeringCampaignType(String triggeringCampaignType) {
        this.triggeringCampaignType = triggeringCampaignType;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public void setTriggerLabel(String triggerLabel) {
        this.triggerLabel = triggerLabel;
    }

    /**
     * The label a trigger call was made with, which is the id reported for API-triggered
     * campaigns.
     */
    public String getTriggeringApiId() {
        return triggerLabel;
    }

    /**
     * Values rise from DEFAULT 0 to AUTOMATE_STEP 5, and resolvePriority returns these integers
     * rather than the enum.
     */
    public enum PromptPriority {
        DEFAULT(0), GROUP_STEP(1), SKIPPABLE(2), RELEVANT(3), SELECTED_STEP(4), AUTOMATE_STEP(5);

        private final int value;

        PromptPriority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The code is the string getPromptTypeName reports. The codes differ from the constant names,
     * for example CONNECT_TO_CAMPAIGN is "connected" and TRIGGER_API is "trigger_API".
     */
    public enum PromptType {
        DEFAULT("auto"), LINKED_PROMOTION("linked"), TRIGGER_API("trigger_API"), LAUNCHER("launcher"), STATIC("static"), HAPPY_MOMENT("happy_moment"), SAFE_START("safe_start"), CONNECT_TO_CAMPAIGN("connected");

        public final String code;

        PromptType(String name) {
            this.code = name;
        }

        public String getCode() {
            return code;
        }
    }
}
