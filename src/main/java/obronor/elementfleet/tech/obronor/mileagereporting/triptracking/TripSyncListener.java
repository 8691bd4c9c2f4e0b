package obronor.elementfleet.tech.obronor.mileagereporting.triptracking;

import org.json.JSONArray;

/**
 * Callbacks for the result of uploading tracked trips to the server.
 */
public interface TripSyncListener {
    /**
     * Called when the server accepted the uploaded trips.
     *
     * @param success    whether the upload was accepted
     * @param tripPoints the uploaded trips, each one a list of its location points
     */
    void onUploadResult(Boolean success, JSONArray tripPoints);

    /**
     * Called when the upload failed.
     *
     * @param tripPoints the trips that were not stored
     */
    void onUploadFailed(JSONArray tripPoints);
}
