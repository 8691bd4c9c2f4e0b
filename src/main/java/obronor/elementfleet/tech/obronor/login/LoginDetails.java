/*
 * Holds the signed-in user's profile as plain String fields, each with one getter and one setter
 * and no other logic. Every field starts as null and stays null until its setter runs, so a value
 * the login reply lacked reads back as null. Counts, dates and flags are kept as text too, so
 * parsing and comparison fall to the reader. No equals, hashCode or toString is overridden, so two
 * instances holding the same values are not equal under equals.
 */
package obronor.elementfleet.tech.obronor.login;

/**
 * One signed-in user's profile as the login reply gives it; NetworkUtils.saveUserDetails copies each
 * value into its USER_DETAIL column.
 */
public class LoginDetails {
    /**
     * Flags like this one are stored as text, not booleans, so a reader compares strings with
     * equals and must guard against null first.
     */
    private String accountDisabled;
    private String accountstatus;
    private String activeOnly;
    private String address1;
    private String allCoAcsInd;
    private String assetKey;
    private String atsLink;
    private String auxFunctionCd;
    private String auxLogin;
    private String auxPassword;
    private String bkdn;
    private String cachingIsDisabled;
    /**
     * Dates such as this one are kept as unparsed strings, and no format is checked when they are
     * set.
     */
    private String cbsLicAgrDate;
    private String ceiLink;
    private String changePwdInd;
    private String cityName;
    private String cliNo;
    private String clientName;
    private String cntryAbbr;
    private String corpCode;
    private String deviceId;
    private String edbOrgId;
    private String emailAddress;
    private String emplrName;
    /**
     * A month held as text; nothing limits it to a valid month number.
     */
    private String financialYearStartMM;
    private String firstName;
    /**
     * The token values here, ltToken, stToken and token are separate fields set independently, so
     * setting one leaves the others as they were.
     */
    private String forgeRockToken;
    private String frequency;
    private String internalUser;
    /**
     * A count stored as text; reading it as a number needs parsing, and Integer.parseInt throws
     * NumberFormatException on null or non-digit input.
     */
    private String invalidLoginCount;
    private String isoLangCd;
    private String language;
    private String lastName;
    private String login;
    private String loginCreationTime;
    private String ltToken;
    private String middleName;
    private String motherMaidenName;
    private String networkStatus;
    private String nts;
    private String orgId;
    private String passwordExpired;
    private String phhDialectCd;
    private String phhiLicAgrDate;
    private String psnId;
    /**
     * Also a count kept as a string, with the same parsing caveat as invalidLoginCount.
     */
    private String questionCount;
    private String realUserName;
    private String showCharts;
    private String ssn;
    private String ssoEnabled;
    private String ssoMsg;
    /**
     * ssocheck, ssoEnabled and ssoMsg are three unrelated strings as far as this class goes;
     * nothing keeps them consistent.
     */
    private String ssocheck;
    private String stProvAbbr;
    private String stToken;
    /**
     * status and accountstatus are distinct fields with their own setters; setting one does not
     * touch the other.
     */
    private String status;
    /**
     * timeOut and timeOutValue are stored separately and nothing keeps them in step.
     */
    private String timeOut;
    private String timeOutValue;
    private String token;
    private String tokenStatus;
    private String tokenType;
    private String userPwd;
    private String userType;
    private String userValidMsg;
    private String zip;

    /**
     * Getters return the stored reference exactly as set, with no copy and no default in place of
     * null.
     */
    public String getAccountDisabled() {
        return accountDisabled;
    }

    /**
     * Setters accept any value, null included, with no checks, so setting null is the way to clear
     * a field.
     */
    public void setAccountDisabled(String accountDisabled) {
        this.accountDisabled = accountDisabled;
    }

    public String getAccountstatus() {
        return accountstatus;
    }

    public void setAccountstatus(String accountstatus) {
        this.accountstatus = accountstatus;
    }

    public String getActiveOnly() {
        return activeOnly;
    }

