/*
 * Holds one mileage report as a flat set of String values: identifiers, reporting period dates and
 * day counts, odometer readings, mileage splits, expense amounts and quantities, and audit and
 * sync markers. Every field starts null and is stored exactly as its setter receives it, so
 * nothing here parses, validates or keeps related values consistent. Part of the fields have both
 * a getter and a setter, the rest have only a setter, and toString is where nearly all of them are
 * read back together.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.model;

import java.io.Serializable;

/**
 * Implements Serializable without declaring serialVersionUID, so Java derives the version id from
 * the class structure; adding, removing or retyping a field changes that id, and data serialized
 * under the old shape then fails to deserialize.
 */
public class PersonMileageReport implements Serializable {
    /**
     * Expense, quantity and report-state values are kept as text, so a caller doing arithmetic
     * must parse them first, and an unset one is null rather than zero.
     */
    private String reportedBy;
    private String status;
    private String fuelAmt;
    private String fuelQty;
    private String oilAmt;
    private String oilQty;
    private String maintAmt;
    private String miscAmt;
    private String parkWashAmt;
    private String tollAmt;
    private String persUseAmt;
    /**
     * Of confirmId through calculateAvailableDays, only financialYear and the three calculated
     * values have getters; confirmId, lastSyncTime, prvsYearEditMRCA and unrepMonth can be written
     * but are read only by toString.
     */
    private String confirmId;
    private String lastSyncTime;
    private String financialYear;
    private String prvsYearEditMRCA;
    private String unrepMonth;
    private String calculatedPeriodStartDt;
    private String calculatedPeriodEndDt;
    private String calculateAvailableDays;
    /**
     * Has a getter and setter but is the one field toString leaves out, so a logged instance never
     * shows it.
     */
    private String editFlag;
    /**
     * Printed by toString under the key ispreviousyearedit instead of a person-prefixed key.
     */
    private String previousYearEdit;

    public String getPreviousYearEdit() {
        return previousYearEdit;
    }

    public void setPreviousYearEdit(String previousYearEdit) {
        this.previousYearEdit = previousYearEdit;
    }

    public String getEditFlag() {
        return editFlag;
    }

    public void setEditFlag(String editFlag) {
        this.editFlag = editFlag;
    }

    /**
     * Reads a field declared further down; Java resolves fields across the whole class body, so
     * the scattered declarations carry no ordering meaning.
     */
    public String getPsnId() {
        return psnId;
    }

    public void setPsnId(String psnId) {
        this.psnId = psnId;
    }

    public String getMilAstId() {
        return milAstId;
    }

