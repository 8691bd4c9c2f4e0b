/*
 * Plain holder for one document record, with every field kept as a String; the comment after each
 * field gives the name toString prints for it. DocumentAdapter reads the short and long
 * descriptions, the document name, the upload date and the acknowledgement flag when it binds a
 * row. The fields are package-private, so code in this package can read and write them directly as
 * well as through the accessors.
 */
package obronor.elementfleet.tech.obronor.document;

class DocumentPojo {

    String uuid;                            //docUuid
    String pathFileName;                    //docPathFileNm
    String pathFileNameRwa;                 //docPathFileNmRWA
    /**
     * DocumentAdapter expects yyyy-MM-dd here and shows any other text unformatted. A null value
     * hides the date view when a short description is present.
     */
    String uploadDate;                      //docUploadDt
    String sizeQuantity;                    //docSizeQnty
    String sizeUnit;                        //docSizeUom
    String mimeType;                        //mimeTypCd
    String docName;                         //docNm
    String count;                           //docCnt
    String typeCode;                        //docTypCd
    String archiveDate;                     //docArchiveDt
    String orgId;                           //orgId
    String corpCode;                        //corpCd
    String cliNo;                           //cliNo
    String breakdown;                       //bkdn
    String dialectCode;                     //docDialectCd
    String auditLogin;                      //auditInsertLogin
    /**
     * This must not be null when a row is bound, because the adapter calls equalsIgnoreCase on it
     * to compare against "1" and "0".
     */
    String acknowledgeFlag;                 //aknowledgeFlag
    /**
     * The adapter treats null and the literal text "null" alike and then falls back to longDesc.
     */
    String shortDesc;                       //docShortDesc
    String longDesc;                        //docLongDesc
    String driverHandbook;                  //documentDriverHandbook

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPathFileName() {
        return pathFileName;
    }

    public void setPathFileName(String pathFileName) {
        this.pathFileName = pathFileName;
    }

    public void setPathFileNameRwa(String pathFileNameRwa) {
        this.pathFileNameRwa = pathFileNameRwa;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public void setSizeQuantity(String sizeQuantity) {
        this.sizeQuantity = sizeQuantity;
    }

    public String getAcknowledgeFlag() {
        return acknowledgeFlag;
    }

    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }

    public String getShortDesc() {
        return shortDesc;    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public void setArchiveDate(String archiveDate) {
        this.archiveDate = archiveDate;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setCorpCode(String corpCode) {
        this.corpCode = corpCode;
    }

    public void setCliNo(String cliNo) {
        this.cliNo = cliNo;
    }

    public void setBreakdown(String breakdown) {
        this.breakdown = breakdown;
    }

    public void setDialectCode(String dialectCode) {
        this.dialectCode = dialectCode;
    }

    public void setAuditLogin(String auditLogin) {
        this.auditLogin = auditLogin;
    }

    public void setAcknowledgeFlag(String acknowledgeFlag) {
        this.acknowledgeFlag = acknowledgeFlag;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public void setDriverHandbook(String driverHandbook) {
        this.driverHandbook = driverHandbook;
    }

    @Override
    public String toString() {
        // Labels use the names from the field comments instead of the Java field names, and the
        // class label reads DocumentListPojo. Null fields print as null inside the quotes.
        return "DocumentListPojo{" +
                "docUuid='" + uuid + '\'' +
                ", docPathFileNm='" + pathFileName + '\'' +
                ", docPathFileNmRWA='" + pathFileNameRwa + '\'' +
                ", docUploadDt='" + uploadDate + '\'' +
                ", docSizeQnty='" + sizeQuantity + '\'' +
                ", docSizeUom='" + sizeUnit + '\'' +
                ", mimeTypCd='" + mimeType + '\'' +
                ", docNm='" + docName + '\'' +
                ", docCnt='" + count + '\'' +
                ", docTypCd='" + typeCode + '\'' +
                ", docArchiveDt='" + archiveDate + '\'' +
                ", orgId='" + orgId + '\'' +
                ", corpCd='" + corpCode + '\'' +
                ", cliNo='" + cliNo + '\'' +
                ", bkdn='" + breakdown + '\'' +
                ", docDialectCd='" + dialectCode + '\'' +
                ", auditInsertLogin='" + auditLogin + '\'' +
                ", aknowledgeFlag='" + acknowledgeFlag + '\'' +
                ", docShortDesc='" + shortDesc + '\'' +
                ", docLongDesc='" + longDesc + '\'' +
                ", documentDriverHandbook='" + driverHandbook + '\'' +
                '}';
    }
}
