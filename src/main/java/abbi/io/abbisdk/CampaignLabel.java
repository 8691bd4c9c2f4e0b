package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A custom label the author put on campaigns, keyed by its id: a name and a colour. Campaigns
 * carry the ids of their labels, so the filter drawer can count them.
 */
public class CampaignLabel {
    private final String id;
    private final String name;
    private final String color;

    public CampaignLabel(String id, JSONObject json) {
        this.id = id;
        this.name = json != null ? json.optString("name") : "";
        // A null json gives an empty name and #FF9E9E9E. A json without "color" gets the same
        // colour.
        this.color = json != null ? json.optString("color", "#FF9E9E9E") : "#FF9E9E9E";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
