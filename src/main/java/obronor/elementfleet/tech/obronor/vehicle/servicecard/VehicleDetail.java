/*
 * Holds one vehicle-and-driver record as a plain data object whose String fields Gson fills from a
 * service response.
 */
package obronor.elementfleet.tech.obronor.vehicle.servicecard;

import com.google.gson.annotations.SerializedName;

/**
 * Gson builds it through the implicit no-arg constructor and sets fields by reflection, so no
 * other constructor is needed.
 */
public class VehicleDetail {
    /**
     * Each unannotated field takes the JSON key spelled exactly like its name, so renaming a field
     * silently stops it from being filled; keys missing from the response leave the field null.
     */
    private String psnId;
    private String corpCd;
    private String cliNo;
    private String unitNo;
    private String astId;
    private String spinAssetId;
    private String status;
    private String vehicleType;
    private String tagNo;
    private String tagIssStCd;
    private String prodLine;
    private String series;
    private String model;
    private String modCd;
    private String modYr;
    private String asgnFromDate;
    private String modelDescription;
    private String regDescription;
    private String vehSelectDesc;
    private String vehWorkflowdesc;
    private String statusCode;
    private String prodLineCdShortDesc;
    private String nmpl;
    private String vin;
    private String serviceCardType;
    private String orgId;
    /**
     * The response spells this key in snake_case, so the annotation maps person_first_name onto
     * the camelCase field; without it a default Gson would leave the field null.
     */
    @SerializedName("person_first_name")
    private String personFirstName;
    /**
     * Mapped from person_last_name in the same way as the first name above.
     */
    @SerializedName("person_last_name")
    private String personLastName;
    private String personBreakdown;
    private String personEmployeeId;
    private String midNm;
    private String clientName;
    private String otrDt;
    /**
     * Plain-named key; ServiceCardFragment shows this value as the company name.
     */
    private String driverCompanyName;
    private String personPhone;
    private String dan;

    /**
     * Accessors only read or write their field, with no checks; Gson reads and writes the fields
     * directly and does not call them.
     */
    public String getPsnId() {
        return psnId;
    }

    /**
     * Setters take any value, including null; nothing here checks the format of an id.
     */
    public void setPsnId(String psnId) {
        this.psnId = psnId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVehicleType() {
        return vehicleType;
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

    public String getSeries() {
        return series;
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

    public String getModYr() {
        return modYr;
    }

    public void setModYr(String modYr) {
        this.modYr = modYr;
    }

    public String getAsgnFromDate() {
        return asgnFromDate;
    }

    public void setAsgnFromDate(String asgnFromDate) {
        this.asgnFromDate = asgnFromDate;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public String getRegDescription() {
        return regDescription;
    }

    public void setRegDescription(String regDescription) {
        this.regDescription = regDescription;
    }

    public String getVehSelectDesc() {
        return vehSelectDesc;
    }

    public void setVehSelectDesc(String vehSelectDesc) {
        this.vehSelectDesc = vehSelectDesc;
    }

    public String getVehWorkflowdesc() {
        return vehWorkflowdesc;
    }

    public void setVehWorkflowdesc(String vehWorkflowdesc) {
        this.vehWorkflowdesc = vehWorkflowdesc;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getProdLineCdShortDesc() {
        return prodLineCdShortDesc;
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

    public String getServiceCardType() {
        return serviceCardType;
    }

    public void setServiceCardType(String serviceCardType) {
        this.serviceCardType = serviceCardType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * ServiceCardFragment shows this value in its first-name view.
     */
    public String getPersonFirstName() {
        return personFirstName;
    }

    public void setPersonFirstName(String personFirstName) {
        this.personFirstName = personFirstName;
    }

    /**
     * ServiceCardFragment shows this value in its last-name view.
     */
    public String getPersonLastName() {
        return personLastName;
    }

    public void setPersonLastName(String personLastName) {
        this.personLastName = personLastName;
    }

    public String getPersonBreakdown() {
        return personBreakdown;
    }

    public void setPersonBreakdown(String personBreakdown) {
        this.personBreakdown = personBreakdown;
    }

    public String getPersonEmployeeId() {
        return personEmployeeId;
    }

    public void setPersonEmployeeId(String personEmployeeId) {
        this.personEmployeeId = personEmployeeId;
    }

    public String getMidNm() {
        return midNm;
    }

    public void setMidNm(String midNm) {
        this.midNm = midNm;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getOtrDt() {
        return otrDt;
    }

    public void setOtrDt(String otrDt) {
        this.otrDt = otrDt;
    }

    /**
     * Returns the value behind the company-name view in ServiceCardFragment; null when the key was
     * absent.
     */
    public String getDriverCompanyName() {
        return driverCompanyName;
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

    /**
     * Adding a property needs only a field named after its JSON key, or an annotated field for a
     * snake_case key; the accessors matter only to Java callers.
     */
    public String getDan() {
        return dan;
    }

    /**
     * Like every setter here, replaces the stored value outright.
     */
    public void setDan(String dan) {
        this.dan = dan;
    }
}
