/*
 * Holds ripple options read from JSON; missing keys give enabled false, delay 400 and tap effect
 * false. Active is runtime state that always starts false and is left out of toJson.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class RippleSettings {
    private boolean enabled;
    private int delay;
    private boolean tapEffect;
    private boolean active;
    public RippleSettings(JSONObject json) {
        // A null json throws inside the try and is logged, which leaves every field at its Java
        // default, including a delay of 0.
        try {
            enabled = json.optBoolean("enabled");
            delay = json.optInt("delay", 400);
            tapEffect = json.optBoolean("tap_effect");
            active = false;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isTapEffect() {
        return tapEffect;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", enabled);
            json.put("delay", delay);
            json.put("tap_effect", tapEffect);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return json;
    }


}
