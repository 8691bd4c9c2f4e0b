package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A form input of a survey ("type": "input"): its kind ("inputType": checkbox, radio, text, rate),
 * its choices ("widgets"), a hint, a title (for a rating, its scale: stars, smileys, numeric), a
 * min/max range, whether it is mandatory, and the value the user gave.
 */
public class InputWidget extends MessageElement {
    private String inputType;
    private String hint;
    private String title;
    private int minValue;
    private int maxValue;
    private boolean mandatory;
    private List<MessageElement> children;
    private Object value;

    public InputWidget(JSONObject jsonObject, long promotionId) {
        super(jsonObject, promotionId);
        inputType = jsonObject.optString("inputType");
        hint = jsonObject.optString("hint");
        title = jsonObject.optString("title");
        // With no min or max in the JSON the range is 1 to 5. Nothing here checks that min is at
        // most max.
        minValue = jsonObject.optInt("min", 1);
        maxValue = jsonObject.optInt("max", 5);
        mandatory = jsonObject.optBoolean("mandatory");
        JSONObject jo = jsonObject.optJSONObject("widgets");
        // Without widgets, children stays null rather than empty, so getChildren callers must
        // handle null.
        if (jo == null || jo.length() == 0) {
            return;
        }
        children = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // JSONObject gives no key order, so the keys are collected and sorted to give the choices
        // a fixed order.
        for (Iterator<String> iter = jo.keys(); iter.hasNext(); ) {
            keys.add(iter.next());
        }
        Collections.sort(keys, ViewUtils2.getNumericComparator());
        for (String k : keys) {
            // A choice that fails to build is logged and skipped. children can then be shorter
            // than widgets, and positions no longer line up with keys.
            try {
                children.add(WidgetFactory.createWidget(jo.getJSONObject(k), promotionId));
            } catch (Exception e) {
                Logger.error("Can't add input choice from JSON - " + e.getMessage());
            }
        }
    }

    public String getInputType() {
        return inputType;
    }

    public String getHint() {
        return hint;
    }

    public String getTitle() {
        return title;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public List<MessageElement> getChildren() {
        return children;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Called by the form view when the user changes the answer, so the answer survives the view.
     */
    public void onValueChanged(Object value) {
        // This has the same effect as setValue.
        this.value = value;
    }
}
