/*
 * Holds one service card together with the vehicle and driver data that came with it, all as plain
 * strings. WindshieldRepairFragment2 builds one of these for each entry of the service card
 * response by calling the setters in turn. It then puts the object in a Bundle with
 * putSerializable so WindshieldRepairFragment can receive it, and implementing Serializable is
 * what allows that hand-off.
 */
package obronor.elementfleet.tech.obronor.windshieldrepair;

import java.io.Serializable;

/**
 * Description This is the model class for the service card details data
 */

public class ServiceCardDetails implements Serializable{
    /**
     * Every field is a package-private String, so code in this package can read the ones that have
     * only a setter, such as psnId or fleetAcctNo, straight from the field. The names follow the
     * response keys the fragment reads: svcCardNo through fuelInd come from the serviceCard
     * object; status, psnId and corpCd through dan come from vehicleDetail; defaultPin, cardImage
     * and vehicleImage come from the entry itself.
     */
    String status, psnId, svcCardNo, svcCardSuffixNo, spinAssetId, svcCardTypeCd, svcCardImprintNm, spinSvcCardId, svcCardExpirDt, svcCardEmpNo,
            serviceCardNumberIssueDate, serviceCardRequestDate, fleetAcctCardNo, vehicleCardNo, fleetCardPin, fleetAcctNo,
            serviceCardStatusDesc, serviceCardTypeDesc, serviceCardColorCode, fuelInd, corpCd, cliNo, unitNo, astId,
            vehicleType, tagNo, tagIssStCd, prodLine, series, model, modCd, modYr, regDescription, prodLineCdShortDesc,
            nmpl, vin, serviceCardType, orgId, personFirstName, personLastName, personBreakdown, personEmployeeId, midNm,
            clientName, otrDt, driverCompanyName, personPhone, dan, defaultPin, cardImage, vehicleImage;

    /**
     * Leaves every field null and checks nothing, so any getter called before its setter returns
     * null. The fragment fills the object through the setters right after construction.
     */
    public ServiceCardDetails() {

    }

    /**
     * regDescription is read from vehicleDetail and trimmed by the fragment, and it is the last
     * setter the fragment calls on each new object.
     */
    public String getRegDescription() {
        return regDescription;
    }
    public void setRegDescription(String regDescription) {
        this.regDescription = regDescription;
    }
    /**
     * Unlike most values, psnId arrives here untrimmed. The fragment reads it from vehicleDetail
     * without trim() and passes it through String.valueOf, which returns a non-null String
     * unchanged. orgId is handled the same way.
     */
    public void setPsnId(String psnId) {
        this.psnId = psnId;
    }

    /**
     * Returns the card number as trimmed by the fragment, or null on an instance that was never
     * filled.
     */
    public String getSvcCardNo() {
        return svcCardNo;
    }

    public void setSvcCardNo(String svcCardNo) {
        this.svcCardNo = svcCardNo;
    }

    public void setSvcCardSuffixNo(String svcCardSuffixNo) {
        this.svcCardSuffixNo = svcCardSuffixNo;
    }

    public void setSpinAssetId(String spinAssetId) {
        this.spinAssetId = spinAssetId;
    }

    public void setSvcCardTypeCd(String svcCardTypeCd) {
        this.svcCardTypeCd = svcCardTypeCd;
    }

    public void setSvcCardImprintNm(String svcCardImprintNm) {
        this.svcCardImprintNm = svcCardImprintNm;
    }

    public void setSpinSvcCardId(String spinSvcCardId) {
        this.spinSvcCardId = spinSvcCardId;
    }

    public void setSvcCardExpirDt(String svcCardExpirDt) {
        this.svcCardExpirDt = svcCardExpirDt;
    }

    public void setSvcCardEmpNo(String svcCardEmpNo) {
        this.svcCardEmpNo = svcCardEmpNo;
    }

    public void setServiceCardNumberIssueDate(String serviceCardNumberIssueDate) {
        this.serviceCardNumberIssueDate = serviceCardNumberIssueDate;
    }

    public void setServiceCardRequestDate(String serviceCardRequestDate) {
        this.serviceCardRequestDate = serviceCardRequestDate;
    }

    public void setFleetAcctCardNo(String fleetAcctCardNo) {
        this.fleetAcctCardNo = fleetAcctCardNo;
    }

