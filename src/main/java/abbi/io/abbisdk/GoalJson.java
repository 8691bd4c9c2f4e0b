package abbi.io.abbisdk;

/**
 * A goal of the app as the power-mode server lists it: id, name, trigger type ("RBG" for a rule
 * based goal, otherwise an API goal) and whether it is enabled, which preselects it for
 * simulation.
 */
public class GoalJson {
    private String id;
    private String name;
    private String triggerType;
    private boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTriggerType() {
        return triggerType;
    }

    /**
     * Sets triggerType, which getTriggerType reads back.
     */
    public void setType(String type) {
        this.triggerType = type;
    }

    /**
     * Reads the flag set by setEnabled. There is no separate selection state.
     */
    public boolean isSelected() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
