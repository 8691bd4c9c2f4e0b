/*
 * Carries one trip record: identifiers, timing, distance, a start location and a second location,
 * plus display state such as selection and label. TripParser fills it from server JSON, the copy
 * constructor duplicates it, and the list adapter reads icon resources and address data from it.
 * The class is Serializable; the JSON location list is transient and is written and read by hand
 * in writeObject and readObject, so it survives serialization as strings.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.util.Log;

import com.elementfleet.obronor.R;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Serializable {


    /**
     * When non-null, getFormattedStartDate returns this instead of parsing; only the copy
     * constructor sets it.
     */
    private String formattedDate = null;

    /**
     * Transient because JSONObject is not Serializable; writeObject and readObject carry it as a
     * list of JSON strings instead.
     */
    private transient List<JSONObject> locationJsonList = new ArrayList<>();

    private String tripId;
    private String tripTypeCode;
    private String tripSubtypeCode;
    private String assetId;
    private String personId;
    /**
     * Raw start timestamp as received; display code uses only its first ten characters, through
     * getStartDatePart.
     */
    private String startDate;
    private String endDate;
    private String timeZone;
    /**
     * Kept as the raw string; TripLogAdapter appends a km or miles unit to it for display.
     */
    private String distance;
    private String duration;
    private String deviceId;
    private String tripName;
    private String note;
    private String deleted;
    /**
     * Fields without the Second suffix hold the first entry of the trip's location list.
     * TripParser writes the Second fields from every later entry, so they end up holding the last
     * one.
     */
    private String latitude;
    private String longitude;
    private String locationTypeCode;
    private String locationId;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String county;
    private String state;
    private String postcode;
    private String latitudeSecond;
    private String longitudeSecond;
    private String locationTypeSecond;
    private String locationIdSecond;
    private String addressLine1Second;
    private String addressLine2Second;
    private String citySecond;
    private String countySecond;
    private String stateSecond;
    private String postcodeSecond;
    private String tripCategory;
    private String tripLabel;
    private String tripDescription;
    private String locationDate;
    private String locationDateSecond;
    private String tripCode;

    /**
     * Display state that is not part of the parsed record, but it is still copied and serialized
     * with the trip.
     */
    private boolean selected = false;
    private String label = "";

    /**
     * Defaults to "1" until set; TripParser overwrites it with the same type code it stores in
     * tripTypeCode.
     */
    private String tripTypeValue = "1";

    public Trip () {}

    /**
     * Copies every field from the given trip. Strings are immutable, so sharing them has no effect
     * on either trip. locationJsonList, however, is assigned by reference, so both trips share one
     * list and edits to it show in both.
     */
    public Trip( Trip newTrip) {

        this.setTripId(newTrip.getTripId());
        this.setTripTypeCode(newTrip.getTripTypeCode());
        this.setTripSubtypeCode(newTrip.getTripSubtypeCode());
        this.setAssetId(newTrip.getAssetId());
        this.setPersonId(newTrip.getPersonId());
        this.setStartDate(newTrip.getStartDate());
        this.setEndDate(newTrip.getEndDate());
        this.setTimeZone(newTrip.getTimeZone());
        this.setDistance(newTrip.getDistance());
        this.setDuration(newTrip.getDuration());
        this.setDeviceId(newTrip.getDeviceId());
        this.setTripName(newTrip.getTripName());
        this.setNote(newTrip.getNote());
        this.setDeleted(newTrip.getDeleted());
        this.setLatitude(newTrip.getLatitude());
        this.setLongitude(newTrip.getLongitude());
        this.setTripCategory(newTrip.getTripCategory());
        this.setLocationTypeCode(newTrip.getLocationTypeCode());
        this.setLocationId(newTrip.getLocationId());
        this.setAddressLine1(newTrip.getAddressLine1());
        this.setAddressLine2(newTrip.getAddressLine2());
        this.setCity(newTrip.getCity());
        this.setTripLabel(newTrip.getTripLabel());
        this.setLocationDate(newTrip.getLocationDate());
        this.setCounty(newTrip.getCounty());
        this.setState(newTrip.getState());
        this.setPostcode(newTrip.getPostcode());
        this.setLatitudeSecond(newTrip.getLatitudeSecond());
        this.setLongitudeSecond(newTrip.getLongitudeSecond());
        this.setTripCode(newTrip.getTripCode());
        this.setLocationTypeSecond(newTrip.getLocationTypeSecond());
        this.setLocationIdSecond(newTrip.getLocationIdSecond());
        this.setAddressLine1Second(newTrip.getAddressLine1Second());
        this.setAddressLine2Second(newTrip.getAddressLine2Second());
        this.setCitySecond(newTrip.getCitySecond());
        this.setTripDescription(newTrip.getTripDescription());
        this.setLocationDateSecond(newTrip.getLocationDateSecond());
        this.setCountySecond(newTrip.getCountySecond());
        this.setStateSecond(newTrip.getStateSecond());
        this.setPostcodeSecond(newTrip.getPostcodeSecond());
        // Stores the source's formatted start date. The copy then returns that text without
        // reparsing, even if its own start date is changed later.
        this.formattedDate = newTrip.getFormattedStartDate();
        this.locationJsonList = newTrip.getLocationJsonList();
        this.selected = newTrip.isSelected();
        this.label = newTrip.getLabel();
        this.tripTypeValue = newTrip.getTripTypeValue();

    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTripTypeCode() {
        return tripTypeCode;
    }

    public void setTripTypeCode(String tripTypeCode) {
        this.tripTypeCode = tripTypeCode;
    }

    public String getTripSubtypeCode() {
        return tripSubtypeCode;
    }

    public void setTripSubtypeCode(String tripSubtypeCode) {
        this.tripSubtypeCode = tripSubtypeCode;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLocationTypeCode() {
        return locationTypeCode;
    }

    public void setLocationTypeCode(String locationTypeCode) {
        this.locationTypeCode = locationTypeCode;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getLatitudeSecond() {
        return latitudeSecond;
    }

    public void setLatitudeSecond(String latitudeSecond) {
        this.latitudeSecond = latitudeSecond;
    }

    public String getLongitudeSecond() {
        return longitudeSecond;
    }

    public void setLongitudeSecond(String longitudeSecond) {
        this.longitudeSecond = longitudeSecond;
    }

    public String getLocationTypeSecond() {
        return locationTypeSecond;
    }

    public void setLocationTypeSecond(String locationTypeSecond) {
        this.locationTypeSecond = locationTypeSecond;
    }

    public String getLocationIdSecond() {
        return locationIdSecond;
    }

    public void setLocationIdSecond(String locationIdSecond) {
        this.locationIdSecond = locationIdSecond;
    }

    public String getAddressLine1Second() {
        return addressLine1Second;
    }

    public void setAddressLine1Second(String addressLine1Second) {
        this.addressLine1Second = addressLine1Second;
    }

    public String getAddressLine2Second() {
        return addressLine2Second;
    }

    public void setAddressLine2Second(String addressLine2Second) {
        this.addressLine2Second = addressLine2Second;
    }

    public String getCitySecond() {
        return citySecond;
    }

    public void setCitySecond(String citySecond) {
        this.citySecond = citySecond;
    }

    public String getCountySecond() {
        return countySecond;
    }

    public void setCountySecond(String countySecond) {
        this.countySecond = countySecond;
    }

    public String getStateSecond() {
        return stateSecond;
    }

    public void setStateSecond(String stateSecond) {
        this.stateSecond = stateSecond;
    }

    public String getPostcodeSecond() {
        return postcodeSecond;
    }

    public void setPostcodeSecond(String postcodeSecond) {
        this.postcodeSecond = postcodeSecond;
    }

    public String getTripLabel() {
        return tripLabel;
    }

    public void setTripLabel(String tripLabel) {
        this.tripLabel = tripLabel;
    }

    /**
     * Maps type code 2 to the personal icon and 3 to the business icon; every other code gets the
     * unclassified icon.
     */
    public int getTripTypeIconRes() {

        if(getTripTypeCode().toLowerCase().equalsIgnoreCase("2")) {

            return R.drawable.trip_log_personal;
        }

        else if(getTripTypeCode().toLowerCase().equalsIgnoreCase("3")) {

            return R.drawable.trip_log_business;
        }

        return R.drawable.trip_log_unclassified;
    }

    public String getStartDatePart() {

        // Keeps the first ten characters, which is the yyyy-MM-dd part of a longer timestamp.
        // Anything shorter than ten characters gives an empty string.
        return startDate.length() > 9 ? startDate.substring(0, 10) : "";
    }

    public String getFormattedStartDate() {

        if(formattedDate != null) {
            return formattedDate;
        }

        String oldDateString = getStartDatePart();

        // Both formatters use the default locale, so month names follow the device language. The
        // output pattern has two spaces before the year.
        SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat newSdf = new SimpleDateFormat("MMM d,  yyyy");

        // This local variable shadows the field, so the result is recomputed on each call and
        // never cached.
        String formattedDate = "";
        try {

            formattedDate = newSdf.format(oldSdf.parse(oldDateString));
        } catch (Exception e) {

            // On a parse failure, including an empty date part, the method returns an empty
            // string.
            Log.d("", " Exception:" + e.getLocalizedMessage());
        }
        return formattedDate;
    }

    public String getTripDescription() {
        return tripDescription;
    }

    public void setTripDescription(String tripDescription) {
        this.tripDescription = tripDescription;
    }

    /**
     * Returns the same drawable for every trip, as getDeleteIconRes also does.
     */
    public int getDirectionIconRes() {

        return R.drawable.trip_logs_direction;
    }

    public int getDeleteIconRes() {

        return R.drawable.trip_logs_delete;
    }
    public String getTripCategory() {
        return tripCategory;
    }

    public void setTripCategory(String tripCategory) {
        this.tripCategory = tripCategory;
    }

    public String getLocationDate() {
        return locationDate;
    }

    public void setLocationDate(String locationDate) {
        this.locationDate = locationDate;
    }

    public String getLocationDateSecond() {
        return locationDateSecond;
    }

    public void setLocationDateSecond(String locationDateSecond) {
        this.locationDateSecond = locationDateSecond;
    }

    public String getTripCode() {
        return tripCode;
    }

    public void setTripCode(String tripCode) {
        this.tripCode = tripCode;
    }

    /**
     * Returns the live list, not a copy, so a caller's edits change this trip's list.
     */
    public List<JSONObject> getLocationJsonList() {
        return locationJsonList;
    }

    public void setLocationJsonList(List<JSONObject> locationJsonList) {
        this.locationJsonList = locationJsonList;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTripTypeValue() {
        return tripTypeValue;
    }

    public void setTripTypeValue(String tripTypeValue) {
        this.tripTypeValue = tripTypeValue;
    }

    /**
     * Writes the non-transient fields first and then the location list as a list of strings;
     * readObject must read them back in this same order. A null list is written as null, and null
     * entries stay null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ArrayList<String> jsonStrings = null;
        if (locationJsonList != null) {
            jsonStrings = new ArrayList<>();
            for (JSONObject json : locationJsonList) {
                jsonStrings.add(json == null ? null : json.toString());
            }
        }
        out.writeObject(jsonStrings);
    }

    /**
     * Restores the list written by writeObject, turning each string back into a JSONObject. A null
     * list is restored as null. Any string that is not valid JSON stops deserialization with
     * InvalidObjectException carrying the parser's message.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The cast is unchecked because generic types are erased; the elements are the strings
        // writeObject wrote.
        ArrayList<String> jsonStrings = (ArrayList<String>) in.readObject();
        if (jsonStrings == null) {
            locationJsonList = null;
            return;
        }
        locationJsonList = new ArrayList<>();
        try {
            for (String json : jsonStrings) {
                // Null entries are restored as null rather than parsed.
                locationJsonList.add(json == null ? null : new JSONObject(json));
            }
        } catch (JSONException e) {
            // Wrapping the JSONException lets the failure leave through the IOException that
            // readObject declares.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
