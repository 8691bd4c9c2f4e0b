/*
 * Holds one violation record as a flat set of string fields with accessors. It is Serializable, so
 * instances can be placed in Intent extras or Bundles. ViolationListAdapter reads vioDt,
 * violationNumber and vioAmt from it to fill a list row, and it attaches the whole object to that
 * row as a view tag. Every value, including dates and amounts, stays a raw string here, and any
 * parsing happens in the code that reads it.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import java.io.Serializable;

public class ViolationModel implements Serializable {

    private String docTypeCode;
    private String mimeTypeCode;
    private String unitNo;
    private String tagNo;
    private String tagState;
    /**
     * Shown as-is in the list row's number view.
     */
    private String violationNumber;
    private String vioCityNm;
    private String vioStProvAbbr;
    private String lastNm;
    private String firstNm;

    private String midNm;
    /**
     * The adapter expects this to start with a yyyy-MM-dd date followed by a space; it keeps only
     * the text before the first space.
     */
    private String vioDt;
    private String vioInvDt;
    private String insertDate;
    private String statusType;

    private String vioType;
    private String bkdn;
    private String vendorNo;
    private String vendorWEB;
    /**
     * The adapter passes this straight to BigDecimal's string constructor, so it must be a plain
     * decimal literal such as "12.50".
     */
    private String vioAmt;
    private String docNm;

    private String docPathFileNm;

    /**
     * Several fields have a setter but no getter: this one, mimeTypeCode, tagState, vioStProvAbbr,
     * midNm, vioInvDt, insertDate and vendorNo. Outside this class their values appear only
     * through toString.
     */
    void setDocTypeCode(String docTypeCode) {
        this.docTypeCode = docTypeCode;
    }

    void setMimeTypeCode(String mimeTypeCode) {
        this.mimeTypeCode = mimeTypeCode;
    }

    /**
     * Only the unitNo and bkdn accessors are public. All other accessors are package-private, so
     * only classes in this package can reach them.
     */
    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    String getTagNo() {
        return tagNo;
    }

    void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    void setTagState(String tagState) {
        this.tagState = tagState;
    }

    String getViolationNumber() {
        return violationNumber;
    }

    void setViolationNumber(String violationNumber) {
        this.violationNumber = violationNumber;
    }

    String getVioCityNm() {
        return vioCityNm;
    }

    void setVioCityNm(String vioCityNm) {
        this.vioCityNm = vioCityNm;
    }

    void setVioStProvAbbr(String vioStProvAbbr) {
        this.vioStProvAbbr = vioStProvAbbr;
    }

    String getLastNm() {
        return lastNm;
    }

    void setLastNm(String lastNm) {
        this.lastNm = lastNm;
    }

    String getFirstNm() {
        return firstNm;
    }

    void setFirstNm(String firstNm) {
        this.firstNm = firstNm;
    }

    void setMidNm(String midNm) {
        this.midNm = midNm;
    }

    /**
     * Returns the raw string; date parsing and formatting happen in the adapter.
     */
    String getVioDt() {
        return vioDt;
    }

    void setVioDt(String vioDt) {
        this.vioDt = vioDt;
    }

    void setVioInvDt(String vioInvDt) {
        this.vioInvDt = vioInvDt;
    }

    void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    String getStatusType() {
        return statusType;
    }

    void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    String getVioType() {
        return vioType;
    }

    void setVioType(String vioType) {
        this.vioType = vioType;
    }

    public String getBkdn() {
        return bkdn;
    }

    public void setBkdn(String bkdn) {
        this.bkdn = bkdn;
    }

    void setVendorNo(String vendorNo) {
        this.vendorNo = vendorNo;
    }

    String getVendorWEB() {
        return vendorWEB;
    }

    void setVendorWEB(String vendorWEB) {
        this.vendorWEB = vendorWEB;
    }

    /**
     * Returns the unrounded string; rounding to two places happens where it is displayed.
     */
    String getVioAmt() {
        return vioAmt;
    }

    void setVioAmt(String vioAmt) {
        this.vioAmt = vioAmt;
    }

    String getDocNm() {
        return docNm;
    }

    void setDocNm(String docNm) {
        this.docNm = docNm;
    }

    String getDocPathFileNm() {
        return docPathFileNm;
    }

    void setDocPathFileNm(String docPathFileNm) {
        this.docPathFileNm = docPathFileNm;
    }

    /**
     * Prints all 22 fields in declaration order, each quoted. A field never set prints as 'null'
     * inside the quotes, because string concatenation turns null into the word null.
     */
    @Override
    public String toString() {
        return "ViolationsModel{" +
                "docTypeCode='" + docTypeCode + '\'' +
                ", mimeTypeCode='" + mimeTypeCode + '\'' +
                ", unitNo='" + unitNo + '\'' +
                ", tagNo='" + tagNo + '\'' +
                ", tagState='" + tagState + '\'' +
                ", violationNumber='" + violationNumber + '\'' +
                ", vioCityNm='" + vioCityNm + '\'' +
                ", vioStProvAbbr='" + vioStProvAbbr + '\'' +
                ", lastNm='" + lastNm + '\'' +
                ", firstNm='" + firstNm + '\'' +
                ", midNm='" + midNm + '\'' +
                ", vioDt='" + vioDt + '\'' +
                ", vioInvDt='" + vioInvDt + '\'' +
                ", insertDate='" + insertDate + '\'' +
                ", statusType='" + statusType + '\'' +
                ", vioType='" + vioType + '\'' +
                ", bkdn='" + bkdn + '\'' +
                ", vendorNo='" + vendorNo + '\'' +
                ", vendorWEB='" + vendorWEB + '\'' +
                ", vioAmt='" + vioAmt + '\'' +
                ", docNm='" + docNm + '\'' +
                ", docPathFileNm='" + docPathFileNm + '\'' +
                '}';
    }
}
