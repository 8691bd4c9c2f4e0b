/*
 * Wraps a JSON configuration object and reads values from its "app", "user" and "promotions"
 * sections. The median time and session count are cached in fields after the first successful
 * read, and later calls return the cached value. Each lookup that fails logs an error. It then
 * returns null, an empty object or a partial list instead of throwing. The wrapped object is never
 * replaced after construction.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * Every getter reads from this object; toString returns its serialized form.
     */
    private final JSONObject json;

    private Double medianTime;
    private String sessionCount;

    public AppConfig(JSONObject json) {
        this.json = json;
    }
    
    public Double getMedianTime2() {
        // Only a successful parse is cached, so a missing or malformed value is read and logged
        // again on every call.
        if (medianTime != null) {
            return medianTime;
        }
        
        try {
            // Parsed with Double.parseDouble, so "12.5" gives 12.5; non-numeric text raises
            // NumberFormatException, which is caught below.
            medianTime = Double.parseDouble(this.json.getJSONObject("app").getString("sd_median"));
            return medianTime;
        } catch (NumberFormatException ex) {
            Logger.error("getMedianTime() NumberFormatException error: %s", ex.getMessage());
        } catch (JSONException ex) {
            Logger.error("getMedianTime() JSONException error: %s", ex.getMessage());
        }
        return null;
    }

    public JSONObject getPromotionData(long promotionId) {
        JSONObject data = new JSONObject();
        try {
            // Promotions are keyed by the decimal text of the id, so 42 looks up "42"; a missing
            // section or key leaves the empty object created above.
            data = this.json.getJSONObject("promotions").getJSONObject(String.valueOf(promotionId));
        } catch (JSONException ex) {
            Logger.error("getPromotionDataById() JSONException error: %s", ex.getMessage());
        }
        return data;
    }

    public String getSessionCount() {
        if (sessionCount != null) {
            return sessionCount;
        }
        try {
            // Cached the same way as the median time: a failed read leaves the field null, so the
            // next call tries again.
            sessionCount = this.json.getJSONObject("user").getString("SESSION_CNT");
            return sessionCount;
        } catch (JSONException ex) {
            Logger.error("getSessionCNT() JSONException error: %s", ex.getMessage());
        }
        return null;
    }
    
    public JSONObject getElements2() {
        try {
            
            // optJSONObject gives null when "elements" is absent or not an object; a missing "app"
            // section throws instead and is caught below.
            if (this.json.getJSONObject("app").optJSONObject("elements") != null) {
                return this.json.getJSONObject("app").optJSONObject("elements");
            }
            
        } catch (Exception ex) {
            Logger.error("getElements() JSONException error: %s", ex.getMessage());
        }
        return null;
    }

    /**
     * Collects, across every promotion, the items that ViewUtils.parseInteractedElements extracts
     * from the promotion's filter expression.
     */
    public List getPromotionFilterExpressions() {
        List elementIds = new ArrayList();
        try {
            JSONObject promotions = this.json.getJSONObject("promotions");
            Iterator<String> keys = promotions.keys();
            while (keys.hasNext()) {
                JSONObject promotionObj = promotions.optJSONObject(keys.next());
                // A promotion value that is not an object makes promotionObj null, and this call
                // then throws; the catch ends the scan and returns whatever was collected so far.
                JSONObject filterObj = promotionObj.optJSONObject("filter");
                if (filterObj != null) {
                    // optString yields an empty string when the filter has no expression.
                    String expression = filterObj.optString("expression");
                    elementIds.addAll(ViewUtils.parseInteractedElements(expression));
                }
            }
        } catch (Exception ex) {
            Logger.error("getPromotionDataById() JSONException error: %s", ex.getMessage());
        }
        return elementIds;
    }

    @Override
    public String toString() {
        return this.json.toString();
    }
}
