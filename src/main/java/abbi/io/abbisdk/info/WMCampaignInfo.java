package abbi.io.abbisdk.info;

import java.util.Map;

import org.json.JSONObject;

/**
 * What a campaign listener is told about a shown or dismissed campaign: the user data, the call to
 * action chosen (if any), the campaign id and the user's attributes and private attributes.
 */
public class WMCampaignInfo {
    private final JSONObject userData;
    private final String cta;
    private final String ctaId;
    private final String campaignId;
    private final Map<String, Object> attributes;
    private final Map<String, Object> privateAttributes;

    /**
     * No argument is checked or copied; the JSON object and maps are the caller's instances, so
     * later changes to them show through, and any field may be null.
     */
    public WMCampaignInfo(JSONObject userData, String cta, String ctaId, String campaignId,
                          Map<String, Object> attributes, Map<String, Object> privateAttributes) {
        this.userData = userData;
        this.cta = cta;
        this.ctaId = ctaId;
        this.campaignId = campaignId;
        this.attributes = attributes;
        this.privateAttributes = privateAttributes;
    }

    public JSONObject getUserData() {
        return userData;
    }

    public String getCta() {
        return cta;
    }

    public String getCtaId() {
        return ctaId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getPrivateAttributes() {
        return privateAttributes;
    }
}
