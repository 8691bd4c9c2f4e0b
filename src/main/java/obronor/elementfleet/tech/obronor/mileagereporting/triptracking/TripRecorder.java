/*
 * Declares how a trip's collected location JSON objects are saved, either plainly or with a flag
 * saying whether to finalize the trip.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.triptracking;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

public interface TripRecorder {

    void saveTrip(Context context, List<JSONObject> locations);
    void saveTripFlagged(Context context, List<JSONObject> locations, Boolean shouldFinalize);
}
