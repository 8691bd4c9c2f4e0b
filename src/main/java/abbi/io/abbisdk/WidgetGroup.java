/*
 * Parses a group widget's children from the "widgets" object, orders them by key with the
 * ViewUtils2 comparator, builds each one through WidgetFactory, and writes them back out keyed by
 * position.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WidgetGroup extends MessageElement {
    private String groupType;
    private List<MessageElement> widgets;

    public WidgetGroup(JSONObject jsonObject, long promotionId) {
        super(jsonObject, promotionId);

        groupType = jsonObject.optString("groupType");
        JSONObject jo = jsonObject.optJSONObject("widgets");
        // With no "widgets" object, or an empty one, the list stays null, so getWidgets can return
        // null.
        if (jo == null || jo.length() == 0) {
            return;
        }
        widgets = new ArrayList<>();

        ArrayList<String> keys = new ArrayList<>();
        String key;
        for (Iterator<String> iter = jo.keys(); iter.hasNext(); ) {
            key = iter.next();
            if (key != null) {
                keys.add(key);
            }
        }
        // JSON object keys have no guaranteed order, so they are sorted here to fix the child
        // order.
        Collections.sort(keys, ViewUtils2.getNumericComparator());
        for (String k : keys) {
            try {
                widgets.add(
                        WidgetFactory.createWidget(jo.getJSONObject(k), promotionId)
                );
            } catch (Exception e) {
                // A child that is not an object is skipped, and later children keep their order.
                Logger.error("Can't add widget object from JSON - " + e.getMessage());
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            if (widgets != null) {
                JSONObject widgetsObject = new JSONObject();
                for (int i = 0; i < widgets.size(); i++) {
                    // Children are re-keyed 0, 1, 2 and so on by list position, so original keys
                    // "3" and "7" come out as "0" and "1".
                    widgetsObject.put(String.valueOf(i), widgets.get(i).toJson());
                }
                jsonObject.put("widgets", widgetsObject);
            }
            jsonObject.put("groupType", groupType);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return jsonObject;
    }

    public String getGroupType() {
        return groupType;
    }

    public List<MessageElement> getWidgets() {
        return widgets;
    }
}
