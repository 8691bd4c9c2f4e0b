/*
 * Holds one list row's id, title, type and selected flag. It converts path and goal records into
 * these rows, and campaign records into ElementItem rows. Each converter fills a new LinkedList,
 * logs any exception and returns whatever it converted before the exception, so one failing
 * element ends the conversion without failing the call.
 */
package abbi.io.abbisdk;

import java.util.LinkedList;
import java.util.List;

public class ScreenListItem {

    /**
     * Title and type default to empty strings; id stays null unless set.
     */
    private String title = "";
    private String id;
    private String type = "";
    private boolean selected;

    /**
     * Convert List<PathInfo> to List<ScreenListItem>.
     */
    public static List<ScreenListItem> fromScreenObjects(List<PathInfo> list) {
        List<ScreenListItem> out = new LinkedList<>();
        try {
            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    PathInfo item = list.get(i);
                    ScreenListItem stub = new ScreenListItem();

                    // Null fields from the path are skipped, leaving the defaults above in place.
                    String id = item.getPathKey();
                    if (id != null) {
                        stub.setId(id);
                    }

                    String title = item.getScreenName();
                    if (title != null) {
                        stub.setTitle(title);
                    }

                    String type = item.getViewName();
                    if (type != null) {
                        stub.setType(type);
                    }

                    // Screen rows always start unselected.
                    stub.setSelected(false);
                    out.add(stub);
                }
            }
        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return out;
    }

    /**
     * Convert List<GoalJson> to List<ScreenListItem>.
     */
    public static List<ScreenListItem> fromGoals(List<GoalJson> list) {
        List<ScreenListItem> items = new LinkedList<>();
        try {
            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    GoalJson item = list.get(i);
                    ScreenListItem stub = new ScreenListItem();
                    // Unlike fromScreenObjects, values are copied without null checks, so a null
                    // id or name replaces the defaults.
                    stub.setId(item.getId());
                    stub.setTitle(item.getName());
                    // Type is "Rule Based Goal" only when the trigger type is exactly "RBG"; any
                    // other value, or null, gives "API Goal".
                    String type = "API Goal";
                    String triggerType = item.getTriggerType();
                    if (triggerType != null && triggerType.equals("RBG")) {
                        type = "Rule Based Goal";
                    }
                    stub.setType(type);
                    // The goal's selected flag is what ScreenItemAdapter shows as the row's circle
                    // colour.
                    stub.setSelected(item.isSelected());
                    items.add(stub);
                }
            }
        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return items;
    }

    public static List<ElementItem> toScreenItemList(List<CampaignItem> list) {
        List<ElementItem> out = new LinkedList<>();
        try {
            // The list is not checked for null: a null list throws inside the try, and the method
            // returns an empty result.
            for (int i = 0; i < list.size(); i++) {
                CampaignItem item = list.get(i);
                ElementItem object = new ElementItem(item);

                String title = item.getName();
                if (title != null) {
                    object.setTitle(title);
                }
                String id = item.getId();
                if (id != null) {
                    object.setId(id);
                }

                object.setSelected(false);
                out.add(object);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return out;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getType() {
        return type;
    }
}
