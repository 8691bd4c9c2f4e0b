/*
 * Holds one service card's fields as plain strings, with one getter and one setter per field and
 * no other logic. Nothing is validated, converted or defaulted: every field starts null, and a
 * setter stores exactly the reference it receives. Dates, codes, indicators and the PIN are all
 * kept as text, so any parsing or formatting is left to the code that reads them.
 * ServiceCardDetails carries an instance through setServiceCard.
 */
package obronor.elementfleet.tech.obronor.vehicle.servicecard;

/**
 * With no constructor declared, the implicit one leaves every field null, so instances are filled
 * one field at a time through the setters.
 */
public class ServiceCard {
    private String svcCardNo;
    private String svcCardSuffixNo;
    private String spinAssetId;
    private String svcCardTypeCd;
    private String svcCardImprintNm;
    private String spinSvcCardId;
    /**
     * Stored as text with no date format enforced, so comparing or sorting by it needs parsing
     * first.
     */
    private String svcCardExpirDt;
    private String svcCardEmpNo;
    /**
     * Like svcCardExpirDt, both of these dates are unparsed strings kept in whatever form the
     * setter received.
     */
    private String serviceCardNumberIssueDate;
    private String serviceCardRequestDate;
    private String fleetAcctCardNo;
    private String vehicleCardNo;
    private String fleetCardPin;
    private String fleetAcctNo;
    private String serviceCardStatusDesc;
    private String serviceCardTypeDesc;
    private String serviceCardColorCode;
    /**
     * Kept as a String rather than a boolean, so callers compare its text directly; null means it
     * was never set.
     */
    private String fuelInd;

    public String getSvcCardNo() {
        return svcCardNo;
    }

    public void setSvcCardNo(String svcCardNo) {
        this.svcCardNo = svcCardNo;
    }

    public String getSvcCardSuffixNo() {
        return svcCardSuffixNo;
    }

    public void setSvcCardSuffixNo(String svcCardSuffixNo) {
        this.svcCardSuffixNo = svcCardSuffixNo;
    }

    public String getSpinAssetId() {
        return spinAssetId;
    }

    public void setSpinAssetId(String spinAssetId) {
        this.spinAssetId = spinAssetId;
    }

    public String getSvcCardTypeCd() {
        return svcCardTypeCd;
    }

    public void setSvcCardTypeCd(String svcCardTypeCd) {
        this.svcCardTypeCd = svcCardTypeCd;
    }

    public String getSvcCardImprintNm() {
        return svcCardImprintNm;
    }

    public void setSvcCardImprintNm(String svcCardImprintNm) {
        this.svcCardImprintNm = svcCardImprintNm;
    }

    public String getSpinSvcCardId() {
        return spinSvcCardId;
    }

    public void setSpinSvcCardId(String spinSvcCardId) {
        this.spinSvcCardId = spinSvcCardId;
    }

    public String getSvcCardExpirDt() {
        return svcCardExpirDt;
    }

    public void setSvcCardExpirDt(String svcCardExpirDt) {
        this.svcCardExpirDt = svcCardExpirDt;
    }

    public String getSvcCardEmpNo() {
        return svcCardEmpNo;
    }

    public void setSvcCardEmpNo(String svcCardEmpNo) {
        this.svcCardEmpNo = svcCardEmpNo;
    }

    public String getServiceCardNumberIssueDate() {
        return serviceCardNumberIssueDate;
    }

    public void setServiceCardNumberIssueDate(String serviceCardNumberIssueDate) {
        this.serviceCardNumberIssueDate = serviceCardNumberIssueDate;
    }

    public String getServiceCardRequestDate() {
        return serviceCardRequestDate;
    }

    public void setServiceCardRequestDate(String serviceCardRequestDate) {
        this.serviceCardRequestDate = serviceCardRequestDate;
    }

    public String getFleetAcctCardNo() {
        return fleetAcctCardNo;
    }

    public void setFleetAcctCardNo(String fleetAcctCardNo) {
        this.fleetAcctCardNo = fleetAcctCardNo;
    }

    public String getVehicleCardNo() {
        return vehicleCardNo;
    }

    public void setVehicleCardNo(String vehicleCardNo) {
        this.vehicleCardNo = vehicleCardNo;
    }

    public String getFleetCardPin() {
        return fleetCardPin;
    }

    /**
     * Stores the PIN text as given, and the getter returns that same value unchanged.
     */
    public void setFleetCardPin(String fleetCardPin) {
        this.fleetCardPin = fleetCardPin;
    }

    public String getFleetAcctNo() {
        return fleetAcctNo;
    }

    public void setFleetAcctNo(String fleetAcctNo) {
        this.fleetAcctNo = fleetAcctNo;
    }

    public String getServiceCardStatusDesc() {
        return serviceCardStatusDesc;
    }

    public void setServiceCardStatusDesc(String serviceCardStatusDesc) {
        this.serviceCardStatusDesc = serviceCardStatusDesc;
    }

    public String getServiceCardTypeDesc() {
        return serviceCardTypeDesc;
    }

    public void setServiceCardTypeDesc(String serviceCardTypeDesc) {
        this.serviceCardTypeDesc = serviceCardTypeDesc;
    }

    public String getServiceCardColorCode() {
        return serviceCardColorCode;
    }

    public void setServiceCardColorCode(String serviceCardColorCode) {
        this.serviceCardColorCode = serviceCardColorCode;
    }

    public String getFuelInd() {
        return fuelInd;
    }

    /**
     * As with every setter here, passing null returns the field to its initial state.
     */
    public void setFuelInd(String fuelInd) {
        this.fuelInd = fuelInd;
    }
}
