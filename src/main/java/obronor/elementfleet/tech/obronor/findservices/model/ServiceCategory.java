/*
 * Holds a labelled service category with enabled, selected and featured flags; the one-argument
 * constructor starts all three false. Only selected and enabled can change after construction,
 * while label and featured stay fixed.
 */
package obronor.elementfleet.tech.obronor.findservices.model;

public class ServiceCategory {

    private String label;
    private boolean enabled, selected, featured;

    public ServiceCategory(String label) {
        this.label = label;
        this.enabled = false;
        this.selected = false;
        this.featured = false;
    }

    /**
     * The parameter order puts featured before selected, unlike the field declaration.
     */
    public ServiceCategory(String label, boolean enabled, boolean featured,boolean selected) {
        this.label = label;
        this.enabled = enabled;
        this.featured = featured;
        this.selected = selected;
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

    public boolean getFeatured() {
        return featured;
    }
}
