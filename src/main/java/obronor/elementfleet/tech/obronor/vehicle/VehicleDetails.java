/*
 * Holds a vehicle's details as twenty-five string properties, each with a getter and a setter and
 * no other logic. Nothing is parsed or checked, so values such as the odometer, year or engine
 * hours keep whatever text the caller supplies. Any property never set reads back as null.
 */
package obronor.elementfleet.tech.obronor.vehicle;

/**
 * Plain mutable bean with no constructor of its own, so instances start empty and are filled field
 * by field.
 */
public class VehicleDetails {

    /**
     * Kept as text rather than a date type, so its format is whatever the source provided.
     */
    private String registrationExpiry;
    private String make;
    private String model;
    private String plateNumber;
    private String lastServiceDate;
    /**
     * A numeric reading stored as a string, like year and engineHours; callers must parse it
     * before doing arithmetic.
     */
    private String odometer;
    /**
     * Read and written through getStatus and setStatus, with no set of allowed values enforced.
     */
    private String status;
    private String vin;
    private String year;
    private String location;
    private String department;
    private String region;
    /**
     * The driver name and driver id are independent, so setting one does not update the other.
     */
    private String driverName;
    private String driverId;
    private String insurancePolicy;
    private String fuelType;
    private String color;
    /**
     * The vehicle id and unit number are separate values, with no link kept between them.
     */
    private String vehicleId;
    private String unitNumber;
    private String engineHours;
    private String registrationState;
    private String licenseNumber;
    private String insuranceCompany;
    private String ownerName;
    private String ownerPhone;

    /**
     * Accessor order does not follow field order; each pair simply reads or writes its own field.
     */
    public String getLastServiceDate() {
        return lastServiceDate;
    }
    public String getStatus() { return status; }
    /**
     * Setters store the given reference as is, including null, with no trimming or validation.
     */
    public void setStatus(String status) { this.status = status;    }

    public void setLastServiceDate(String lastServiceDate) {
        this.lastServiceDate = lastServiceDate;
    }
    public String getYear() {
        return year;
    }
    public void setYear(String year) {
        this.year = year;
    }

    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }

    public String getDepartment() {
        return department;
    }
    public void setDepartment(String department) {
        this.department = department;
    }

    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }

    public String getDriverName() {
        return driverName;
    }
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverId() {
        return driverId;
    }
    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getFuelType() {
        return fuelType;
    }
    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public String getColor() {
        return color;
    }
    public void setColor(String color) {
        this.color = color;
    }

    public String getInsurancePolicy() {
        return insurancePolicy;
    }
    public void setInsurancePolicy(String insurancePolicy) {
        this.insurancePolicy = insurancePolicy;
    }

    public String getRegistrationExpiry() {
        return registrationExpiry;
    }
    public void setRegistrationExpiry(String registrationExpiry) {
        this.registrationExpiry = registrationExpiry;
    }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getOwnerPhone() { return ownerPhone;  }
    public void setOwnerPhone(String ownerPhone) { this.ownerPhone = ownerPhone; }

    public String getVin() {
        return vin;
    }
    public void setVin(String vin) {
        this.vin = vin;
    }
    public String getPlateNumber() {
        return plateNumber;
    }
    public void setPlateNumber(String plateNumber) { this.plateNumber = plateNumber;   }
    public String getOdometer() {
        return odometer;
    }
    public void setOdometer(String odometer) {
        this.odometer = odometer;
    }
    public String getEngineHours() {
        return engineHours;
    }
    public void setEngineHours(String engineHours) {
        this.engineHours = engineHours;
    }
    public String getRegistrationState() {
        return registrationState;
    }
    public void setRegistrationState(String registrationState) {
        this.registrationState = registrationState;
    }
    public String getVehicleId() {
        return vehicleId;
    }
    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getUnitNumber() { return unitNumber; }
    public void setUnitNumber(String unitNumber) { this.unitNumber = unitNumber; }
    public String getMake() { return make; }
    public void setMake(String make) { this.make = make;    }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model;   }
    public String getLicenseNumber() { return licenseNumber; }
    public void setLicenseNumber(String licenseNumber) { this.licenseNumber = licenseNumber; }
    public String getInsuranceCompany() { return insuranceCompany; }
    public void setInsuranceCompany(String insuranceCompany) { this.insuranceCompany = insuranceCompany; }
}
