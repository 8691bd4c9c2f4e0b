/*
 * Serializable holder for one invoice-review record, with every value kept as a plain string. Each
 * of its twenty-one fields has a setter, but only seven have getters. The list adapter reads the
 * review-status short description, the summary date and the driver approval date. Being
 * Serializable lets a record travel as a Bundle or Intent extra.
 */
package obronor.elementfleet.tech.obronor.invoice;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure. Adding or
 * removing a member changes it, and data serialized from the earlier shape then no longer reads
 * back.
 */
public class InvoiceListPojo implements Serializable {
    /**
     * Package-private, so classes in this package can read them directly as well as through the
     * getters. Dates stay unparsed strings; NetworkUtils formatters turn them into display text
     * when a row is bound.
     */
    String invoiceRvwId, orgId, astId, bkdn, invSmryDt, invNo, psnId, firstNm, midNm, lastNm, cliAstNo, vehDesc, networkStatus, licPlateNo, driverApproveDt, reviewStatusCd, managerLogin, managerReviewDt, dialectCd, reviewStatusCdShortDesc, reviewDetailId;


    public String getReviewDetailId() {
        return reviewDetailId;
    }

    public void setReviewDetailId(String reviewDetailId) {
        this.reviewDetailId = reviewDetailId;
    }

    public String getInvoiceRvwId() {
        return invoiceRvwId;
    }

    public void setInvoiceRvwId(String invoiceRvwId) {
        this.invoiceRvwId = invoiceRvwId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getInvSmryDt() {
        return invSmryDt;
    }

    public void setAstId(String astId) {
        this.astId = astId;
    }

    public String getInvNo() {
        return invNo;
    }

    public void setBkdn(String bkdn) {
        this.bkdn = bkdn;
    }

    public String getPsnId() {
        return psnId;
    }

    public void setInvSmryDt(String invSmryDt) {
        this.invSmryDt = invSmryDt;
    }

    public String getDriverApproveDt() {
        return driverApproveDt;
    }

    public void setInvNo(String invNo) {
        this.invNo = invNo;
    }

    /**
     * Returns the text exactly as set. The adapter compares it case-insensitively with its open
     * and approved status resources.
     */
    public String getReviewStatusCdShortDesc() {
        return reviewStatusCdShortDesc;
    }

    public void setPsnId(String psnId) {
        this.psnId = psnId;
    }

    public void setFirstNm(String firstNm) {
        this.firstNm = firstNm;
    }

    public void setMidNm(String midNm) {
        this.midNm = midNm;
    }

    public void setLastNm(String lastNm) {
        this.lastNm = lastNm;
    }

    public void setCliAstNo(String cliAstNo) {
        this.cliAstNo = cliAstNo;
    }

    public void setVehDesc(String vehDesc) {
        this.vehDesc = vehDesc;
    }

    public void setNetworkStatus(String networkStatus) {
        this.networkStatus = networkStatus;
    }

    public void setLicPlateNo(String licPlateNo) {
        this.licPlateNo = licPlateNo;
    }

    public void setDriverApproveDt(String driverApproveDt) {
        this.driverApproveDt = driverApproveDt;
    }

    public void setReviewStatusCd(String reviewStatusCd) {
        this.reviewStatusCd = reviewStatusCd;
    }

    public void setManagerLogin(String managerLogin) {
        this.managerLogin = managerLogin;
    }

    public void setManagerReviewDt(String managerReviewDt) {
        this.managerReviewDt = managerReviewDt;
    }

    public void setDialectCd(String dialectCd) {
        this.dialectCd = dialectCd;
    }

    public void setReviewStatusCdShortDesc(String reviewStatusCdShortDesc) {
        this.reviewStatusCdShortDesc = reviewStatusCdShortDesc;
    }

    /**
     * Lists every field except reviewDetailId. A null field prints as the quoted word, for example
     * invNo='null', so it cannot be told apart from the literal text "null".
     */
    @Override
    public String toString() {
        return "InvoiceListPojo{" +
                "invoiceRvwId='" + invoiceRvwId + '\'' +
                ", orgId='" + orgId + '\'' +
                ", astId='" + astId + '\'' +
                ", bkdn='" + bkdn + '\'' +
                ", invSmryDt='" + invSmryDt + '\'' +
                ", invNo='" + invNo + '\'' +
                ", psnId='" + psnId + '\'' +
                ", firstNm='" + firstNm + '\'' +
                ", midNm='" + midNm + '\'' +
                ", lastNm='" + lastNm + '\'' +
                ", cliAstNo='" + cliAstNo + '\'' +
                ", vehDesc='" + vehDesc + '\'' +
                ", networkStatus='" + networkStatus + '\'' +
                ", licPlateNo='" + licPlateNo + '\'' +
                ", driverApproveDt='" + driverApproveDt + '\'' +
                ", reviewStatusCd='" + reviewStatusCd + '\'' +
                ", managerLogin='" + managerLogin + '\'' +
                ", managerReviewDt='" + managerReviewDt + '\'' +
                ", dialectCd='" + dialectCd + '\'' +
                ", reviewStatusCdShortDesc='" + reviewStatusCdShortDesc + '\'' +
                '}';
    }

}
