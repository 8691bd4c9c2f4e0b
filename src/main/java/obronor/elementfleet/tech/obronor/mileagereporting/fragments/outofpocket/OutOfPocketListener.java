package obronor.elementfleet.tech.obronor.mileagereporting.fragments.outofpocket;

import org.json.JSONObject;

/**
 * <p>
 * Callbacks for the success or failure of saving an out-of-pocket entry.
 */
public interface OutOfPocketListener {
    /**
     * Both callbacks receive the entry that was being saved.
     */
    void onSaveSuccess(JSONObject transaction);
    void onSaveFailure(JSONObject transaction);
}
