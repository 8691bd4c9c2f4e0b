/*
 * Reads divider visibility and color from JSON. With a null object, show stays false and the
 * light-gray default color is kept, while a present object defaults show to true.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class DividerConfig {
    private String color = UiConstants.colorLightGray;
    private boolean show;

    public DividerConfig(JSONObject jsonObject) {
        if (jsonObject != null) {
            show = jsonObject.optBoolean("show", true);
            color = jsonObject.optString("color", UiConstants.colorLightGray);
        }
    }

    public boolean isShow() {
        return show;
    }

    public String getColor() {
        return color;
    }
}
