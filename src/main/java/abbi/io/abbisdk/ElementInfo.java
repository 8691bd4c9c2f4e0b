/*
 * Builds a description of a DOM element from a JSON payload: its key, a pixel frame and
 * scroll-parent rect, label, type, an Android visibility constant, and a match descriptor with
 * default matching flags merged in. The constructor parses everything once. setMatchOptions later
 * rebuilds the default flags and merges them into the descriptor again, and toJson and toKeyJson
 * write the key and descriptor back out. A parsing failure is logged and leaves every field not
 * yet assigned at its initial value.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Parser for web element objects. Contains the information related to DOM elements
 */
public class ElementInfo {
    private String key;
    /**
     * Starts as an empty rect, so getFrame is non-null even when the payload itself fails to
     * parse.
     */
    private RectF frame = new RectF();;
    private String desc;
    private String label;
    private String type;
    private int visibility;
    private RectF scrollParentRect;

    /**
     * Matching flags that are merged over the element's own descriptor; setMatchOptions replaces
     * them.
     */
    private String defaultDesc = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,"
            + "\"IsIgnoreText\":false,\"StepSensitivity\":1,"
            + "\"IgnorePosition\":1}";

    public ElementInfo(String payload, int[] scale) {
        try {
            JSONObject info = new JSONObject(payload);
            this.key = info.optString("elemKey");
            this.frame = parseRect(info.optString("elemFrame"), scale);
            this.scrollParentRect = parseRect(info.optString("scrollParentRect"), scale);
            // Null when elemDesc is missing or empty, because mergeJson returns null for empty
            // input.
            this.desc = mergeJson(info.optString("elemDesc"), defaultDesc);

            JSONObject props = info.optJSONObject("elemProps");
            if (props != null) {
                this.label = props.optString("label");
                this.type = props.optString("type");
            }

            int state = info.optInt("visibleState");
            // A missing key reads as 0 and so yields INVISIBLE; any value other than -1 and 0
            // yields VISIBLE.
            switch (state) {
                case -1:
                    visibility = View.GONE;
                    break;
                case 0:
                    visibility = View.INVISIBLE;
                    break;
                case 1:
                default:
                    visibility = View.VISIBLE;
                    break;
            }
        } catch (Exception ex) {
            Logger.debug(ex.toString());
        }
    }

    /**
     * Parses a JSON string into a rect object
     *
     * @param json - JSON string
     * @param scale - offset added to the x and y position
     * @return RectF object representing size and location of DOM elements
     */
    public static RectF parseRect(String json, int[] scale) {
        if (json == null || json.isEmpty()) {
            return new RectF();
        }

        try {

            if (scale == null) {
                scale = new int[] { 0, 0 };
            }

            // Strips braces, quotes and commas so that text like {"10","20","30","40"} splits on
            // spaces into x, y, width and height; fewer than four tokens or a non-number throws
            // and falls through to the empty rect.
            String[] values = json.replace("{", "")
                    .replace("}", "")
                    .replace(",", " ")
                    .replace("\"", "").split(" ");

            // Each value is truncated to an int before toPx, so 10.7 becomes 10. The scale offset
            // is added to x and y after conversion, so it is already in pixels, and width and
            // height get no offset.
            float x = (int) Float.parseFloat(values[0]);
            float y = (int) Float.parseFloat(values[1]);
            float w = (int) Float.parseFloat(values[2]);
            float h = (int) Float.parseFloat(values[3]);
            x = ViewUtils2.toPx((int) x) + scale[0];
            y = ViewUtils2.toPx((int) y) + scale[1];
            w = ViewUtils2.toPx((int) w);
            h = ViewUtils2.toPx((int) h);

            // RectF takes left, top, right and bottom, so the size is added to the origin.
            return new RectF(x, y, x + w, y + h);

        } catch (Exception ignored) { }

        return new RectF();
    }


    /**
     * Merges 2 JSON
     *
     * @param value - the JSON with dynamic user informations
     * @param defaultJSON - the default JSON with matching configs
     * {@link ScreenRules.WebMatchRule#isIgnoreId},
     * {@link ScreenRules.WebMatchRule#isIdentifyByText},
     * {@link ScreenRules.WebMatchRule#isIgnoreText},
     * @return A new JSON object with the merged data
     */
    private static String mergeJson(String value, String defaultJSON) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        try {
            JSONObject data = new JSONObject(value);
            JSONObject defaultData = new JSONObject(defaultJSON);

            // Default keys are written over the element's own keys, so on any duplicate key the
            // default wins.
            for (Iterator iterator = defaultData.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                data.put(key, defaultData.get(key));
            }

            return data.toString();
        } catch (Exception ignored) {
            Logger.debug(ignored.toString());
        }

        return null;
    }

    public String getKey() {
        return key;
    }

    public void setMatchOptions(ScreenRules.WebMatchRule matchRules) {
        defaultDesc = String.format("{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,"
                        + "\"IsIgnoreText\":%b,\"StepSensitivity\":1,"
                        + "\"IgnorePosition\":1}",
                matchRules.isIgnoreId(),
                matchRules.isIdentifyByText(),
                matchRules.isIgnoreText());
        // Merging again replaces the three flags in the stored descriptor; if desc is null, it
        // stays null.
        this.desc = mergeJson(this.desc, defaultDesc);
    }

    public String getDesc() {
        return desc;
    }

    public JSONObject toJson() {
        try {
            JSONObject data = new JSONObject();
            data.put("elemDesc", desc);
            data.put("elemKey", key);
            return data;
        } catch (Exception ignored) {
            Logger.debug(ignored.toString());
        }

        return null;
    }

    public String getLabel() {
        return label;
    }

    public RectF getFrame() {
        return frame;
    }

    public String getType() {
        return type != null ? type : "";
    }

    public boolean isInput() {
        return type != null && type.equals("input");
    }

    public int getVisibility() {
        return visibility;
    }

    public JSONObject toKeyJson() {
        JSONObject info = new JSONObject();
        try {
            // An empty key or descriptor is omitted here.
            if (!TextUtils.isEmpty(key)) {
                info.put("elemKey", key);
            }
            if (!TextUtils.isEmpty(desc)) {
                info.put("elemDesc", desc);
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return info;
    }
}
