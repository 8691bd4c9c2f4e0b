/*
 * Describes the screen element a walkthrough step targets and how the user acts on it: action
 * type, call to action, swipe and scroll settings, and which input events move to the next step.
 * It is built from a JSON entry whose key becomes its id, or copied from another instance. toJson
 * writes it back under the same field names, adding swipe fields only for swipe actions. Promotion
 * holds these in its elements map.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class StepElement extends CampaignItem {
    /**
     * Returned by getUuid and written as "label". It is separate from the uuid field, which holds
     * the JSON "uuid" value.
     */
    private String label;
    private String type;
    private String action;
    private String cta;
    private String capturePosition;
    private int ctaId;
    private boolean isHybrid, inputAutoFocus, skippable, ignoreScreen;

    private boolean keyboardClosedTrigger = true;
    private boolean focusLostTrigger = true;
    private boolean enterClickedTrigger = true;
    private boolean dismissOnAnyTap = false;
    /**
     * Stored inverted as 100 minus the JSON value; for example, JSON 80 is kept as 20, and toJson
     * turns it back into 80.
     */
    private int swipeSensitivity;
    private String swipeDirection = "any_side";
    private String scrollDirection;
    private String uuid;

    /**
     * Copies only the fields listed here. dismissOnAnyTap, the swipe and scroll settings and uuid
     * keep their declared defaults: false, 0, "any_side", null and null.
     */
    public StepElement(StepElement that) {
        super(that);
        this.label = that.getUuid();
        this.type = that.getType();
        this.action = that.getAction();
        this.cta = that.getCta();
        // An empty call to action falls back to a fixed step URI, the same fallback the JSON
        // constructor applies.
        if (TextUtils.isEmpty(cta)) cta = "abbi://wt/step";
        this.capturePosition = that.getCapturePosition();
        this.ctaId = that.getCtaId();
        this.isHybrid = that.isHybrid();
        this.inputAutoFocus = that.isInputAutoFocus();
        this.skippable = that.isSkippable();
        this.ignoreScreen = that.isIgnoreScreen();
        this.keyboardClosedTrigger = that.isKeyboardClosedTrigger();
        this.focusLostTrigger = that.isFocusLostTrigger();
        this.enterClickedTrigger = that.isEnterClickedTrigger();
    }

    /**
     * Reads each field with an opt default, so missing keys never throw. Input auto-focus defaults
     * to true; skippable, dismiss-on-any-tap and ignore-screen default to false.
     */
    public StepElement(JSONObject json, String key) {

        super(json);

        try {
            this.label = json.optString("label");
            this.type = json.optString("type");
            this.action = json.optString("action");
            this.cta = json.optString("cta");
            if (TextUtils.isEmpty(cta)) cta = "abbi://wt/step";
            this.capturePosition = json.optString("capture_position");
            this.ctaId = json.optInt("cta_id");
            this.isHybrid = json.optBoolean("is_hybrid");
            this.inputAutoFocus = json.optBoolean("input_auto_focus", true);
            this.skippable = json.optBoolean("skippable", false);
            this.dismissOnAnyTap = json.optBoolean("dismiss_on_any_tap", false);
            this.ignoreScreen = json.optBoolean("ignore_screen", false);
            // A missing "swipe_sensitivity" counts as 50, which inverts to 50.
            this.swipeSensitivity = 100 - json.optInt("swipe_sensitivity", 50);
            this.swipeDirection = json.optString("swipe_direction", "any_side");
            this.scrollDirection = json.optString("scroll_direction", null);
            this.uuid = json.optString("uuid");
            JSONObject trigger = json.optJSONObject("next_step_trigger");
            // Each trigger defaults to true. An absent or empty trigger object leaves all three at
            // their declared true.
            if (trigger!=null && trigger.length()!=0){
                keyboardClosedTrigger = trigger.optBoolean("keyboard_closed", true);
                focusLostTrigger = trigger.optBoolean("focus_lost", true);
                enterClickedTrigger = trigger.optBoolean("keyboard_enter_clicked", true);
            }
        } catch (Exception e) {
            Logger.error( "Couldn't parse element object: " + e.toString());
        }
        // This runs outside the try, so the id is the key passed in even if parsing stops partway.
        this.setId(key);
    }

    /**
     * Stores the value as is, so callers pass it on the inverted scale the JSON constructor uses.
     */
    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }


    public void setCapturePosition(String capturePosition) {
        this.capturePosition = capturePosition;
    }

    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    /**
     * Extends the superclass JSON with this element's fields. An exception is logged and returns
     * whatever was written so far.
     */
    @Override
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject = super.toJson();

            // The description is embedded as a JSON string, not a nested object. A null
            // description puts null, which org.json treats as removing the key.
            jsonObject.put("data", getData()!=null ? getData().toJson().toString() : null);
            jsonObject.put("label", this.getUuid());
            jsonObject.put("type", this.getType());
            jsonObject.put("action", this.getAction());
            if (isSwipeAction()) {
                jsonObject.put("swipe_direction", swipeDirection);
                jsonObject.put("scroll_direction", scrollDirection);
                // Reverses the inversion; for example, a stored 20 is written as "80".
                jsonObject.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
            }
            // After JSON parsing uuid is at least "", so this is skipped only for instances made
            // by the copy constructor.
            if (uuid !=null) jsonObject.put("uuid", uuid);
            jsonObject.put("cta", this.getCta());
            jsonObject.put("capture_position", this.getCapturePosition());
            jsonObject.put("cta_id", this.getCtaId());
            // The id here is the key this element was parsed or set under, which Promotion uses as
            // its map key.
            jsonObject.put("elementid", this.getId());
            jsonObject.put("is_hybrid", this.isHybrid());
            jsonObject.put("input_auto_focus", this.isInputAutoFocus());
            jsonObject.put("skippable", this.isSkippable());
            jsonObject.put("dismiss_on_any_tap", this.isDismissOnAnyTap());

        } catch (Exception e) {
            Logger.error( e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Returns label, not the uuid field.
     */
    public String getUuid() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getCta() {
        return cta;
    }

    public String getCapturePosition() {
        return capturePosition;
    }

    public int getCtaId() {
        return ctaId;
    }

    public boolean isHybrid() {
        return isHybrid;
    }

    public boolean isInputAutoFocus() {
        return inputAutoFocus;
    }

    public boolean isInputAction() { return action != null && action.equals("input"); }

    public boolean isSwipeAction() { return action != null && action.equals("swipe"); }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isDismissOnAnyTap() {
        return dismissOnAnyTap;
    }

    public int getSwipeSensitivity() {
        return swipeSensitivity;
    }

    public String getScrollDirection() {
        return scrollDirection;
    }

    public void setScrollDirection(String scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public String getSwipeDirection() {
        return swipeDirection;
    }

    public boolean isKeyboardClosedTrigger() {
        return keyboardClosedTrigger;
    }

    public boolean isFocusLostTrigger() {
        return focusLostTrigger;
    }

    public boolean isEnterClickedTrigger() {
        return enterClickedTrigger;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }
}
