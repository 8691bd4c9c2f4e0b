/*
 * Holds a labelled service option whose enabled and selected flags both start false and can be
 * changed later; the label is fixed once constructed.
 */
package obronor.elementfleet.tech.obronor.findservices.model;

public class ServiceOption {

    private String label;
    private boolean enabled, selected;

    public ServiceOption(String label) {
        this.label = label;
        this.enabled = false;
        this.selected = false;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
