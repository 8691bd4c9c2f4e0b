package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Icon style
 */
public class IconStyle {

    private String direction = "left";

    private String url;

    private int size;

    private int paddingLeft;

    private int paddingRight;

    private String accessibilityLabel;

    /**
     * Constructor
     *
     * @param json json
     */
    public IconStyle(JSONObject json) {
        // A null json throws inside the try and is only logged. That leaves direction "left", url
        // and label null, and the sizes 0.
        try {
            // Falls back to "left" only when the key is absent; an explicit empty value stays
            // empty.
            direction = json.optString("direction", "left");
            // Missing keys give empty strings and 0 rather than null. ButtonView passes size and
            // paddings through ViewUtils2.toPx.
            this.url = json.optString("url");
            this.size = json.optInt("size");
            this.paddingLeft = json.optInt("padding-left");
            this.paddingRight = json.optInt("padding-right");
            this.accessibilityLabel = json.optString("accessibilityLabel");
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
    }

    /**
     * Direction
     * left or right
     *
     * @return direction
     */
    public String getDirection() {
        return direction;
    }

    /**
     * The icon url
     *
     * @return url
     */
    public String getUrl() {
        return url;
    }

    /**
     * The icon size
     *
     * @return size
     */
    public int getSize() {
        return size;
    }

    /**
     * The icon left padding
     *
     * @return paddingLeft
     */
    public int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * The icon right padding
     *
     * @return paddingRight
     */
    public int getPaddingRight() {
        return paddingRight;
    }

    /**
     * The icon accessibility label
     *
     * @return accessibility label
     */
    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }
}
