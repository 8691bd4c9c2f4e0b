/*
 * Plain holder for a vehicle's registration data: tag, expiry, issuing state, title owner, address
 * and odometer. Every value is kept as an unparsed String behind direct getters and setters.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance;

public class RegInfo {

    private String tagNo;
    /**
     * The expiry date is stored as text and is never validated or parsed here, so callers that
     * compare dates must parse it first.
     */
    private String regExprtnDt;
    private String tagissStCd;
    private String tagIssStDesc;
    private String ttlOwn;
    private String addrLine1;
    private String addrLine2;
    private String cityNm;
    private String stProvAbbr;
    private String postcode;
    private String stCdShrtDesc;
    /**
     * Odometer is a String, so comparing readings as text misorders them:
     * "9000".compareTo("10000") is positive because '9' sorts after '1'.
     */
    private String odometer;

    public String getTagNo() {
        return tagNo;
    }

    public void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    public String getRegExprtnDt() {
        return regExprtnDt;
    }

    public void setRegExprtnDt(String regExprtnDt) {
        this.regExprtnDt = regExprtnDt;
    }

    /**
     * Getter names follow the field casing, so this one is getTagissStCd while the next is
     * getTagIssStDesc.
     */
    public String getTagissStCd() {
        return tagissStCd;
    }

    public void setTagissStCd(String tagissStCd) {
        this.tagissStCd = tagissStCd;
    }

    public String getTagIssStDesc() {
        return tagIssStDesc;
    }

    public void setTagIssStDesc(String tagIssStDesc) {
        this.tagIssStDesc = tagIssStDesc;
    }

    public String getTtlOwn() {
        return ttlOwn;
    }

    public void setTtlOwn(String ttlOwn) {
        this.ttlOwn = ttlOwn;
    }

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

    public String getStProvAbbr() {
        return stProvAbbr;
    }

    public void setStProvAbbr(String stProvAbbr) {
        this.stProvAbbr = stProvAbbr;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getStCdShrtDesc() {
        return stCdShrtDesc;
    }

    public void setStCdShrtDesc(String stCdShrtDesc) {
        this.stCdShrtDesc = stCdShrtDesc;
    }

    public String getOdometer() {
        return odometer;
    }

    public void setOdometer(String odometer) {
        this.odometer = odometer;
    }

}
