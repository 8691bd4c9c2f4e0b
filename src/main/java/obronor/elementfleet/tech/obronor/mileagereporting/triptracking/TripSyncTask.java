/*
 * Uploads a batch of recorded trips to the trip-tracking service in a single request and reports
 * the outcome through TripSyncListener. upload shows a progress dialog, then builds the body and
 * headers and sends them with RequestHelper. Each response path dismisses the dialog before
 * calling the listener. buildRequestBody turns each trip, a list of point JSONObjects carrying
 * timeline, latitude, longitude, distance and tripIdentifier, into one insert object with its
 * duration, its intermediate waypoints and geocoded start and end locations. Credentials and ids
 * are read from SharedPreferences, and the cipher class used to read them is chosen by SDK level.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.triptracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ErrorLogger;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class TripSyncTask {
    private Context context;
    /**
     * Each element must be an ArrayList of point JSONObjects, because buildRequestBody casts to
     * ArrayList. The same array is handed back to the listener on success and on failure.
     */
    private JSONArray tripPoints = new JSONArray();
    private String assetId;
    private TripSyncListener listener;
    private SharedPreferences prefs = null;

    public TripSyncTask (Context context, JSONArray tripPoints, String assetId, TripSyncListener listener) {
        this.context = context;
        this.tripPoints = tripPoints;
        this.assetId = assetId;
        this.listener = listener;
        // Holds the stored login, token, person id, device id, organisation and dialect values
        // that the headers and body are built from.
        this.prefs = this.context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    /**
     * All trips go in one request, so the listener gets one result for the whole batch,
     * asynchronously.
     */
    public void upload () {

        // Insert Trip
        RequestHelper requestHelper = new RequestHelper("REQUEST_TAG_INSERT_TRIP");
        ProgressDialogHelper.getInstance().show(context);
        JSONObject tripRequestBody = null;
        String requestUrl = "https://api.tripservice.example/v2.0/service/data/triptracker/storeTripTrackLog";
        try {
            tripRequestBody = buildRequestBody();
            requestHelper.requestJsonObject(1, requestUrl, tripRequestBody, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    ErrorLogger.logError(context, "Trip Tracker", "result " + response);
                    // Handle response.
                    try {
                        // Only a JSON object whose "Status" optBoolean reads true counts as
                        // stored. A missing or non-boolean Status gives false and goes to the
                        // failure path.
                        JSONObject responseObj = new JSONObject(response);
                        // Check if insert was successful.
                        if (responseObj.optBoolean("Status")){
                            // Notify the listener.
                            if (listener != null) {
                                listener.onUploadResult(true, tripPoints);
                            }
                        }
                        else{
                            notifyListenerFailure();
                        }
                    } catch (Exception e) {
                        // A response that is not a JSON object throws here, and is treated the
                        // same as a rejected upload.
                        ErrorLogger.logError(context, "Trip Tracker", "ServiceRequest Error:: " + e.getMessage());
                        notifyListenerFailure();
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    ErrorLogger.logError(context, "Trip Tracker", "ServiceRequest Error:: " + error);
                    ProgressDialogHelper.getInstance().dismiss();
                    notifyListenerFailure();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                    notifyListenerFailure();
                }
            });
        } catch (JSONException e) {
            ErrorLogger.logError(context, "Trip Tracker", "JsonEx: " + e.toString());
        }
    }

    /**
     * Shared by every failure path. A null listener is allowed, and the call is then skipped.
     */
    private void notifyListenerFailure(){
        if (listener != null) {
            listener.onUploadFailed(tripPoints);
        }
    }

    /**
     * Both SDK branches put the same keys; only the cipher class differs. Each preference key is
     * itself produced by encryptString of the plain name, so the stored entry is looked up under
     * that encrypted name. If decryption throws, the catch only logs, and the map keeps whatever
     * was already put: always X-DEVICETYPE and Content-Type.
     */
    private HashMap<String,String> buildHeaders() {
        // Set-up Headers.
        final HashMap<String,String> headers = new HashMap<>();
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("Content-Type", "application/json");
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "")));
            } else {
                headers.put("Content-Type", "application/json");
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "")));
            }
        } catch(Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        // Only the header names are logged, not their values.
        ErrorLogger.logError(context, "Trip Tracker", "headers" + headers.keySet());
        return headers;
    }

    private JSONObject buildRequestBody () {
        String userId = null;
        String deviceId = null;
        try {
            // Retrieve needed credentials and assets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // If this decryption throws, the deviceId read below is skipped too, so userId and
                // deviceId both stay null.
                userId = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
            } else {
                userId = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
            }

            deviceId = prefs.getString("deviceId", "deviceId");
        } catch(Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        // Each missing value falls back to its own key name, so the body never holds null for
        // these three.
        String orgId = prefs.getString("orgID", "orgID");
        String bkdn = prefs.getString("bkdn", "bkdn");
        String dialectCd = prefs.getString("phhDialectCd", "phhDialectCd");

        JSONObject parameter = new JSONObject();
        JSONArray insertCriteriaArray = new JSONArray();
        JSONObject insertCriteriaParameters;
        // One try wraps the whole loop. Any failure in any trip, such as a bad cast, an unparsable
        // date or a missing key, also skips the put of tripTrackerInsertCriteria after the loop,
        // so the method returns an empty object.
        try {
            for (int i = 0; i < tripPoints.length(); i++) {

                ArrayList dataArrayForInsertTrip = (ArrayList) tripPoints.get(i);

                // Timelines must match yyyy-MM-dd HH:mm:ss, or parse throws and aborts the whole
                // body as described above.
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // The first and last points give the duration. A one-point trip compares a point
                // with itself and gets "0".
                Date date1 = formatter.parse(((JSONObject) dataArrayForInsertTrip.get(0)).get("timeline").toString());
                Date date2 = formatter.parse(((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).get("timeline").toString());
                // New trip Duration.
                String diff = computeDurationMinutes(date1, date2);
                // Get Trip Identifier
                String tripIdentifier = ((JSONObject) dataArrayForInsertTrip.get(0)).get("tripIdentifier").toString();
                // Only the last two characters are sent. For example, "T0417" becomes "17", and an
                // identifier of two characters or fewer is kept whole.
                if(tripIdentifier.length() > 2) {
                    tripIdentifier = tripIdentifier.substring(tripIdentifier.length() - 2);
                }

                // Setting the insert trip object parameters.
                insertCriteriaParameters = new JSONObject();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // The person id is read and decrypted again for every trip.
                    insertCriteriaParameters.put("psnId", (AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID"))));
                } else {
                    insertCriteriaParameters.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                }

                insertCriteriaParameters.put("tripDurationAmt", diff);
                // The trip distance is taken from the first point only.
                insertCriteriaParameters.put("tripDistAmt", ((JSONObject) dataArrayForInsertTrip.get(0)).get("distance").toString());
                insertCriteriaParameters.put("tripNote", "");
                insertCriteriaParameters.put("astId", this.assetId);
                insertCriteriaParameters.put("rowDelInd", 0);
                insertCriteriaParameters.put("action","Insert");
                insertCriteriaParameters.put("tripIdentifier",tripIdentifier);
                insertCriteriaParameters.put("astTripSubtypCd","0");
                insertCriteriaParameters.put("deviceId", deviceId);
                insertCriteriaParameters.put("userNm", userId);
                insertCriteriaParameters.put("orgId", orgId);
                insertCriteriaParameters.put("dilectCd", dialectCd);
                insertCriteriaParameters.put("tripEndTmZoneCd", "");
                insertCriteriaParameters.put("astTripTypCd", "1");
                insertCriteriaParameters.put("tripNm", "");
                insertCriteriaParameters.put("bkdn", bkdn);
                insertCriteriaParameters.put("auditInsertPgm","Android App");
                insertCriteriaParameters.put("tripTrackingAutoInd","2");

                // Build the intermediate way points, excluding the first and last points.
                JSONArray points = new JSONArray();

                // The loop runs from the last index down, so waypoints are listed in reverse
                // order. Indexes 0 and size-1 are skipped because they go into the start and end
                // entries. For a 5-point trip, indexes 3, 2, 1 become locSeqNo 4, 3, 2, and a
                // 2-point trip has no waypoints.
                for (int j = dataArrayForInsertTrip.size() - 1; j >=0; j--) {
                    JSONObject pointsObjects = new JSONObject();
                    if (j > 0 && j < dataArrayForInsertTrip.size() - 1) {

                        // Locale.US keeps a dot as the decimal separator, and %.4f rounds. For
                        // example, 51.123456 becomes "51.1235".
                        pointsObjects.put("locLatitudeVal", String.format(Locale.US,"%.4f",(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(j)).getString("latitude")))));
                        pointsObjects.put("locLongitudeVal", String.format(Locale.US,"%.4f",(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(j)).getString("longitude")))));
                        pointsObjects.put("locDt", ((JSONObject) dataArrayForInsertTrip.get(j)).get("timeline"));
                        pointsObjects.put("locTmZoneCd", "");
                        pointsObjects.put("locSeqNo",(j+1));

                        points.put(pointsObjects);
                    }
                }

                // Added assetTripLocationWayPointList parameters
                insertCriteriaParameters.put("assetTripLocationWayPointList",points);

                // Only trips with at least two points get assetTripLocationList, tripStartDt and
                // tripEndDt.
                if (dataArrayForInsertTrip.size() > 1) {
                    // Start and end locations of the trip.
                    JSONArray locationListArray = new JSONArray();

                    JSONObject characteristics = new JSONObject();

                    characteristics.put("locLongitudeVal", String.format(Locale.US,"%.4f",(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(0)).getString("longitude")))));
                    characteristics.put("locLatitudeVal", String.format(Locale.US,"%.4f",(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(0)).getString("latitude")))));

                    if (((JSONObject) dataArrayForInsertTrip.get(0)).get("timeline").toString().equalsIgnoreCase("")) {
                        characteristics.put("locDt", "");
                    } else {
                        characteristics.put("locDt", ((JSONObject) dataArrayForInsertTrip.get(0)).get("timeline"));
                        insertCriteriaParameters.put("tripStartDt", ((JSONObject) dataArrayForInsertTrip.get(0)).get("timeline"));
                    }
                    // JSONObject for the 1st trip point.
                    Location locationObject1 = new Location("gps");
                    locationObject1.setLatitude(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(0)).getString("latitude")));
                    locationObject1.setLongitude(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(0)).getString("longitude")));

                    // Each address part comes from a NetworkUtils geocoder lookup on the start
                    // point, built as a Location from the stored coordinates.
                    characteristics.put("locCntyNm", NetworkUtils.getCounty(context, locationObject1));

                    characteristics.put("locCityNm", NetworkUtils.getLocality(context, locationObject1));

                    characteristics.put("locCntryCd", NetworkUtils.getCountryCode(context, locationObject1));
                    characteristics.put("locStProvCd", NetworkUtils.getAdminArea(context, locationObject1));

                    characteristics.put("locPostCode", NetworkUtils.getPostalCode(context, locationObject1));
                    // The address line is Base64-encoded. A null address becomes "".
                    characteristics.put("locAddrLine1", encodeBase64(NetworkUtils.getAddressLine(context, locationObject1)));
                    characteristics.put("locAddrLine2", "");

                    // Type 1 marks the start and type 2 the end. Sequence numbers 1 and size
                    // bracket the waypoints' 2 to size-1.
                    characteristics.put("astTripLocTypCd", 1);
                    characteristics.put("locSeqNo", 1);

                    // JSONObject for the last trip point.
                    JSONObject characteristics1 = new JSONObject();

                    characteristics1.put("locLongitudeVal", String.format(Locale.US,"%.4f",(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).getString("longitude")))));
                    characteristics1.put("locLatitudeVal", String.format(Locale.US,"%.4f",(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).getString("latitude")))));

                    Location locationObject = new Location("gps");
                    locationObject.setLatitude(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).getString("latitude")));
                    locationObject.setLongitude(Double.parseDouble(((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).getString("longitude")));

                    characteristics1.put("locCntyNm", NetworkUtils.getCounty(context, locationObject));

                    characteristics1.put("locCityNm", NetworkUtils.getLocality(context, locationObject));

                    characteristics1.put("locCntryCd", NetworkUtils.getCountryCode(context, locationObject));
                    characteristics1.put("locStProvCd", NetworkUtils.getAdminArea(context, locationObject));

                    characteristics1.put("locPostCode", NetworkUtils.getPostalCode(context, locationObject));
                    characteristics1.put("locAddrLine1", encodeBase64(NetworkUtils.getAddressLine(context, locationObject)));
                    characteristics1.put("locAddrLine2", "");

                    if (((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).get("timeline").toString().equalsIgnoreCase("")) {
                        characteristics1.put("locDt", "");
                    } else {
                        insertCriteriaParameters.put("tripEndDt", ((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).get("timeline"));
                        characteristics1.put("locDt", ((JSONObject) dataArrayForInsertTrip.get(dataArrayForInsertTrip.size() - 1)).get("timeline"));
                    }

                    characteristics1.put("astTripLocTypCd", 2);
                    characteristics1.put("locSeqNo", dataArrayForInsertTrip.size());

                    // Adding the start and end point of the 1st and last location to an array.
                    locationListArray.put(characteristics);
                    locationListArray.put(characteristics1);

                    insertCriteriaParameters.put("assetTripLocationList", locationListArray);
                }
                // Filling in the insert Trip object in an array.
                insertCriteriaArray.put(insertCriteriaParameters);
            }
            // Append the array of insert trip to the main object.
            parameter.put("tripTrackerInsertCriteria", insertCriteriaArray);

        } catch (Exception e) {
            ErrorLogger.logError(context, "Trip Tracker", "getRequestBodyForInsertTripDetails Eception: " + e.toString());
        }
        // The full body is logged, including the decrypted user id and person id.
        ErrorLogger.logError(context, "Trip Tracker", "parameter" + parameter);
        return parameter;
    }

    /**
     * Integer division truncates. 00:00:00 to 00:02:59 is 179999 ms, which gives "2". Trips
     * stored before the timeline had a 24-hour clock carry a 12-hour one without AM/PM, so the
     * difference is taken modulo 12 hours: 12:50 to 01:10 gives "20".
     */
    private String computeDurationMinutes(Date date1, Date date2) {
        long halfDay = 12 * 60 * 60 * 1000L;
        // Adding halfDay before the second modulo turns a negative difference positive. For 12:50
        // to 01:10, the difference is -42,000,000 ms; -42,000,000 % 43,200,000 is -42,000,000,
        // adding 43,200,000 gives 1,200,000 ms, which is 20 minutes. A span of 12 hours or more
        // keeps only its remainder, so 13 hours gives "60".
        long diff = ((date2.getTime() - date1.getTime()) % halfDay + halfDay) % halfDay;
        // compute minutes.
        return String.valueOf(diff / (60 * 1000));
    }

    /**
     * android.util.Base64 is used because java.util.Base64 exists only from API 26. getBytes uses
     * the platform default charset. A null argument (a place the geocoder has no address for)
     * gives "".
     */
    public String encodeBase64(String stringToEncode) {
        if (stringToEncode == null)
            return "";
        // NO_WRAP keeps the output on a single line, with no line breaks inside the JSON value.
        String base64encodedString = Base64.encodeToString(
                stringToEncode.getBytes(), Base64.NO_WRAP);
        return base64encodedString;
    }
}
