/*
 * Top-level Gson target pairing two lists from one JSON reply, the req array and the garageDetails
 * array of GarageDetail records; either list stays null when its key is absent.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GaragedRoot {

    @SerializedName("req")
    private List<Req> reqs = null;
    @SerializedName("garageDetails")
    private List<GarageDetail> garageDetails = null;

    public List<GarageDetail> getGarageDetails() {
        return garageDetails;
    }

    public void setGarageDetails(List<GarageDetail> garageDetails) {
        this.garageDetails = garageDetails;
    }

    public List<Req> getReq() {
        return reqs;
    }

    public void setReq(List<Req> reqs) {
        this.reqs = reqs;
    }

}
