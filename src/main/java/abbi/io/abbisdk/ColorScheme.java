package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * On and off colors
 */
public class ColorScheme {

    private String onColor;
    private String offColor;

    /**
     * Constructor
     *
     * @param jsonObject json object
     */
    public ColorScheme(JSONObject jsonObject) {
        // A null object leaves both colors null, while missing keys in a present object give empty
        // strings from optString.
        if (jsonObject != null) {
            onColor = jsonObject.optString("on-color");
            offColor = jsonObject.optString("off-color");
        }
    }

    /**
     * Gets on color
     *
     * @return on color
     */
    public String getOnColor() {
        return onColor;
    }

    /**
     * Gets off color
     *
     * @return off color
     */
    public String getOffColor() {
        return offColor;
    }
}
