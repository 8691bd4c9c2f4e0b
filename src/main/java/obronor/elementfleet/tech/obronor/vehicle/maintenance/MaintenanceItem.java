/*
 * Tree node for the schedule list. The title-and-children constructor makes a group, and the
 * four-string constructor makes a leaf with an empty child list and a null title. A group keeps
 * the caller's list object itself, so later changes to that list show through getChildren.
 */
package obronor.elementfleet.tech.obronor.vehicle.maintenance;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceItem {

    private String title;
    private String name;
    private String required;
    private String type;
    private String description;
    private List<MaintenanceItem> children = new ArrayList<>();


    public MaintenanceItem(String name, String required, String type, String description) {
        this.name = name;
        this.required = required;
        this.type = type;
        this.description = description;
    }

    public MaintenanceItem(String title, List<MaintenanceItem> children) {
        this.title = title;
        this.children = children;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getRequired() {
        return required;
    }

    public String getType() {
        return type;
    }

    public List<MaintenanceItem> getChildren() {
        return children;
    }

    public String getDescription() {
        return description;
    }
}
