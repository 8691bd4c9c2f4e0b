/*
 * Holds one garaging record as Gson maps it from JSON. Each field is bound to a fixed JSON key by
 * @SerializedName, so renaming a Java field does not change its key. The class has only plain
 * getters and setters, with no checks and no derived values. Nine of the 28 fields are typed
 * String or Long. The other 19 are Object and take whatever shape Gson builds for their key.
 * GaragedRoot carries a list of these records under garageDetails.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance;

import com.google.gson.annotations.SerializedName;

/**
 * There is no explicit constructor, so Gson builds instances through the implicit no-argument one
 * and sets fields by reflection; any key missing from the JSON leaves its field null.
 */
public class GarageDetail {

    /**
     * Object fields receive Gson's generic forms: a JSON string stays a String, a number becomes a
     * Double, a nested object becomes a map and an array a list, so a value sent as 2019 reads
     * back as 2019.0.
     */
    @SerializedName("newModel")
    private Object newModel;
    /**
     * Typed Long, so Gson converts a JSON number such as 4512 directly, while a fractional value
     * or non-numeric text makes parsing of the whole document fail with a JsonSyntaxException.
     */
    @SerializedName("newUnitNo")
    private Long newUnitNo;
    @SerializedName("bkdn")
    private Object bkdn;
    @SerializedName("vin")
    private String vin;
    @SerializedName("modelYr")
    private Object modelYr;
    @SerializedName("ordStaCd")
    private Object ordStaCd;
    @SerializedName("psnId")
    private Object psnId;
    @SerializedName("duplicateRegRequest")
    private Object duplicateRegRequest;
    @SerializedName("trdUnitNo")
    private Object trdUnitNo;
    /**
     * Gson's String adapter also reads JSON numbers as text, so the String-typed garageLoc fields
     * accept a postcode sent as 12345 and hold it as "12345".
     */
    @SerializedName("garageLocPostcode")
    private String garageLocPostcode;
    @SerializedName("newModelYr")
    private Object newModelYr;
    @SerializedName("ordAddrTypCd")
    private Object ordAddrTypCd;
    @SerializedName("garageLocAddrLine1")
    private String garageLocAddrLine1;
    @SerializedName("make")
    private Object make;
    @SerializedName("garageLocCityNm")
    private String garageLocCityNm;
    @SerializedName("garageLocAddrLine3")
    private Object garageLocAddrLine3;
    @SerializedName("ordSentDt")
    private Object ordSentDt;
    @SerializedName("garageLocAddrLine2")
    private String garageLocAddrLine2;
    /**
     * The drvr address fields are all Object while the matching garageLoc fields are String;
     * reading them needs a runtime type check rather than a plain cast.
     */
    @SerializedName("drvrCityNm")
    private Object drvrCityNm;
    @SerializedName("drvrZipCd")
    private Object drvrZipCd;
    @SerializedName("garageLocAddrLine4")
    private Object garageLocAddrLine4;
    @SerializedName("drvrAddrLine1")
    private Object drvrAddrLine1;
    @SerializedName("drvrAddrLine2")
    private Object drvrAddrLine2;
    @SerializedName("uvsCliNo")
    private Object uvsCliNo;
    @SerializedName("garageLocCntyNm")
    private String garageLocCntyNm;
    @SerializedName("drvrStProvAbbr")
    private Object drvrStProvAbbr;
    @SerializedName("garageLocISOCntryCd")
    private String garageLocISOCntryCd;
    @SerializedName("garageLocStProvAbbr")
    private String garageLocStProvAbbr;

    /**
     * Getters return the stored reference unchanged, which is null when the key was absent or JSON
     * null; for Object fields the caller must check the runtime type.
     */
    public Object getNewModel() {
        return newModel;
    }

    /**
     * Setters store the given value without validation, and Gson serializes an Object field by its
     * runtime type, so a field set to a custom bean is written out as that bean's fields.
     */
    public void setNewModel(Object newModel) {
        this.newModel = newModel;
    }

    /**
     * Returns a boxed Long, so unboxing into a long throws NullPointerException when newUnitNo was
     * missing from the JSON.
     */
    public Long getNewUnitNo() {
        return newUnitNo;
    }

    public void setNewUnitNo(Long newUnitNo) {
        this.newUnitNo = newUnitNo;
    }

    public Object getBkdn() {
        return bkdn;
    }

