/*
 * Holds one vehicle record parsed from the vehicle-details response and carries it between
 * fragments as a Parcelable. MultipleVehicleFragment fills it field by field through setters, and
 * VehicleAdapter reads it to draw a card.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * ParcelCreator is suppressed, so no CREATOR is declared for reading this type back from a Parcel.
 */
@SuppressLint("ParcelCreator")
public class Vehicle implements Parcelable {

    /**
     * Joined with tagNo as tagIssStCd-tagNo to form the card's registration line.
     */
    private String tagIssStCd;
    /**
     * Stored trimmed. It is matched against the selected unit number and shown with a # prefix.
     */
    private String unitNo;
    private String tagNo;
    /**
     * Has a setter and is parceled, but this type has no getter for it.
     */
    private String enterprisePsnId;
    private String model;
    private String vin;
    private String modYr;
    private String prodLine;
    private String nmpl;
    /**
     * A Base64 string that VehicleAdapter decodes into the card image.
     */
    private String vehicleImage;
    private String status;
    private int spinAssetId;
    private int recallCount;
    /**
     * recallCount and pmCount are added together for the count badge on the card.
     */
    private int pmCount;

    public String getTagIssStCd() {
        return tagIssStCd;
    }

    public void setTagIssStCd(String tagIssStCd) {
        this.tagIssStCd = tagIssStCd;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public String getTagNo() {
        return tagNo;
    }

    public void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    public void setEnterprisePsnId(String enterprisePsnId) {
        this.enterprisePsnId = enterprisePsnId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getModYr() {
        return modYr;
    }

    public void setModYr(String modYr) {
        this.modYr = modYr;
    }

    public String getProdLine() {
        return prodLine;
    }

    public void setProdLine(String prodLine) {
        this.prodLine = prodLine;
    }

    public String getNmpl() {
        return nmpl;
    }

    public void setNmpl(String nmpl) {
        this.nmpl = nmpl;
    }

    public String getVehicleImage() {
        return vehicleImage;
    }

    public void setVehicleImage(String vehicleImage) {
        this.vehicleImage = vehicleImage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSpinAssetId() {
        return spinAssetId;
    }

    public void setSpinAssetId(int spinAssetId) {
        this.spinAssetId = spinAssetId;
    }

    public int getRecallCount() {
        return recallCount;
    }

    public void setRecallCount(int recallCount) {
        this.recallCount = recallCount;
    }

    public int getPmCount() {
        return pmCount;
    }

    public void setPmCount(int pmCount) {
        this.pmCount = pmCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagIssStCd);
        dest.writeString(unitNo);
        dest.writeString(tagNo);
        dest.writeString(enterprisePsnId);
        dest.writeString(model);
        dest.writeString(vin);
        dest.writeString(modYr);
        dest.writeString(prodLine);
        dest.writeString(nmpl);
        dest.writeString(vehicleImage);
        dest.writeString(status);
        dest.writeInt(spinAssetId);

    }
}
