/*
 * Describes a component shown for an element (tooltip, mask, backcover, promotion or scroll), with
 * the element id, canvas id, a hide-on-tap flag and a visibility flag. The JSON constructor and
 * toJson use the keys "elementid", "type", "canvasid" and "hideOnTap". Visibility is read from
 * "isVisible" but toJson does not write it, so after a round trip it is true again.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementComponent {

    public enum ComponentType {
        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_PROMOTION("promotion"),
        COMPONENT_TYPE_SCROLL("scroll");

        /**
         * This string is both what toJson writes and what parseType matches when reading.
         */
        private final String value;

        ComponentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    private long elementId;
    private ComponentType type;
    private int canvasId;
    private boolean hideOnTap;

    /**
     * Starts true; the field-by-field constructor never changes it, so only setVisible or the JSON
     * flag can hide a component.
     */
    private boolean isVisible = true;

    public ElementComponent(long elementId, ComponentType type, int canvasId, boolean hideOnTap) {
        this.elementId = elementId;
        this.type = type;
        this.canvasId = canvasId;
        this.hideOnTap = hideOnTap;
    }

    public ElementComponent(JSONObject json) {
        // Missing keys give 0 or false, and a missing type gives an empty string, which parseType
        // turns into promotion.
        this.elementId = json.optLong("elementid");
        this.type = parseType(json.optString("type"));
        this.canvasId = json.optInt("canvasid");
        this.hideOnTap = json.optBoolean("hideOnTap");
        this.isVisible = json.optBoolean("isVisible", true);
    }

    private ComponentType parseType(String val) {
        switch(val) {
            case "tooltip":
                return ComponentType.COMPONENT_TYPE_TOOLTIP;
            case "mask":
                return ComponentType.COMPONENT_TYPE_MASK;
            case "backcover":
                return ComponentType.COMPONENT_TYPE_BACKCOVER;
            case "promotion":
                return ComponentType.COMPONENT_TYPE_PROMOTION;
            case "scroll":
                return ComponentType.COMPONENT_TYPE_SCROLL;
            // Unknown or empty type strings fall back to promotion, so a parsed component never
            // has a null type.
            default:
                return ComponentType.COMPONENT_TYPE_PROMOTION;
        }
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("elementid", elementId);
            // Needs a non-null type. A NullPointerException here is not a JSONException, so it is
            // not caught and goes to the caller.
            data.put("type", type.getValue());
            data.put("canvasid", canvasId);
            data.put("hideOnTap", hideOnTap);
        } catch (JSONException e) {
            Logger.error("JSONException: " + e.getMessage());
        }
        return data;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public ComponentType getType() {
        return type;
    }

    public int getCanvasId() {
        return canvasId;
    }

    public boolean isHideOnTap() {
        return hideOnTap;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