    public void setVehicleCardNo(String vehicleCardNo) {
        this.vehicleCardNo = vehicleCardNo;
    }

    public void setFleetCardPin(String fleetCardPin) {
        this.fleetCardPin = fleetCardPin;
    }

    public void setFleetAcctNo(String fleetAcctNo) {
        this.fleetAcctNo = fleetAcctNo;
    }

    public void setServiceCardStatusDesc(String serviceCardStatusDesc) {
        this.serviceCardStatusDesc = serviceCardStatusDesc;
    }

    public void setServiceCardTypeDesc(String serviceCardTypeDesc) {
        this.serviceCardTypeDesc = serviceCardTypeDesc;
    }

    public void setServiceCardColorCode(String serviceCardColorCode) {
        this.serviceCardColorCode = serviceCardColorCode;
    }

    /**
     * fuelInd stays the raw trimmed text from the serviceCard object; this class does not
     * interpret it as a flag.
     */
    public void setFuelInd(String fuelInd) {
        this.fuelInd = fuelInd;
    }

    public String getCorpCd() {
        return corpCd;
    }

    public void setCorpCd(String corpCd) {
        this.corpCd = corpCd;
    }

    public String getCliNo() {
        return cliNo;
    }

    public void setCliNo(String cliNo) {
        this.cliNo = cliNo;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public void setAstId(String astId) {
        this.astId = astId;
    }

    /**
     * status is read from vehicleDetail, not from serviceCard, which supplies its own
     * serviceCardStatusDesc.
     */
    public String getStatus() {
        return status;
    }

    /**
     * The fragment calls this twice per object with the same value, so the later call leaves the
     * field unchanged.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getTagNo() {
        return tagNo;
    }

    public void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    public String getTagIssStCd() {
        return tagIssStCd;
    }

    public void setTagIssStCd(String tagIssStCd) {
        this.tagIssStCd = tagIssStCd;
    }

    public String getProdLine() {
        return prodLine;
    }

    public void setProdLine(String prodLine) {
        this.prodLine = prodLine;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModCd() {
        return modCd;
    }

    public void setModCd(String modCd) {
        this.modCd = modCd;
    }

    /**
     * The model year is kept as text, so any ordering or arithmetic on it needs parsing first.
     */
    public String getModYr() {
        return modYr;
    }

    public void setModYr(String modYr) {
        this.modYr = modYr;
    }

    public void setProdLineCdShortDesc(String prodLineCdShortDesc) {
        this.prodLineCdShortDesc = prodLineCdShortDesc;
    }

    public String getNmpl() {
        return nmpl;
    }

    public void setNmpl(String nmpl) {
        this.nmpl = nmpl;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setServiceCardType(String serviceCardType) {
        this.serviceCardType = serviceCardType;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getPersonFirstName() {
        return personFirstName;
    }

    public void setPersonFirstName(String personFirstName) {
        this.personFirstName = personFirstName;
    }

    public String getPersonLastName() {
        return personLastName;
    }

    public void setPersonLastName(String personLastName) {
        this.personLastName = personLastName;
    }

    public void setPersonBreakdown(String personBreakdown) {
        this.personBreakdown = personBreakdown;
    }

    public void setPersonEmployeeId(String personEmployeeId) {
        this.personEmployeeId = personEmployeeId;
    }

    public void setMidNm(String midNm) {
        this.midNm = midNm;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setOtrDt(String otrDt) {
        this.otrDt = otrDt;
    }

    public void setDriverCompanyName(String driverCompanyName) {
        this.driverCompanyName = driverCompanyName;
    }

    public String getPersonPhone() {
        return personPhone;
    }

    public void setPersonPhone(String personPhone) {
        this.personPhone = personPhone;
    }

    public void setDan(String dan) {
        this.dan = dan;
    }

    public void setDefaultPin(String defaultPin) {
        this.defaultPin = defaultPin;
    }

    /**
     * cardImage and vehicleImage store exactly the trimmed strings from the response entry. The
     * request that returns them sets imageSize and rwdImage, and this class does no decoding of
     * its own.
     */
    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public String getVehicleImage() {
        return vehicleImage;
    }

    public void setVehicleImage(String vehicleImage) {
        this.vehicleImage = vehicleImage;
    }
}
