/*
 * Top-level Gson model of a recall lookup. It holds the list of RecallItem entries, a count, an
 * image, and the nested PersonVehicleDetails record. Only the recall list and the vehicle details
 * have getters; the count, image and notification date appear only in toString.
 */
package obronor.elementfleet.tech.obronor.vehicle.recall;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecallResponse {

    @SerializedName("recallNotificationDate")
    private Object notificationDate;

    @SerializedName("recalls")
    private List<RecallItem> recalls;

    /**
     * Null, not an empty list, when the JSON lacks the recalls key, so callers need to check for
     * null before iterating.
     */
    public List<RecallItem> getRecalls() {
        return recalls;
    }

    public PersonVehicleDetails getPersonVehicleDetails() {
        return personVehicleDetails;
    }

    @SerializedName("recallCount")
    private int recallCount;

    @SerializedName("vehicleImage")
    private Object vehicleImage;

    /**
     * The wire key is spelled "personVehicalDetails", and only this exact spelling fills the
     * field.
     */
    @SerializedName("personVehicalDetails")
    private PersonVehicleDetails personVehicleDetails;

    /**
     * The nested list and the details object print through their own toString methods, so the
     * output contains every recall and every vehicle field.
     */
    @Override
    public String toString() {
        return
                "Response{" +
                        "recallNotificationDate = '" + notificationDate + '\'' +
                        ",recalls = '" + recalls + '\'' +
                        ",recallCount = '" + recallCount + '\'' +
                        ",vehicleImage = '" + vehicleImage + '\'' +
                        ",personVehicalDetails = '" + personVehicleDetails + '\'' +
                        "}";
    }
}
