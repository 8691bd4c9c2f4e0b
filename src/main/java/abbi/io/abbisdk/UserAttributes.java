/*
 * Keeps a user's public attributes in memory and persists each set value under
 * PUBLIC_ATTRIBUTE_KEY. Each set value is also queued as a pending change until
 * appendPendingAttributes adds it to an outgoing object once. The constructor reloads the stored
 * values into the in-memory map. getAttribute resolves dotted keys against other preference stores
 * and otherwise falls back to the in-memory map and then a fixed package store. putLocalAttribute
 * changes only the in-memory map.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes {
    public static String PUBLIC_ATTRIBUTE_KEY = "SP_PUBLIC_ATTRIBUTE";
    private static String PACKAGE_NAME = "com.walkme.sp";

    /* user attributes */
    private final Map<String, Object> attributes = new HashMap<>();

    /**
     * Values set since the last appendPendingAttributes call; that call clears it.
     */
    private final Map<String, Object> pendingAttributes = new HashMap<>();

    /* additional attributes */
    private final Map<String, Object> extraAttributes = new HashMap<>();

    /**
     * Stored attributes are loaded into memory but not marked pending, so they are not sent again.
     */
    public UserAttributes() {

        /* load stored values */
        Map<String, ?> values= SdkPreferences.getInstance().getStoredMap(PUBLIC_ATTRIBUTE_KEY);
        if(values != null){
            StringBuilder builder = new StringBuilder();
            builder.append("List of public user attributes:\n");
            for(String key: values.keySet()){
                builder.append("Key: ").append(key)
                        .append(" ; Value: ").append(values.get(key)).append("\n");
                attributes.put(key, values.get(key));
            }
            Logger.info(builder.toString());
        }
    }

    /* get user attribute value */
    public Object getAttribute(String key) {
        try {
            // A key such as "pkg.name" is split at its first dot into store pkg and entry name,
            // and read straight from preferences without checking the in-memory map. A null key
            // throws here, is logged, and falls through to the lookups below.
            int index = key.indexOf(".");

            if (!TextUtils.isEmpty(key) && index != -1) {
                String pckName = key.substring(0, index);
                String name = key.substring(index + 1);

                return SdkPreferences.getInstance().getStoredValue(pckName, name);
            }
        } catch (Exception e) {
            Logger.error("failed to handle with user's attribute" + e.getMessage());
        }

        if(attributes.containsKey(key)) return attributes.get(key);

        // Keys without a dot that are not held in memory are looked up in the PACKAGE_NAME store.
        return SdkPreferences.getInstance().getStoredValue(PACKAGE_NAME, key);
    }


    /* get extra attributes */
    public Map<String, Object> getExtraAttributes() {
        return this.extraAttributes;
    }

    /**
     * Returns null when nothing is pending. Otherwise it returns a copy of obj, parsed from its
     * text so obj itself is untouched, with the pending values under __attributes__ and type set
     * to users. It then clears the queue so each change is appended only once.
     */
    public JSONObject appendPendingAttributes(JSONObject obj) throws JSONException {
        JSONObject complete = null;


        if (!this.pendingAttributes.isEmpty()) {
            /* append __attributes__ */
            complete = new JSONObject(obj.toString());
            complete.put("__attributes__", new JSONObject(this.pendingAttributes));

            /* clear pending changes */
            this.pendingAttributes.clear();

            complete.put("type", "users");
        }

        return complete;
    }

    /* set user attribute */
    public void setAttribute(String key, Object value) {
        this.attributes.put(key, value);
        this.pendingAttributes.put(key, value);
        SdkPreferences.getInstance().putValue(PUBLIC_ATTRIBUTE_KEY, key, value);
    }

    /* set user attributes */
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes.putAll(attributes);
        this.pendingAttributes.putAll(attributes);
        for(String key : attributes.keySet()){
            SdkPreferences.getInstance().putValue(PUBLIC_ATTRIBUTE_KEY, key, attributes.get(key));
        }
    }

    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public void putLocalAttribute(String key, Object value) {
        // Unlike setAttribute, this is neither persisted nor queued as pending.
        attributes.put(key, value);
    }

    public boolean hasNoPendingChanges() {
        return this.pendingAttributes.isEmpty();
    }
}
