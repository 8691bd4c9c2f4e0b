/*
 * Holds one invoice charge line: owner, contract and invoice ids, vehicle and service card, the
 * charge with its amounts, the supplier and its address, approval and dispute flags, and audit
 * stamps. Every field is a String except active, and values are kept exactly as set, with no
 * parsing or checks. The class is Serializable, so it can be passed whole wherever Java
 * serialization is used, and toString gives a readable dump of most fields.
 */
package obronor.elementfleet.tech.obronor.invoice;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field changes it, and instances serialized before such a change will no longer
 * deserialize.
 */
public class InvoiceSupplierDetails implements Serializable{

    /**
     * Dispute, audit and currency fields. Apart from disputeReason these have setters only, so
     * they can be read back only through same-package field access or toString.
     */
    String disputeReason;
    String nodisputeInd;
    String auditInsertDt;
    String auditInsertLogin;
    String auditInsertPgm;
    String auditUpdateDt;
    String auditUpdateLogin;
    String auditUpdatePgm;
    String isocurrencyCd;
    String billingRefId;
        /**
         * These five fields are not in the toString output. active has a setter but no getter.
         */
        String statusCd;
        boolean active;
        String contractId;
        String ownerId;
    /**
     * Not in the toString output, so logs that print this object do not show which invoice the
     * line belongs to.
     */
    String invoiceId;
    String vehDesc;
    String licPlateNo;
    String svcCardNo;
    String chrgSrcId;
    String chrgSrcCd;
    String txnDt;
    String chrgCd;
    String chrgCdCtgy;
    String chrgDesc;
    /**
     * Quantity, unit price, charge and tax amounts are kept as text. For example "2" and "12.50"
     * stay strings here, and any arithmetic has to parse them first.
     */
    String chrgQnty;
    String chrgQntyUomTypCd;
    String prodUnitPriceAmt;
    String chrgAmt;
    String taxAmt;
    String chrgRefNo;
    /**
     * Supplier name, invoice number and address parts, with getters and setters for each. The
     * country code has a setter only.
     */
    String supplierNm;
    String supplierInvNo;
    String supplierAddrLine1;
    String supplierAddrLine2;
    String supplierAddrLine3;
    String supplierAddrLine4;
    String supplierCityNm;
    String supplierStProvAbbr;
    String supplierPostcode;
    String supplierISOCntryCd;
    /**
     * Approval flag, kept as text like the other indicators, with a getter and a setter.
     */
    String approveInd;

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    /**
     * No matching getter, so outside this package the flag is set but cannot be read back.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStatusCd() {
        return statusCd;
    }

    public void setStatusCd(String statusCd) {
        this.statusCd = statusCd;
    }

    public String getBillingRefId() {
        return billingRefId;
    }

    public void setBillingRefId(String billingRefId) {
        this.billingRefId = billingRefId;
    }

    public String getVehDesc() {
        return vehDesc;
    }

    public void setVehDesc(String vehDesc) {
        this.vehDesc = vehDesc;
    }

    /**
     * Setter only. The plate number appears in toString but has no getter.
     */
    public void setLicPlateNo(String licPlateNo) {
        this.licPlateNo = licPlateNo;
    }

    public String getSvcCardNo() {
        return svcCardNo;
    }

    /**
     * The parameter name differs from the field, but the value is stored in svcCardNo and returned
     * by getSvcCardNo.
     */
    public void setSvcCardNo(String srvCardNo) {
        this.svcCardNo = srvCardNo;
    }

    public String getChrgSrcId() {
        return chrgSrcId;
    }

    public void setChrgSrcId(String chrgSrcId) {
        this.chrgSrcId = chrgSrcId;
    }

    public String getChrgSrcCd() {
        return chrgSrcCd;
    }

    public void setChrgSrcCd(String chrgSrcCd) {
        this.chrgSrcCd = chrgSrcCd;
    }

    public String getTxnDt() {
        return txnDt;
    }