    public void setBkdn(Object bkdn) {
        this.bkdn = bkdn;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public Object getModelYr() {
        return modelYr;
    }

    public void setModelYr(Object modelYr) {
        this.modelYr = modelYr;
    }

    public Object getOrdStaCd() {
        return ordStaCd;
    }

    public void setOrdStaCd(Object ordStaCd) {
        this.ordStaCd = ordStaCd;
    }

    public Object getPsnId() {
        return psnId;
    }

    public void setPsnId(Object psnId) {
        this.psnId = psnId;
    }

    public Object getDuplicateRegRequest() {
        return duplicateRegRequest;
    }

    public void setDuplicateRegRequest(Object duplicateRegRequest) {
        this.duplicateRegRequest = duplicateRegRequest;
    }

    public Object getTrdUnitNo() {
        return trdUnitNo;
    }

    public void setTrdUnitNo(Object trdUnitNo) {
        this.trdUnitNo = trdUnitNo;
    }

    public String getGarageLocPostcode() {
        return garageLocPostcode;
    }

    public void setGarageLocPostcode(String garageLocPostcode) {
        this.garageLocPostcode = garageLocPostcode;
    }

    public Object getNewModelYr() {
        return newModelYr;
    }

    public void setNewModelYr(Object newModelYr) {
        this.newModelYr = newModelYr;
    }

    public Object getOrdAddrTypCd() {
        return ordAddrTypCd;
    }

    public void setOrdAddrTypCd(Object ordAddrTypCd) {
        this.ordAddrTypCd = ordAddrTypCd;
    }

    public String getGarageLocAddrLine1() {
        return garageLocAddrLine1;
    }

    public void setGarageLocAddrLine1(String garageLocAddrLine1) {
        this.garageLocAddrLine1 = garageLocAddrLine1;
    }

    public Object getMake() {
        return make;
    }

    public void setMake(Object make) {
        this.make = make;
    }

    public String getGarageLocCityNm() {
        return garageLocCityNm;
    }

    public void setGarageLocCityNm(String garageLocCityNm) {
        this.garageLocCityNm = garageLocCityNm;
    }

    public Object getGarageLocAddrLine3() {
        return garageLocAddrLine3;
    }

    public void setGarageLocAddrLine3(Object garageLocAddrLine3) {
        this.garageLocAddrLine3 = garageLocAddrLine3;
    }

    public Object getOrdSentDt() {
        return ordSentDt;
    }

    public void setOrdSentDt(Object ordSentDt) {
        this.ordSentDt = ordSentDt;
    }

    public String getGarageLocAddrLine2() {
        return garageLocAddrLine2;
    }

    public void setGarageLocAddrLine2(String garageLocAddrLine2) {
        this.garageLocAddrLine2 = garageLocAddrLine2;
    }

    public Object getDrvrCityNm() {
        return drvrCityNm;
    }

    public void setDrvrCityNm(Object drvrCityNm) {
        this.drvrCityNm = drvrCityNm;
    }

    public Object getDrvrZipCd() {
        return drvrZipCd;
    }

    public void setDrvrZipCd(Object drvrZipCd) {
        this.drvrZipCd = drvrZipCd;
    }

    public Object getGarageLocAddrLine4() {
        return garageLocAddrLine4;
    }

    public void setGarageLocAddrLine4(Object garageLocAddrLine4) {
        this.garageLocAddrLine4 = garageLocAddrLine4;
    }

    public Object getDrvrAddrLine1() {
        return drvrAddrLine1;
    }

    public void setDrvrAddrLine1(Object drvrAddrLine1) {
        this.drvrAddrLine1 = drvrAddrLine1;
    }

    public Object getDrvrAddrLine2() {
        return drvrAddrLine2;
    }

    public void setDrvrAddrLine2(Object drvrAddrLine2) {
        this.drvrAddrLine2 = drvrAddrLine2;
    }

    public Object getUvsCliNo() {
        return uvsCliNo;
    }

    public void setUvsCliNo(Object uvsCliNo) {
        this.uvsCliNo = uvsCliNo;
    }

    public String getGarageLocCntyNm() {
        return garageLocCntyNm;
    }

    public void setGarageLocCntyNm(String garageLocCntyNm) {
        this.garageLocCntyNm = garageLocCntyNm;
    }

    public Object getDrvrStProvAbbr() {
        return drvrStProvAbbr;
    }

    public void setDrvrStProvAbbr(Object drvrStProvAbbr) {
        this.drvrStProvAbbr = drvrStProvAbbr;
    }

    public String getGarageLocISOCntryCd() {
        return garageLocISOCntryCd;
    }

    public void setGarageLocISOCntryCd(String garageLocISOCntryCd) {
        this.garageLocISOCntryCd = garageLocISOCntryCd;
    }

    public String getGarageLocStProvAbbr() {
        return garageLocStProvAbbr;
    }

    public void setGarageLocStProvAbbr(String garageLocStProvAbbr) {
        this.garageLocStProvAbbr = garageLocStProvAbbr;
    }

}
