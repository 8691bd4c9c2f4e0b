/*
 * Holds twelve string values that Gson reads and writes under the JSON keys given in each
 * @SerializedName. Every field has a plain getter and setter that store and return the value
 * unchanged, with no checks or conversion, so whatever a caller or Gson puts in is exactly what
 * other code reads back.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance;

import com.google.gson.annotations.SerializedName;

public class Req {
    @SerializedName("addrLine1")
    private String addrLine1;
    @SerializedName("addrLine2")
    private String addrLine2;
    @SerializedName("cityNm")
    private String cityNm;

    /**
     * Kept as a String, so any digits, separators or non-numeric text pass through without
     * parsing.
     */
    @SerializedName("odometer")
    private String odometer;

    @SerializedName("postcode")
    private String postcode;

    @SerializedName("regExprtnDt")
    private String regExprtnDt;

    @SerializedName("stCdShrtDesc")
    private String stCdShrtDesc;

    @SerializedName("stProvAbbr")
    private String stProvAbbr;

    @SerializedName("tagIssStDesc")
    private String tagIssStDesc;

    @SerializedName("tagNo")
    private String tagNo;

    /**
     * Gson matches keys case-sensitively, so this key's lower-case iss, unlike the upper-case one
     * in tagIssStDesc, must stay exactly as written.
     */
    @SerializedName("tagissStCd")
    private String tagissStCd;

    @SerializedName("ttlOwn")
    private String ttlOwn;

    /**
     * Unset fields stay null. With a default Gson instance, null fields are skipped when
     * serializing, so an unset value is left out of the JSON rather than sent as null.
     */
    public String getAddrLine1() {
        return addrLine1;
    }

    public void setAddrLine1(String addrLine1) {
        this.addrLine1 = addrLine1;
    }

    public String getAddrLine2() {
        return addrLine2;
    }

    public void setAddrLine2(String addrLine2) {
        this.addrLine2 = addrLine2;
    }

    public String getCityNm() {
        return cityNm;
    }

    public void setCityNm(String cityNm) {
        this.cityNm = cityNm;
    }

    public String getOdometer() {
        return odometer;
    }

    public void setOdometer(String odometer) {
        this.odometer = odometer;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getRegExprtnDt() {
        return regExprtnDt;
    }

    public void setRegExprtnDt(String regExprtnDt) {
        this.regExprtnDt = regExprtnDt;
    }

    public String getStCdShrtDesc() {
        return stCdShrtDesc;
    }

    public void setStCdShrtDesc(String stCdShrtDesc) {
        this.stCdShrtDesc = stCdShrtDesc;
    }

    public String getStProvAbbr() {
        return stProvAbbr;
    }

    public void setStProvAbbr(String stProvAbbr) {
        this.stProvAbbr = stProvAbbr;
    }

    public String getTagIssStDesc() {
        return tagIssStDesc;
    }

    public void setTagIssStDesc(String tagIssStDesc) {
        this.tagIssStDesc = tagIssStDesc;
    }

    public String getTagNo() {
        return tagNo;
    }

    public void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    public String getTagissStCd() {
        return tagissStCd;
    }

    public void setTagissStCd(String tagissStCd) {
        this.tagissStCd = tagissStCd;
    }

    public String getTtlOwn() {
        return ttlOwn;
    }

    public void setTtlOwn(String ttlOwn) {
        this.ttlOwn = ttlOwn;
    }
}
