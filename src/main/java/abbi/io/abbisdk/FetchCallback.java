package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callback for responses sent from the ABBI server
 */
public interface FetchCallback {
    /**
     * Called when data is successfully fetched
     * @param response The data fetched
     * @param headers the response headers
     */
    void onResponse(JSONObject response, Map<String,List<String>> headers);

    /**
     * Called on error
     *
     * @param response local error information, if any
     * @param error the specific error
     */
    void onError(JSONObject response, Error error);

}
