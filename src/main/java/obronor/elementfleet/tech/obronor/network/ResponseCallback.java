package obronor.elementfleet.tech.obronor.network;

import org.json.JSONException;

/**
 * Result of one server call made through RequestHelper.
 */
public interface ResponseCallback {
    void onSuccess(String response) throws JSONException;

    void onErrorResponse(String error);

    void onBadResponse();
}
