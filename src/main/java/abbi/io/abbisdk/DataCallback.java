package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Receives the user fields an integration fetched, or hears that the fetch failed.
 */
public interface DataCallback {
    /**
     * Gets the fetched fields as one JSONObject. A failure carries no error detail.
     */
    void deliver(JSONObject jsonObject);

    void notifyFailure();
}
