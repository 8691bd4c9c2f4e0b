/*
 * Carries four text values for one fuel entry: a charge date, a charge time, an odometer reading
 * and a supplier name, each read and written through its own getter and setter.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.model;

public class FuelHelpModel {
    /**
     * All four start null and are stored exactly as given, with no parsing of the date, time or
     * reading.
     */
    private String chargedDate;
    private String chargedTime;
    private String odometerReading;
    private String supplierName;


    /**
     * Unset values print as null inside quotes, e.g. chargedDate='null'.
     */
    @Override
    public String toString() {
        return "FuelHelpModel{" +
                "chargedDate='" + chargedDate + '\'' +
                ", chargedTime='" + chargedTime + '\'' +
                ", odometerReading='" + odometerReading + '\'' +
                ", supplierName='" + supplierName + '\'' +
                '}';
    }

    public String getChargedDate() {
        return chargedDate;
    }

    public void setChargedDate(String chargedDate) {
        this.chargedDate = chargedDate;
    }

    public String getChargedTime() {
        return chargedTime;
    }

    public void setChargedTime(String chargedTime) {
        this.chargedTime = chargedTime;
    }

    public String getOdometerReading() {
        return odometerReading;
    }

    public void setOdometerReading(String odometerReading) {
        this.odometerReading = odometerReading;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }
}