    public void setActiveOnly(String activeOnly) {
        this.activeOnly = activeOnly;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAllCoAcsInd() {
        return allCoAcsInd;
    }

    public void setAllCoAcsInd(String allCoAcsInd) {
        this.allCoAcsInd = allCoAcsInd;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public void setAssetKey(String assetKey) {
        this.assetKey = assetKey;
    }

    public String getAtsLink() {
        return atsLink;
    }

    public void setAtsLink(String atsLink) {
        this.atsLink = atsLink;
    }

    public String getAuxFunctionCd() {
        return auxFunctionCd;
    }

    public void setAuxFunctionCd(String auxFunctionCd) {
        this.auxFunctionCd = auxFunctionCd;
    }

    public String getAuxLogin() {
        return auxLogin;
    }

    public void setAuxLogin(String auxLogin) {
        this.auxLogin = auxLogin;
    }

    public String getAuxPassword() {
        return auxPassword;
    }

    public void setAuxPassword(String auxPassword) {
        this.auxPassword = auxPassword;
    }

    public String getBkdn() {
        return bkdn;
    }

    public void setBkdn(String bkdn) {
        this.bkdn = bkdn;
    }

    public String getCachingIsDisabled() {
        return cachingIsDisabled;
    }

    public void setCachingIsDisabled(String cachingIsDisabled) {
        this.cachingIsDisabled = cachingIsDisabled;
    }

    public String getCbsLicAgrDate() {
        return cbsLicAgrDate;
    }

    public void setCbsLicAgrDate(String cbsLicAgrDate) {
        this.cbsLicAgrDate = cbsLicAgrDate;
    }

    public String getCeiLink() {
        return ceiLink;
    }

    public void setCeiLink(String ceiLink) {
        this.ceiLink = ceiLink;
    }

    public String getChangePwdInd() {
        return changePwdInd;
    }

    public void setChangePwdInd(String changePwdInd) {
        this.changePwdInd = changePwdInd;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCliNo() {
        return cliNo;
    }

    public void setCliNo(String cliNo) {
        this.cliNo = cliNo;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getCntryAbbr() {
        return cntryAbbr;
    }

    public void setCntryAbbr(String cntryAbbr) {
        this.cntryAbbr = cntryAbbr;
    }

    public String getCorpCode() {
        return corpCode;
    }

    public void setCorpCode(String corpCode) {
        this.corpCode = corpCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEdbOrgId() {
        return edbOrgId;
    }

    public void setEdbOrgId(String edbOrgId) {
        this.edbOrgId = edbOrgId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmplrName() {
        return emplrName;
    }

    public void setEmplrName(String emplrName) {
        this.emplrName = emplrName;
    }

    public String getFinancialYearStartMM() {
        return financialYearStartMM;
    }

    public void setFinancialYearStartMM(String financialYearStartMM) {
        this.financialYearStartMM = financialYearStartMM;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getForgeRockToken() {
        return forgeRockToken;
    }

    public void setForgeRockToken(String forgeRockToken) {
        this.forgeRockToken = forgeRockToken;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getInternalUser() {
        return internalUser;
    }

    public void setInternalUser(String internalUser) {
        this.internalUser = internalUser;
    }

    public String getInvalidLoginCount() {
        return invalidLoginCount;
    }

    public void setInvalidLoginCount(String invalidLoginCount) {
        this.invalidLoginCount = invalidLoginCount;
    }

    public String getIsoLangCd() {
        return isoLangCd;
    }

    public void setIsoLangCd(String isoLangCd) {
        this.isoLangCd = isoLangCd;
    }

    /**
     * Holds a value independent of isoLangCd; neither setter updates the other.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLoginCreationTime() {
        return loginCreationTime;
    }

    public void setLoginCreationTime(String loginCreationTime) {
        this.loginCreationTime = loginCreationTime;
    }

    public String getLtToken() {
        return ltToken;
    }

    public void setLtToken(String ltToken) {
        this.ltToken = ltToken;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getMotherMaidenName() {
        return motherMaidenName;
    }

    public void setMotherMaidenName(String motherMaidenName) {
        this.motherMaidenName = motherMaidenName;
    }

    public String getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(String networkStatus) {
        this.networkStatus = networkStatus;
    }

    public String getNts() {
        return nts;
    }

    public void setNts(String nts) {
        this.nts = nts;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(String passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public String getPhhDialectCd() {
        return phhDialectCd;
    }

    public void setPhhDialectCd(String phhDialectCd) {
        this.phhDialectCd = phhDialectCd;
    }

    public String getPhhiLicAgrDate() {
        return phhiLicAgrDate;
    }

    public void setPhhiLicAgrDate(String phhiLicAgrDate) {
        this.phhiLicAgrDate = phhiLicAgrDate;
    }

    public String getPsnId() {
        return psnId;
    }

    public void setPsnId(String psnId) {
        this.psnId = psnId;
    }

    public String getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(String questionCount) {
        this.questionCount = questionCount;
    }

    public String getRealUserName() {
        return realUserName;
    }

    public void setRealUserName(String realUserName) {
        this.realUserName = realUserName;
    }

    public String getShowCharts() {
        return showCharts;
    }

    public void setShowCharts(String showCharts) {
        this.showCharts = showCharts;
    }

    public String getSsn() {
        return ssn;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    public String getSsoEnabled() {
        return ssoEnabled;
    }

    public void setSsoEnabled(String ssoEnabled) {
        this.ssoEnabled = ssoEnabled;
    }

    public String getSsoMsg() {
        return ssoMsg;
    }

    public void setSsoMsg(String ssoMsg) {
        this.ssoMsg = ssoMsg;
    }

    public String getSsocheck() {
        return ssocheck;
    }

    public void setSsocheck(String ssocheck) {
        this.ssocheck = ssocheck;
    }

    public String getStProvAbbr() {
        return stProvAbbr;
    }

    public void setStProvAbbr(String stProvAbbr) {
        this.stProvAbbr = stProvAbbr;
    }

    public String getStToken() {
        return stToken;
    }

    public void setStToken(String stToken) {
        this.stToken = stToken;
    }

    /**
     * Returns whatever text was last set, or null if the reply gave no value.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public String getTimeOutValue() {
        return timeOutValue;
    }

    public void setTimeOutValue(String timeOutValue) {
        this.timeOutValue = timeOutValue;
    }

    /**
     * Returns the stored text unchanged; no expiry or format is tracked here.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserValidMsg() {
        return userValidMsg;
    }

    public void setUserValidMsg(String userValidMsg) {
        this.userValidMsg = userValidMsg;
    }

    /**
     * Kept as text, so leading zeros and letters survive as given.
     */
    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
