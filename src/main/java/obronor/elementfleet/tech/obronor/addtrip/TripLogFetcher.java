/*
 * Fetches a vehicle's trip log for a date range and reduces it to rounded business and personal
 * distance totals. fetchTripLog builds the JSON body and headers from values stored encrypted in
 * shared preferences, shows a progress dialog and sends the request. On success, parseResponse
 * walks the year, month and trip lists into Trip objects, and computeTotals sums them and calls
 * the listener. The listener must be set before the response arrives; on an error response, a bad
 * response or a caught exception the listener is not called.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class TripLogFetcher {

    private Context context;
    /**
     * Receives the totals; while it is null the computed totals are dropped.
     */
    private TripTotalsListener listener;
    private String startDate;
    private String endDate;
    private String vehicleId;
    private SharedPreferences prefs;
    /**
     * Passed to RequestHelper as the tag of each request.
     */
    private String requestTag;

    public TripLogFetcher(Context context, String startDate, String endDate, String vehicleId, String requestTag){
        this.context = context;
        this.startDate = startDate;
        this.endDate = endDate;
        this.vehicleId = vehicleId;
        this.requestTag = requestTag;
        // Each entry in this preferences file is looked up under an encrypted key.
        prefs = context.getSharedPreferences(
                "com.element.xceleratedrivers.sharedprefs",
                Context.MODE_PRIVATE);
    }

    public void setListener(TripTotalsListener listener) {
        this.listener = listener;
    }

    private JSONObject buildRequestBody(){
        JSONObject body = new JSONObject();

        try {
            // API level 27 (O_MR1) and newer read the values with AesIvCipher, older levels with
            // AesKeyCipher; both branches put the same fields, and the cipher chosen must match
            // the one that stored the values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The preference key is the encrypted form of the plain name, and the plain name
                // is the default when that key is absent; the found or default value is then
                // decrypted.
                body.put("psnId",
                        AesIvCipher.decryptString("AES",
                                prefs.getString(AesIvCipher.encryptString("AES", "psnID"),
                                        "psnID")));

                // The dates are expected without a time part: midnight is appended to both, so the
                // end date is sent as the start of that day.
                body.put("startDt",
                        startDate + " 00:00:00.0");

                body.put("endDt",
                        endDate + " 00:00:00.0");

                body.put("vehicalID", vehicleId);
            }
            else{
                body.put("psnId",
                        AesKeyCipher.decryptString("AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "psnID"),
                                        "psnID")));

                body.put("startDt",
                        startDate + " 00:00:00.0");

                body.put("endDt",
                        endDate + " 00:00:00.0");

                body.put("vehicalID", vehicleId);
            }
        } catch (Exception e) {
            // A failure leaves the body with only the fields put before it, and the request is
            // still sent with that body.
            Log.d("", " Exception:" + e.getLocalizedMessage());
        }

        return body;
    }

    private HashMap<String, String> buildHeaders(){
        final HashMap<String, String> header = new HashMap<>();
        // Content-Type is set before the try, so it is present even if decryption fails;
        // X-DEVICETYPE is put last inside the try and is missing after a failure.
        header.put("Content-Type", "application/json");

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
                // X-USER and X-AUTH-LT are read the same way as psnId in buildRequestBody, under
                // encrypted keys with the plain names as defaults.
                header.put("X-USER",
                        AesIvCipher.decryptString("AES",
                                prefs.getString(AesIvCipher.encryptString("AES", "login"),
                                        "login")));

                header.put("X-AUTH-LT",
                        AesIvCipher.decryptString("AES",
                                prefs.getString(AesIvCipher.encryptString("AES", "ltToken"),
                                        "ltToken")));
            } else {
                header.put("X-USER",
                        AesKeyCipher.decryptString("AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "login"),
                                        "login")));

                header.put("X-AUTH-LT",
                        AesKeyCipher.decryptString("AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"),
                                        "ltToken")));
            }

            header.put("X-DEVICETYPE", "ANDROID");

        }catch (Exception e){
            Log.d("DecryptionEx:", e.toString());
        }

        return header;
    }

    /**
     * Shows the progress dialog before sending; each of the three callbacks dismisses it, so the
     * dialog stays up until the server answers.
     */
    public void fetchTripLog(){
        final RequestHelper requestHelper = new RequestHelper(requestTag);
        ProgressDialogHelper.getInstance().show(context);

        try{

            requestHelper.requestJsonObject(1, "https://api.fleet-service.example/v2.0/service/data/triptracker/getTripTrackLog",
                    buildRequestBody(), buildHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // Parsing, and so the listener call, happens before the dialog is
                            // dismissed.
                            parseResponse(result);
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onErrorResponse(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });

        } catch (JSONException e){
            // A JSONException while building the request is only logged, and none of the callbacks
            // runs.
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Expects tripYearList, each entry holding tripMonthList, each entry holding tripLoggerList;
     * the trips of every year and month are flattened into one list in that order.
     */
    private void parseResponse(String result){
        try{
            JSONObject tripLogObject = new JSONObject(result);
            JSONArray tripYearList = tripLogObject.getJSONArray("tripYearList");
            ArrayList<Trip> listOfTrips;
            listOfTrips = new ArrayList<Trip>();

            for (int d = 0; d < tripYearList.length(); d++) {
                JSONObject tripYearObject = (JSONObject) tripYearList.get(d);
                JSONArray tripMonthList = tripYearObject.getJSONArray("tripMonthList");
                for (int e = 0; e < tripMonthList.length(); e++) {
                    JSONObject tripMonthObject = (JSONObject) tripMonthList.get(e);
                    JSONArray tripLogList = tripMonthObject.getJSONArray("tripLoggerList");

                    for (int i = 0; i < tripLogList.length(); i++) {
                        JSONObject tripObject = (JSONObject) tripLogList.get(i);

                        Trip trip = new Trip();
                        // A new parser per trip fills a fresh Trip from that trip's JSON object.
                        TripParser tripParser = new TripParser();
                        tripParser.parseTrip(tripObject, trip);

                        listOfTrips.add(trip);
                    }
                }
            }

            computeTotals(listOfTrips);

        }catch (Exception e){
            // A missing list key or an entry that is not an object throws and ends here, so no
            // totals are reported.
            Log.d("", " Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Sums distances only for trips whose asset id matches vehicleId, ignoring case; type code "2"
     * counts as business, "3" as personal, and any other code is skipped.
     */
    private void computeTotals(ArrayList<Trip> listOfTrips){

        try {
            double businessMileage = 0;
            double personalMileage = 0;

            for(Trip trip :listOfTrips){
                if (!trip.getAssetId().equalsIgnoreCase(vehicleId)){
                    continue;
                }
                // The distance text must parse as a float; a bad value throws, is caught below,
                // and skips the listener for the whole list.
                Float value = Float.valueOf(trip.getDistance());

                if (trip.getTripTypeCode().equalsIgnoreCase("2")){

                    businessMileage = businessMileage + value;
                }else if (trip.getTripTypeCode().equalsIgnoreCase("3")){
                    personalMileage = personalMileage + value;
                }
            }

            // Rounds half up to whole units, for example business trips of 12.4 and 3.3 sum to
            // 15.7 and report 16.
            Long business = Math.round(businessMileage);
            Long personal = Math.round(personalMileage);

            if(listener != null)
                listener.onTotalsReady(business.intValue(), personal.intValue());

        }catch(Exception e){
            e.getStackTrace();
        }

    }
}
