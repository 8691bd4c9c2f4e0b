/*
 * Holds one canvas: its style JSON, an ordered list of widgets and its canvas id. The JSON
 * constructor collects the keys of the "widgets" object, sorts them with the comparator from
 * ViewUtils2, and builds each widget through WidgetFactory. toJson writes the widgets back under
 * their list positions. The copy constructor copies each widget but shares the style object.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CanvasConfig {
    private JSONObject style;
    private List<MessageElement> widgets;
    private int canvasId;

    /**
     * Each widget is copied through the MessageElement copy constructor, while style is the same
     * JSONObject reference. If the source has null widgets, the copy gets an empty list.
     */
    public CanvasConfig(CanvasConfig canvasConfig) {
        this.style = canvasConfig.getStyle();
        this.canvasId = canvasConfig.canvasId;
        this.widgets = new ArrayList<>();

        if (canvasConfig.getWidgets() != null) {
            for (int i = 0; i < canvasConfig.getWidgets().size(); i++) {
                MessageElement element = canvasConfig.getWidgets().get(i);
                this.widgets.add(new MessageElement(element));
            }
        }
    }

    public CanvasConfig(JSONObject data, long messageId, int canvasId) {
        this.canvasId = canvasId;
        this.style = data.optJSONObject("style");
        this.widgets = new ArrayList<>();
        JSONObject widgetJson = data.optJSONObject("widgets");
        if (widgetJson != null && widgetJson.length() != 0) {
            ArrayList<String> keys = new ArrayList<>();
            // collect the keys and sort them so the widgets are drawn in order.
            Iterator<String> iterator = widgetJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    keys.add(key);
                }
            }

            // The order of this sorted key list is the order widgets are added, and so the order
            // they are drawn in.
            Collections.sort(keys, ViewUtils2.getNumericComparator());      // sort by key

            // now add the widgets by order.
            for (String key : keys) {
                // A widget that fails to parse is logged and skipped, so the widgets after it move
                // up one position in the list.
                try {
                    MessageElement widget = WidgetFactory.createWidget(widgetJson.getJSONObject(key), messageId);
                    widgets.add(widget);
                } catch (Exception e) {
                    Logger.error("Can't add widget object from JSON - " + e.getMessage());
                }

            }
        }

    }

    /**
     * The list is stored as given, without copying, and may be null; toJson then leaves out the
     * "widgets" key.
     */
    public CanvasConfig(JSONObject style, List<MessageElement> widgets, int canvasId) {
        this.style = style;
        this.widgets = widgets;
        this.canvasId = canvasId;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("style", style);

            if (widgets != null) {
                JSONObject widgetJson = new JSONObject();
                for (int i = 0; i < widgets.size(); i++) {
                    // Keys are list positions, not the keys read in. For example, widgets read
                    // under "1" and "5" are written back as "0" and "1".
                    widgetJson.put(String.valueOf(i), widgets.get(i).toJson());
                }
                json.put("widgets", widgetJson);
            }
        } catch (JSONException e) {
            Logger.error("JSONException: " + e.getMessage());
        }
        return json;
    }

    public JSONObject getStyle() {
        return style;
    }

    public List<MessageElement> getWidgets() {
        return widgets;
    }


}
