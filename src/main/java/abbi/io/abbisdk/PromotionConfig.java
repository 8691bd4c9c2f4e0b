package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A floating launcher: a campaign whose view can sit at a saved position (percent of the screen,
 * "position": x, y, orientation) and be dragged along an axis ("drag": axis, action), for example
 * dragged onto a close target to dismiss it.
 */
public class PromotionConfig extends Promotion {
    /**
     * Boxed so that null means no saved position. Unboxing without a null check throws
     * NullPointerException.
     */
    private Float x;
    private Float y;
    private String orientation;
    private JSONObject dragSettings;
    private String axis;
    private String actionType;

    public PromotionConfig(JSONObject json, int version) {
        super(json, version, 0);
        JSONObject position = json.optJSONObject("position");
        if (position != null) {
            // The has checks keep a missing coordinate null instead of 0. A present but
            // non-numeric value becomes NaN.
            if (position.has("x")) x = (float) position.optDouble("x");
            if (position.has("y")) y = (float) position.optDouble("y");
            // A missing orientation gives null, not "". The same holds for axis and action below.
            orientation = position.optString("orientation", null);
        }
        // The whole drag object is kept. axis and actionType stay null when it is missing.
        dragSettings = json.optJSONObject("drag");
        if (dragSettings != null) {
            axis = dragSettings.optString("axis", null);
            actionType = dragSettings.optString("action", null);
        }
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    /**
     * Only this object changes; the JSON it was read from is not rewritten.
     */
    public void setPositionX(float x) {
        this.x = x;
    }

    public void setPositionY(float y) {
        this.y = y;
    }

    public String getOrientation() {
        return orientation;
    }

    public JSONObject getDragSettings() {
        return dragSettings;
    }

    public String getAxis() {
        return axis;
    }

    public String getActionType() {
        return actionType;
    }
}
