/*
 * Holds one campaign entry: an element description, screen-matching rules, a name and an id. It
 * can be built empty, from its parts, as a copy of another item, or from JSON, and toJson writes
 * the same keys back out. The JSON constructor reads "data" as a string holding nested JSON, reads
 * "fe_flags" as an object, and then passes the web match rule to the element description when both
 * are present. fillMissing lets a later JSON object supply the id or name, but only where those
 * fields are still empty.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class CampaignItem {
    private ElementDescription data;
    private String name;
    private ScreenRules flags;
    private String id;

    public CampaignItem() {
    }

    public CampaignItem(ElementDescription data, ScreenRules flags) {
        this.data = data;
        this.flags = flags;
    }

    /**
     * The description is always copied, while the rules are copied only when the source has them,
     * so flags stays null for a source without rules.
     */
    public CampaignItem(CampaignItem source) {
        this.data = new ElementDescription(source.getData());
        this.name = source.getName();
        this.id = source.getId();
        if (source.getFlags() != null) {
            this.flags = new ScreenRules(source.getFlags());
        }
    }

    public CampaignItem(JSONObject json) {
        try {
            // optString returns an empty string for a missing key, so the emptiness check below is
            // what skips an absent "data"; the value is JSON text and must be parsed a second
            // time.
            String dataStr = json.optString("data");
            JSONObject flagStr = json.optJSONObject("fe_flags");
            this.name = json.optString("name");
            this.id = json.optString("id");

            if (dataStr != null && !TextUtils.isEmpty(dataStr)) {
                this.data = new ElementDescription(new JSONObject(dataStr));
            }

            if (flagStr != null) {
                this.flags = new ScreenRules(flagStr);
            }

            // The listener link needs both parts, so an item whose JSON has "data" but no web rule
            // gets no link.
            if (this.data != null && this.flags != null && this.flags.getWeb() != null) {
                this.data.attachListener(this.flags.getWeb());
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public ElementDescription getData() {
        return data;
    }

    public void setData(ElementDescription data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Fills only fields that are null or empty, so values already set win. A key missing from item
     * yields "" through optString, which turns a null field into an empty one.
     */
    public void fillMissing(JSONObject item) {
        if (TextUtils.isEmpty(this.id)) {
            this.id = item.optString("id");
        }

        if (TextUtils.isEmpty(this.name)) {
            this.name = item.optString("name");
        }
    }

    public ScreenRules getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public JSONObject toJson() {
        JSONObject main = new JSONObject();
        try {
            main.put("id", this.id);
            main.put("name", this.name);

            // Data is stored as a JSON string rather than a nested object, which matches how the
            // JSON constructor parses it back.
            if (data != null && data.toJson() != null) {
                main.put("data", data.toJson().toString());
            }

            if (this.flags != null) {
                main.put("fe_flags", this.flags.toJson());
            }
        } catch (Exception ignore) {
        }
        return main;
    }
}
