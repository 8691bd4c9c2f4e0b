/*
 * Builds a snapshot of a PromotionFlow when it is constructed. It takes the flow's name, prompt
 * type, sequence id, current step, current step id, step count, step list, edited-step count and
 * experience type, and adds three flags from the caller. The field names do not follow their
 * sources: promotionTime holds the sequence id, priority holds the current step id, order holds
 * the step count and depth holds the edited-step count. Only level can change after construction.
 */
package abbi.io.abbisdk;

import java.util.List;

public class CaptureItem {
    private String name;
    private PromptConfig.PromptType promotionEvents;
    private long promotionTime;
    private Promotion element;
    private int priority;
    private int order;
    private List<Promotion> elements;
    private int depth;
    private boolean enabled;
    private boolean repeatable;
    private boolean dismissable;
    /**
     * Stays 0 unless setLevel is called, because the constructor never assigns it.
     */
    private int level = 0;
    private ModeTypes.ExperienceType cls;

    /**
     * promotionFlow and the value returned by getPromotionEventsData() must both be non-null,
     * since both are dereferenced here. Scalar values such as the current step id and the step
     * count are read once, so they do not follow later changes to the flow.
     */
    public CaptureItem(PromotionFlow promotionFlow, boolean enabled, boolean repeatable, boolean dismissable) {
        this.name = promotionFlow.getName();
        this.promotionEvents = promotionFlow.getPromotionEventsData().getPromptType();
        this.promotionTime = promotionFlow.getPromotionEventsData().getSequenceId();
        this.element = promotionFlow.getCurrentStep();
        this.priority = promotionFlow.getCurrentStepId();
        this.order = promotionFlow.getStepCount();
        this.elements = promotionFlow.getSteps();
        this.depth = promotionFlow.countEditedSteps();
        this.enabled = enabled;
        this.repeatable = repeatable;
        this.dismissable = dismissable;
        this.cls = promotionFlow.getCls();
    }

    public ModeTypes.ExperienceType getCls() {
        return cls;
    }

    public void setLevel( int level ) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public PromptConfig.PromptType getPromotionEvents() {
        return promotionEvents;
    }

    public long getPromotionTime() {
        return promotionTime;
    }

    public Promotion getElement() {
        return element;
    }

    public int getPriority() {
        return priority;
    }

    public int getOrder() {
        return order;
    }

    public List<Promotion> getElements() {
        return elements;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public int getLevel() {
        return level;
    }
}
