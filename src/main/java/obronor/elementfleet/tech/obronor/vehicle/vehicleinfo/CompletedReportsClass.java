/*
 * Holds one completed report as four strings (name, long description, prerequisite type and submit
 * date). The constructor sets all four, and each has its own getter and setter.
 */
package obronor.elementfleet.tech.obronor.vehicle.vehicleinfo;

public class CompletedReportsClass {
    /**
     * These fields are package-private, so code in this package can read or change them without
     * the accessors. Nothing is checked or parsed, so the submit date stays plain text.
     */
    String reportName,reportLongDesc,preReqType,submitDate;

    public CompletedReportsClass(String reportName, String reportLongDesc, String preReqType, String submitDate) {
        this.reportName = reportName;
        this.reportLongDesc = reportLongDesc;
        this.preReqType = preReqType;
        this.submitDate = submitDate;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportLongDesc() {
        return reportLongDesc;
    }

    public void setReportLongDesc(String reportLongDesc) {
        this.reportLongDesc = reportLongDesc;
    }

    public String getPreReqType() {
        return preReqType;
    }

    public void setPreReqType(String preReqType) {
        this.preReqType = preReqType;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }
}
