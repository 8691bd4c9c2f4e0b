/*
 * Holds one vehicle for the mileage screens as plain fields with getters and setters and no logic.
 * Each value comes back exactly as it was set, and every field starts null, false or, for the
 * report list, empty. Writing the object into a Bundle also serializes its report list, so every
 * PersonMileageReport in that list has to be serializable.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One vehicle on the mileage screens: its description and images from the reports service, how
 * many months are still to be reported, and its monthly reports. Passed between the mileage
 * fragments in their arguments.
 */
public class MileageData implements Serializable {
    /**
     * One of several identifiers held side by side; nothing here checks that any of them is set or
     * that they agree.
     */
    private String vehicleId;
    private String spinAssetId;
    private String enterpriseAssetId;
    private String unitNumber;
    private String registrationNumber;
    private String registrationState;
    private String modelYear;
    private String make;
    private String model;
    /**
     * Kept as the encoded text; nothing here decodes or checks it.
     */
    private String vehicleImage;
    private String vehicleImageGray;
    /**
     * Text, not a number: code that needs the count has to parse it and cope with null, since
     * nothing here sets a default.
     */
    private String insertCount;
    private String status;
    private String assignmentInfo;
    /**
     * Stored as given, with no date parsing or format check.
     */
    private String entryDate;
    private String countryCode;
    /**
     * A boolean field starts false, so a new object reads as not editable until setEditable(true)
     * is called.
     */
    private boolean editable;
    /**
     * Starts as an empty list, so getReports on a new object never returns null; only
     * setReports(null) can make it null.
     */
    private ArrayList<PersonMileageReport> reports = new ArrayList<>();

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getSpinAssetId() {
        return spinAssetId;
    }

    public void setSpinAssetId(String spinAssetId) {
        this.spinAssetId = spinAssetId;
    }

    public String getEnterpriseAssetId() {
        return enterpriseAssetId;
    }

    public void setEnterpriseAssetId(String enterpriseAssetId) {
        this.enterpriseAssetId = enterpriseAssetId;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(String unitNumber) {
        this.unitNumber = unitNumber;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(String registrationState) {
        this.registrationState = registrationState;
    }

    public String getModelYear() {
        return modelYear;
    }

    public void setModelYear(String modelYear) {
        this.modelYear = modelYear;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /** Base64 picture of the vehicle. */
    public String getVehicleImage() {
        return vehicleImage;
    }

    public void setVehicleImage(String vehicleImage) {
        this.vehicleImage = vehicleImage;
    }

    /** Base64 picture drawn when the vehicle's card is selected. */
    public String getVehicleImageGray() {
        return vehicleImageGray;
    }

    public void setVehicleImageGray(String vehicleImageGray) {
        this.vehicleImageGray = vehicleImageGray;
    }

    /** Number of past months still to be reported, as text. */
    public String getInsertCount() {
        return insertCount;
    }

    public void setInsertCount(String insertCount) {
        this.insertCount = insertCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Null while the vehicle is assigned to the driver. */
    public String getAssignmentInfo() {
        return assignmentInfo;
    }

    public void setAssignmentInfo(String assignmentInfo) {
        this.assignmentInfo = assignmentInfo;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    /** Corporate code of the vehicle's country: "FA" (United States) or "CA" (Canada). */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public ArrayList<PersonMileageReport> getReports() {
        // Returns the held list itself, not a copy, so adding or removing reports through it
        // changes this object.
        return reports;
    }

    public void setReports(ArrayList<PersonMileageReport> reports) {
        // Stores the caller's list reference, so later changes the caller makes to that list show
        // up here as well.
        this.reports = reports;
    }
}
