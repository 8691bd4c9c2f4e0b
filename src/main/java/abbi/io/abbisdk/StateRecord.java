/*
 * Holds a state name with a time value; it is serializable and converts to and from JSON under the
 * keys "state" and "time".
 */
package abbi.io.abbisdk;

import java.io.Serializable;

import org.json.JSONObject;

public class StateRecord implements Serializable {
    private String state;
    private Long time;

    public String getState() {
        return state;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Missing keys become "" and 0 through optString and optLong, never null.
     */
    public void fromJson(JSONObject jobj) {
        try {
            state = jobj.optString("state");
            time = jobj.optLong("time");

        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }

    }

    public Long getTime() {
        return time;
    }

    /**
     * org.json put with a null value removes the key, so unset fields are left out of the output.
     */
    public JSONObject toJson() {
        JSONObject toRet = new JSONObject();
        try {
            toRet.put("state", state);
            toRet.put("time", time);

        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
        return toRet;
    }
}
