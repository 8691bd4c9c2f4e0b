/*
 * Copies one trip from a server JSON object into a Trip, field by field. Scalar values are read
 * with optString, so a missing key becomes an empty string. The location array is then walked,
 * sending the first entry to the primary location fields and each later entry to the Second
 * fields.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class TripParser {

    void parseTrip(JSONObject tripJSON, Trip trip) {

        try {
            trip.setTripId(tripJSON.optString("astTripId"));
            trip.setTripTypeCode(tripJSON.optString("astTripTypCd"));
            // The type code is stored twice: as tripTypeCode, which drives the icon, and as
            // tripTypeValue, replacing that field's default of 1.
            trip.setTripTypeValue(tripJSON.optString("astTripTypCd"));

            trip.setTripSubtypeCode(tripJSON.optString("astTripSubtypCd"));
            trip.setAssetId(tripJSON.optString("astId"));
            trip.setPersonId(tripJSON.optString("psnId"));
            trip.setStartDate(tripJSON.optString("tripStartDt"));

            trip.setEndDate(tripJSON.optString("tripEndDt"));
            trip.setTimeZone(tripJSON.optString("tripTmZoneCd"));
            trip.setDistance(tripJSON.optString("tripDistAmt"));
            trip.setDuration(tripJSON.optString("tripDurationAmt"));
            trip.setNote(tripJSON.optString("tripNote"));
            trip.setDeviceId(tripJSON.optString("deviceId"));
            trip.setTripName(tripJSON.optString("tripNm"));
            trip.setDeleted(tripJSON.optString("rowDelInd"));
            // Unlike the optString reads, getJSONArray throws when tripLocLoggerList is missing or
            // not an array. The catch below then leaves the trip with its scalar fields set and no
            // location data.
            JSONArray tripLocArray = tripJSON.getJSONArray("tripLocLoggerList");
            for (int j = 0; j < tripLocArray.length(); j++) {
                // A non-object entry throws ClassCastException, which the same catch absorbs, so
                // processing stops at that entry.
                JSONObject tripLocLoggerList = (JSONObject) tripLocArray.get(j);

                if (j == 0) {
                    trip.setLatitude(tripLocLoggerList.optString("locLatitudeVal"));
                    trip.setLongitude(tripLocLoggerList.optString("locLongitudeVal"));
                    trip.setLocationTypeCode(tripLocLoggerList.optString("astTripLocTypCd"));
                    trip.setLocationId(tripLocLoggerList.optString("astTripLocId"));
                    trip.setAddressLine1(tripLocLoggerList.optString("locAddrLine1"));
                    trip.setAddressLine2(tripLocLoggerList.optString("locAddrLine2"));
                    trip.setCity(tripLocLoggerList.optString("locCityNm"));
                    trip.setCounty(tripLocLoggerList.optString("locCntyNm"));
                    trip.setLocationDate(tripLocLoggerList.optString("locDt"));

                    trip.setState(tripLocLoggerList.optString("locStProvCd"));
                    trip.setPostcode(tripLocLoggerList.optString("locPostcode"));
                } else {
                    trip.setLatitudeSecond(tripLocLoggerList.optString("locLatitudeVal"));
                    trip.setLongitudeSecond(tripLocLoggerList.optString("locLongitudeVal"));
                    trip.setLocationTypeSecond(tripLocLoggerList.optString("astTripLocTypCd"));
                    trip.setLocationIdSecond(tripLocLoggerList.optString("astTripLocId"));
                    trip.setAddressLine1Second(tripLocLoggerList.optString("locAddrLine1"));
                    trip.setAddressLine2Second(tripLocLoggerList.optString("locAddrLine2"));
                    trip.setCitySecond(tripLocLoggerList.optString("locCityNm"));
                    trip.setCountySecond(tripLocLoggerList.optString("locCntyNm"));
                    trip.setLocationDateSecond(tripLocLoggerList.optString("locDt"));

                    trip.setStateSecond(tripLocLoggerList.optString("locStProvCd"));
                    trip.setPostcodeSecond(tripLocLoggerList.optString("locPostcode"));
                }
            }
        }  catch (Exception e) {
            // Any failure is only logged with an empty tag. The caller receives no signal, and the
            // trip keeps whatever was set before the failure.
            Log.d("", " Exception:" + e.getLocalizedMessage());
        }
    }
}
