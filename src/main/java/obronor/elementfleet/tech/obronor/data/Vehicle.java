package obronor.elementfleet.tech.obronor.data;

/**
 * One vehicle card on the contact screen, filled from the contact response's vehicle list. The
 * registration is not part of that list, so it stays "-", which the card shows as blank.
 */
public class Vehicle {
    /**
     * Every field but the registration starts null until set, so a card must cope with a missing
     * make, model, nmpl or unit number.
     */
    private String assetId;
    private String clientNumber;
    private String make;
    private String model;
    private String nmpl;
    private String modelYear;
    private String unitNo;
    /**
     * There is no setter, so every vehicle returns "-" here.
     */
    private String registrationNumber = "-";

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setClientNumber(String clientNumber) {
        this.clientNumber = clientNumber;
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

    public String getNmpl() {
        return nmpl;
    }

    public void setNmpl(String nmpl) {
        this.nmpl = nmpl;
    }

    public void setModelYear(String modelYear) {
        this.modelYear = modelYear;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }
}
