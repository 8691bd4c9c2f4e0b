/*
 * Plain holder for a person's client, corporate and organisation identifiers, name and role code,
 * kept as seven String fields with direct getters and setters and no validation.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance;

public class Person {

    private String cliNo;
    private String bkdn;
    private String corpCd;
    private String lastNm;
    private String firstNm;
    private String orgId;
    private String psnOrgRoleCd;

    public String getCliNo() {
        return cliNo;
    }

    public void setCliNo(String cliNo) {
        this.cliNo = cliNo;
    }

    public String getBkdn() {
        return bkdn;
    }

    public void setBkdn(String bkdn) {
        this.bkdn = bkdn;
    }

    public String getCorpCd() {
        return corpCd;
    }

    public void setCorpCd(String corpCd) {
        this.corpCd = corpCd;
    }

    public String getLastNm() {
        return lastNm;
    }

    public void setLastNm(String lastNm) {
        this.lastNm = lastNm;
    }

    public String getFirstNm() {
        return firstNm;
    }

    public void setFirstNm(String firstNm) {
        this.firstNm = firstNm;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getPsnOrgRoleCd() {
        return psnOrgRoleCd;
    }

    public void setPsnOrgRoleCd(String psnOrgRoleCd) {
        this.psnOrgRoleCd = psnOrgRoleCd;
    }

}