    public void setMilAstId(String milAstId) {
        this.milAstId = milAstId;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    /**
     * Of these identifiers only psnId, milAstId and unitNo have getters; modYr, nmpl and series
     * can only be set.
     */
    private String psnId;
    private String milAstId;
    private String unitNo;
    private String modYr;
    private String nmpl;
    private String series;

    /**
     * Start and end dates are independent strings with no check that the start comes before the
     * end, so an ordering check must happen after the caller parses them.
     */
    public String getPeriodEndDt() {
        return periodEndDt;
    }

    public void setPeriodEndDt(String periodEndDt) {
        this.periodEndDt = periodEndDt;
    }

    public String getPeriodStartDt() {
        return periodStartDt;
    }

    public void setPeriodStartDt(String periodStartDt) {
        this.periodStartDt = periodStartDt;
    }

    /**
     * Stored as given, e.g. "31", and never derived here from the period dates.
     */
    public String getDaysInVeh() {
        return daysInVeh;
    }

    public void setDaysInVeh(String daysInVeh) {
        this.daysInVeh = daysInVeh;
    }

    /**
     * Not tied to beginOdomReadingAmt: with a begin of "12000" and an end of "12500", the
     * difference of 500 exists only if the caller computes it and stores it through a mileage
     * setter.
     */
    public String getEndOdomReadingAmt() {
        return endOdomReadingAmt;
    }

    public void setEndOdomReadingAmt(String endOdomReadingAmt) {
        this.endOdomReadingAmt = endOdomReadingAmt;
    }

    public String getBusMileageAmt() {
        return busMileageAmt;
    }

    public void setBusMileageAmt(String busMileageAmt) {
        this.busMileageAmt = busMileageAmt;
    }

    public String getPsnMileageAmt() {
        return psnMileageAmt;
    }

    public void setPsnMileageAmt(String psnMileageAmt) {
        this.psnMileageAmt = psnMileageAmt;
    }

    /**
     * Stored as given: setting busMileageAmt to "300" and psnMileageAmt to "200" leaves this value
     * whatever it was before, null if never set, rather than "500".
     */
    public String getTotalMileageAmt() {
        return totalMileageAmt;
    }

    public void setTotalMileageAmt(String totalMileageAmt) {
        this.totalMileageAmt = totalMileageAmt;
    }

    public String getMileageRptEntryDt() {
        return mileageRptEntryDt;
    }

    public void setMileageRptEntryDt(String mileageRptEntryDt) {
        this.mileageRptEntryDt = mileageRptEntryDt;
    }

    public String getBeginOdomReadingAmt() {
        return beginOdomReadingAmt;
    }

    public void setBeginOdomReadingAmt(String beginOdomReadingAmt) {
        this.beginOdomReadingAmt = beginOdomReadingAmt;
    }

    public String getReportedBy() {
        return reportedBy;
    }

    public void setReportedBy(String reportedBy) {
        this.reportedBy = reportedBy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Amount and quantity are separate strings; nothing here pairs them or derives one from the
     * other.
     */
    public String getFuelAmt() {
        return fuelAmt;
    }

    public void setFuelAmt(String fuelAmt) {
        this.fuelAmt = fuelAmt;
    }

    public String getFuelQty() {
        return fuelQty;
    }

    public void setFuelQty(String fuelQty) {
        this.fuelQty = fuelQty;
    }

    public String getOilAmt() {
        return oilAmt;
    }

    public void setOilAmt(String oilAmt) {
        this.oilAmt = oilAmt;
    }

    public String getOilQty() {
        return oilQty;
    }

    public void setOilQty(String oilQty) {
        this.oilQty = oilQty;
    }

    public String getMaintAmt() {
        return maintAmt;
    }

    public void setMaintAmt(String maintAmt) {
        this.maintAmt = maintAmt;
    }

    public String getMiscAmt() {
        return miscAmt;
    }

    public void setMiscAmt(String miscAmt) {
        this.miscAmt = miscAmt;
    }

    public String getParkWashAmt() {
        return parkWashAmt;
    }

    public void setParkWashAmt(String parkWashAmt) {
        this.parkWashAmt = parkWashAmt;
    }

    public String getTollAmt() {
        return tollAmt;
    }

    public void setTollAmt(String tollAmt) {
        this.tollAmt = tollAmt;
    }

    public String getPersUseAmt() {
        return persUseAmt;
    }

    public void setPersUseAmt(String persUseAmt) {
        this.persUseAmt = persUseAmt;
    }

    /**
     * Read and written freely; nothing here links it to the period dates or to the previous-year
     * edit values.
     */
    public String getFinancialYear() {
        return financialYear;
    }

    public void setFinancialYear(String financialYear) {
        this.financialYear = financialYear;
    }

    /**
     * These calculated dates live beside periodStartDt and periodEndDt as separate values, so
     * setting one pair leaves the other untouched.
     */
    public String getCalculatedPeriodStartDt() {
        return calculatedPeriodStartDt;
    }

    public void setCalculatedPeriodStartDt(String calculatedPeriodStartDt) {
        this.calculatedPeriodStartDt = calculatedPeriodStartDt;
    }

    public String getCalculatedPeriodEndDt() {
        return calculatedPeriodEndDt;
    }

    public void setCalculatedPeriodEndDt(String calculatedPeriodEndDt) {
        this.calculatedPeriodEndDt = calculatedPeriodEndDt;
    }

    public String getCalculateAvailableDays() {
        return calculateAvailableDays;
    }

    public void setCalculateAvailableDays(String calculateAvailableDays) {
        this.calculateAvailableDays = calculateAvailableDays;
    }

    /**
     * From here to the last setter, each field has no getter in this class; once set, its value is
     * visible only through toString.
     */
    public void setModYr(String modYr) {
        this.modYr = modYr;
    }

    public void setNmpl(String nmpl) {
        this.nmpl = nmpl;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setRptPeriodTypCd(String rptPeriodTypCd) {
        this.rptPeriodTypCd = rptPeriodTypCd;
    }

    public void setDistanceUomCd(String distanceUomCd) {
        this.distanceUomCd = distanceUomCd;
    }

    public void setTotCapCst(String totCapCst) {
        this.totCapCst = totCapCst;
    }

    public void setBasInvAmt(String basInvAmt) {
        this.basInvAmt = basInvAmt;
    }

    public void setMileageRptSourceCd(String mileageRptSourceCd) {
        this.mileageRptSourceCd = mileageRptSourceCd;
    }

    public void setAuditInsertLogin(String auditInsertLogin) {
        this.auditInsertLogin = auditInsertLogin;
    }

    public void setAuditUpdateDt(String auditUpdateDt) {
        this.auditUpdateDt = auditUpdateDt;
    }

    public void setAuditUpdateLogin(String auditUpdateLogin) {
        this.auditUpdateLogin = auditUpdateLogin;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public void setBkdn(String bkdn) {
        this.bkdn = bkdn;
    }

    public void setVacationMileageAmt(String vacationMileageAmt) {
        this.vacationMileageAmt = vacationMileageAmt;
    }

    public void setConfirmId(String confirmId) {
        this.confirmId = confirmId;
    }

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setPrvsYearEditMRCA(String prvsYearEditMRCA) {
        this.prvsYearEditMRCA = prvsYearEditMRCA;
    }

    public void setUnrepMonth(String unrepMonth) {
        this.unrepMonth = unrepMonth;
    }

    /**
     * Second block of field declarations; its place after the methods changes nothing, and each
     * field stays null until its setter runs.
     */
    private String periodEndDt;
    private String periodStartDt;
    private String rptPeriodTypCd;
    private String daysInVeh;
    private String endOdomReadingAmt;
    private String busMileageAmt;
    private String psnMileageAmt;
    private String totalMileageAmt;
    private String distanceUomCd;
    private String totCapCst;
    private String basInvAmt;
    private String mileageRptSourceCd;
    private String mileageRptEntryDt;
    private String auditInsertLogin;
    private String auditUpdateDt;
    private String auditUpdateLogin;
    private String monthYear;
    private String beginOdomReadingAmt;
    private String bkdn;
    private String vacationMileageAmt;

    /**
     * Builds a single-line dump labelled PersonMileageReportsPOJO rather than the class name, in
     * an order that follows neither the declarations nor the setters. Concatenation turns an unset
     * field into the text null, so a psnId never set prints personPsnId='null', the same as a
     * psnId set to the string "null".
     */
    @Override
    public String toString() {
        // Keys are fixed literals, not derived from field names, so renaming a field leaves its
        // printed key unchanged; most keys carry a person prefix with casing that varies, such as
        // personPsnId beside personunitNo.
        return "PersonMileageReportsPOJO{" +
                "personPsnId='" + psnId + '\'' +
                ", personMilAstId='" + milAstId + '\'' +
                ", personunitNo='" + unitNo + '\'' +
                ", personmodYr='" + modYr + '\'' +
                ", personnmpl='" + nmpl + '\'' +
                ", personSeries='" + series + '\'' +
                ", personperiodEndDt='" + periodEndDt + '\'' +
                ", personperiodStartDt='" + periodStartDt + '\'' +
                ", personrptPeriodTypCd='" + rptPeriodTypCd + '\'' +
                ", persondaysInVeh='" + daysInVeh + '\'' +
                ", personendOdomReadingAmt='" + endOdomReadingAmt + '\'' +
                ", personbusMileageAmt='" + busMileageAmt + '\'' +
                ", personpsnMileageAmt='" + psnMileageAmt + '\'' +
                ", persontotalMileageAmt='" + totalMileageAmt + '\'' +
                ", persondistanceUomCd='" + distanceUomCd + '\'' +
                ", persontotCapCst='" + totCapCst + '\'' +
                ", personbasInvAmt='" + basInvAmt + '\'' +
                ", personmileageRptSourceCd='" + mileageRptSourceCd + '\'' +
                ", personmileageRptEntryDt='" + mileageRptEntryDt + '\'' +
                ", personauditInsertLogin='" + auditInsertLogin + '\'' +
                ", personauditUpdateDt='" + auditUpdateDt + '\'' +
                ", personauditUpdateLogin='" + auditUpdateLogin + '\'' +
                ", personmonthYear='" + monthYear + '\'' +
                ", personbeginOdomReadingAmt='" + beginOdomReadingAmt + '\'' +
                ", personbkdn='" + bkdn + '\'' +
                ", personvacationMileageAmt='" + vacationMileageAmt + '\'' +
                ", personreportedBy='" + reportedBy + '\'' +
                ", personstatus='" + status + '\'' +
                ", personfuelAmt='" + fuelAmt + '\'' +
                ", personfuelQty='" + fuelQty + '\'' +
                ", personoilAmt='" + oilAmt + '\'' +
                ", personoilQty='" + oilQty + '\'' +
                ", personmaintAmt='" + maintAmt + '\'' +
                ", personmiscAmt='" + miscAmt + '\'' +
                ", personparkWashAmt='" + parkWashAmt + '\'' +
                ", persontollAmt='" + tollAmt + '\'' +
                ", personpersUseAmt='" + persUseAmt + '\'' +
                ", personconfirmId='" + confirmId + '\'' +
                ", personlastSyncTime='" + lastSyncTime + '\'' +
                ", personfinancialYear='" + financialYear + '\'' +
                ", personprvsYearEditMRCA='" + prvsYearEditMRCA + '\'' +
                ", personunrepMonth='" + unrepMonth + '\'' +
                ", personcalculatedPeriodStartDt='" + calculatedPeriodStartDt + '\'' +
                ", personcalculatedPeriodEndDt='" + calculatedPeriodEndDt + '\'' +
                ", ispreviousyearedit='" + previousYearEdit + '\'' +
                ", personcalculateAvailableDays='" + calculateAvailableDays + '\'' +
                '}';
    }
}