    public void setTxnDt(String txnDt) {
        this.txnDt = txnDt;
    }

    public String getChrgCd() {
        return chrgCd;
    }

    public void setChrgCd(String chrgCd) {
        this.chrgCd = chrgCd;
    }

    public String getChrgCdCtgy() {
        return chrgCdCtgy;
    }

    public void setChrgCdCtgy(String chrgCdCtgy) {
        this.chrgCdCtgy = chrgCdCtgy;
    }

    public String getChrgDesc() {
        return chrgDesc;
    }

    public void setChrgDesc(String chrgDesc) {
        this.chrgDesc = chrgDesc;
    }

    public String getChrgQnty() {
        return chrgQnty;
    }

    public void setChrgQnty(String chrgQnty) {
        this.chrgQnty = chrgQnty;
    }

    /**
     * This setter and the next four store values that have no getters. They surface only in
     * toString.
     */
    public void setChrgQntyUomTypCd(String chrgQntyUomTypCd) {
        this.chrgQntyUomTypCd = chrgQntyUomTypCd;
    }

    public void setProdUnitPriceAmt(String prodUnitPriceAmt) {
        this.prodUnitPriceAmt = prodUnitPriceAmt;
    }

    public String getChrgAmt() {
        return chrgAmt;
    }

    public void setChrgAmt(String chrgAmt) {
        this.chrgAmt = chrgAmt;
    }

    public void setTaxAmt(String taxAmt) {
        this.taxAmt = taxAmt;
    }

    public void setChrgRefNo(String chrgRefNo) {
        this.chrgRefNo = chrgRefNo;
    }

    public String getSupplierNm() {
        return supplierNm;
    }

    public void setSupplierNm(String supplierNm) {
        this.supplierNm = supplierNm;
    }

    public String getSupplierInvNo() {
        return supplierInvNo;
    }

    public void setSupplierInvNo(String supplierInvNo) {
        this.supplierInvNo = supplierInvNo;
    }

    public String getSupplierAddrLine1() {
        return supplierAddrLine1;
    }

    public void setSupplierAddrLine1(String supplierAddrLine1) {
        this.supplierAddrLine1 = supplierAddrLine1;
    }

    public String getSupplierAddrLine2() {
        return supplierAddrLine2;
    }

    public void setSupplierAddrLine2(String supplierAddrLine2) {
        this.supplierAddrLine2 = supplierAddrLine2;
    }

    public String getSupplierAddrLine3() {
        return supplierAddrLine3;
    }

    public void setSupplierAddrLine3(String supplierAddrLine3) {
        this.supplierAddrLine3 = supplierAddrLine3;
    }

    public String getSupplierAddrLine4() {
        return supplierAddrLine4;
    }

    public void setSupplierAddrLine4(String supplierAddrLine4) {
        this.supplierAddrLine4 = supplierAddrLine4;
    }

    public String getSupplierCityNm() {
        return supplierCityNm;
    }

    public void setSupplierCityNm(String supplierCityNm) {
        this.supplierCityNm = supplierCityNm;
    }

    public String getSupplierStProvAbbr() {
        return supplierStProvAbbr;
    }

    public void setSupplierStProvAbbr(String supplierStProvAbbr) {
        this.supplierStProvAbbr = supplierStProvAbbr;
    }

    public String getSupplierPostcode() {
        return supplierPostcode;
    }

    public void setSupplierPostcode(String supplierPostcode) {
        this.supplierPostcode = supplierPostcode;
    }

    public String getApproveInd() {
        return approveInd;
    }

    public void setApproveInd(String approveInd) {
        this.approveInd = approveInd;
    }

    /**
     * Of the dispute and audit fields, this is the only one with a getter.
     */
    public String getDisputeReason() {
        return disputeReason;
    }

    public void setSupplierISOCntryCd(String supplierISOCntryCd) {
        this.supplierISOCntryCd = supplierISOCntryCd;
    }

    public void setDisputeReason(String disputeReason) {
        this.disputeReason = disputeReason;
    }

