/*
 * Holds one vehicle's data as strings. The constructors fill the card fields, while the ids,
 * counts, images and status stay null until set. There is no make field of its own: getMake and
 * getProductLine both return productLine. Every field is a String, which lets the whole object be
 * serialized.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import java.io.Serializable;

/**
 * One of the driver's vehicles as the vehicle list returns it: the card fields (unit number, year, make,
 * model, plate; the make is the product line, as every vehicle card shows it), the two card images, the recall and maintenance counts, and the ids the tabs use.
 * Serializable so it can travel in an Intent to the appointment screen.
 */
public class Vehicle implements Serializable {

    private String unitNo;
    private String model;
    private String productLine;
    private String year;
    private String nameplate;
    private String licensePlatePrefix;
    private String licensePlate;
    /**
     * The two card images; the delivery constructor sets both to the same value.
     */
    private String vehicleImage;
    private String vehicleImageGray;
    /**
     * status through addressChanged are filled only by the delivery constructor, or later by
     * setStatus and setAddressChanged.
     */
    private String status;
    private String dealerAssignNo;
    private String earliestDate;
    private String addressChanged;
    /**
     * astId, spinAssetId and the fields after them are set by neither constructor, only through
     * their setters.
     */
    private String astId;
    private String spinAssetId;
    /**
     * Counts are kept as text, as given. SlidingTabLayout's badge shows such text only when it is
     * a whole number above zero.
     */
    private String recallCount;
    private String pmCount;
    private String hasPmSchedule;
    private String vin;
    private String vehicleProdCode;
    private String agentStatus;

    /**
     * Sets the card fields only; every other field starts null.
     */
    public Vehicle(String unitNo, String model, String productLine, String year, String nameplate,
                   String licensePlatePrefix, String licensePlate) {
        this.unitNo = unitNo;
        this.model = model;
        this.productLine = productLine;
        this.year = year;
        this.nameplate = nameplate;
        this.licensePlatePrefix = licensePlatePrefix;
        this.licensePlate = licensePlate;
    }

    /** A vehicle awaiting delivery: one image serves both card states. */
    public Vehicle(String unitNo, String model, String productLine, String year, String nameplate,
                   String licensePlatePrefix, String licensePlate, String vehicleImage, String status,
                   String dealerAssignNo, String earliestDate, String addressChanged) {
        // Delegates the shared card fields, so both constructors set them the same way.
        this(unitNo, model, productLine, year, nameplate, licensePlatePrefix, licensePlate);
        this.vehicleImage = vehicleImage;
        // Both images hold the same string, so the card looks the same in either state until
        // setVehicleImageGray changes it.
        this.vehicleImageGray = vehicleImage;
        this.status = status;
        this.dealerAssignNo = dealerAssignNo;
        this.earliestDate = earliestDate;
        this.addressChanged = addressChanged;
    }

    public String getUnitNo() {
        return unitNo;
    }

    /**
     * Same value as getProductLine; changing what one returns makes the two disagree.
     */
    public String getMake() {
        return productLine;
    }

    public String getProductLine() {
        return productLine;
    }

    public String getYear() {
        return year;
    }

    public String getModel() {
        return model;
    }

    public String getLicensePlatePrefix() {
        return licensePlatePrefix;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getVehicleImage() {
        return vehicleImage;
    }

    /**
     * Replacing vehicleImage leaves vehicleImageGray unchanged, even when the delivery constructor
     * had set them equal.
     */
    public void setVehicleImage(String vehicleImage) {
        this.vehicleImage = vehicleImage;
    }

    public String getVehicleImageGray() {
        return vehicleImageGray;
    }

    public void setVehicleImageGray(String vehicleImageGray) {
        this.vehicleImageGray = vehicleImageGray;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDealerAssignNo() {
        return dealerAssignNo;
    }

    public String getEarliestDate() {
        return earliestDate;
    }

    public String getAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(String addressChanged) {
        this.addressChanged = addressChanged;
    }

    public String getAstId() {
        return astId;
    }

    public void setAstId(String astId) {
        this.astId = astId;
    }

    public String getSpinAssetId() {
        return spinAssetId;
    }

    public void setSpinAssetId(String spinAssetId) {
        this.spinAssetId = spinAssetId;
    }

    public String getRecallCount() {
        return recallCount;
    }

    public void setRecallCount(String recallCount) {
        this.recallCount = recallCount;
    }

    public String getPmCount() {
        return pmCount;
    }

    public void setPmCount(String pmCount) {
        this.pmCount = pmCount;
    }

    public void setHasPmSchedule(String hasPmSchedule) {
        this.hasPmSchedule = hasPmSchedule;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVehicleProdCode() {
        return vehicleProdCode;
    }

    public void setVehicleProdCode(String vehicleProdCode) {
        this.vehicleProdCode = vehicleProdCode;
    }

    public String getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }
}