    public void setNodisputeInd(String nodisputeInd) {
        this.nodisputeInd = nodisputeInd;
    }

    public void setAuditInsertDt(String auditInsertDt) {
        this.auditInsertDt = auditInsertDt;
    }

    public void setAuditInsertLogin(String auditInsertLogin) {
        this.auditInsertLogin = auditInsertLogin;
    }

    public void setAuditInsertPgm(String auditInsertPgm) {
        this.auditInsertPgm = auditInsertPgm;
    }

    public void setAuditUpdateDt(String auditUpdateDt) {
        this.auditUpdateDt = auditUpdateDt;
    }

    public void setAuditUpdateLogin(String auditUpdateLogin) {
        this.auditUpdateLogin = auditUpdateLogin;
    }

    public void setAuditUpdatePgm(String auditUpdatePgm) {
        this.auditUpdatePgm = auditUpdatePgm;
    }

    public void setIsocurrencyCd(String isocurrencyCd) {
        this.isocurrencyCd = isocurrencyCd;
    }

    /**
     * Prints the fields from vehDesc through isocurrencyCd under the label
     * "InvoiceSupplierDetailsPojo", which differs from the class name, so search logs for that
     * label. invoiceId, ownerId, contractId, statusCd, billingRefId and active are left out. A
     * null field prints as the text null inside the quotes.
     */
    @Override
    public String toString() {
        return "InvoiceSupplierDetailsPojo{" +
                "vehDesc='" + vehDesc + '\'' +
                ", licPlateNo='" + licPlateNo + '\'' +
                ", svcCardNo='" + svcCardNo + '\'' +
                ", chrgSrcId='" + chrgSrcId + '\'' +
                ", chrgSrcCd='" + chrgSrcCd + '\'' +
                ", txnDt='" + txnDt + '\'' +
                ", chrgCd='" + chrgCd + '\'' +
                ", chrgCdCtgy='" + chrgCdCtgy + '\'' +
                ", chrgDesc='" + chrgDesc + '\'' +
                ", chrgQnty='" + chrgQnty + '\'' +
                ", chrgQntyUomTypCd='" + chrgQntyUomTypCd + '\'' +
                ", prodUnitPriceAmt='" + prodUnitPriceAmt + '\'' +
                ", chrgAmt='" + chrgAmt + '\'' +
                ", taxAmt='" + taxAmt + '\'' +
                ", chrgRefNo='" + chrgRefNo + '\'' +
                ", supplierNm='" + supplierNm + '\'' +
                ", supplierInvNo='" + supplierInvNo + '\'' +
                ", supplierAddrLine1='" + supplierAddrLine1 + '\'' +
                ", supplierAddrLine2='" + supplierAddrLine2 + '\'' +
                ", supplierAddrLine3='" + supplierAddrLine3 + '\'' +
                ", supplierAddrLine4='" + supplierAddrLine4 + '\'' +
                ", supplierCityNm='" + supplierCityNm + '\'' +
                ", supplierStProvAbbr='" + supplierStProvAbbr + '\'' +
                ", supplierPostcode='" + supplierPostcode + '\'' +
                ", supplierISOCntryCd='" + supplierISOCntryCd + '\'' +
                ", approveInd='" + approveInd + '\'' +
                ", disputeReason='" + disputeReason + '\'' +
                ", nodisputeInd='" + nodisputeInd + '\'' +
                ", auditInsertDt='" + auditInsertDt + '\'' +
                ", auditInsertLogin='" + auditInsertLogin + '\'' +
                ", auditInsertPgm='" + auditInsertPgm + '\'' +
                ", auditUpdateDt='" + auditUpdateDt + '\'' +
                ", auditUpdateLogin='" + auditUpdateLogin + '\'' +
                ", auditUpdatePgm='" + auditUpdatePgm + '\'' +
                ", isocurrencyCd='" + isocurrencyCd + '\'' +
                '}';
    }
}
