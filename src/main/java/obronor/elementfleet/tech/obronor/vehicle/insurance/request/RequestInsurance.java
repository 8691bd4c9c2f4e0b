/*
 * Serializable wrapper around one Data object of request values, which are filled by calling its
 * setters one at a time. Data exposes setters only. Its fields are package-private, so they can be
 * read directly only from this package or through reflection.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance.request;

import java.io.Serializable;

public class RequestInsurance implements Serializable {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Data is an inner, non-static class. An instance therefore needs an enclosing
     * RequestInsurance, created as request.new Data(). Serializing a Data also serializes that
     * enclosing object, which works because RequestInsurance is itself Serializable.
     */
    public class Data implements Serializable {

        /**
         * Every field starts as null and stays null unless its setter runs. email and mail are
         * separate fields, and nothing here copies one into the other.
         */
        String tagNo,ttlOwn,bkdn,personId,cliNo,corpCd,personFirstName,personLastName,personOrgID,orgID,odometer,driverSetExpireDate,vin,unitNo,
                assestID,email,phoneNumber,mail,addrLine1,addrLine2,cityNM,state,postCode;

        public void setTagNo(String tagNo) {
            this.tagNo = tagNo;
        }

        public void setTtlOwn(String ttlOwn) {
            this.ttlOwn = ttlOwn;
        }

        public void setBkdn(String bkdn) {
            this.bkdn = bkdn;
        }

        public void setPersonId(String personId) { this.personId = personId; }

        public void setCliNo(String cliNo) {
            this.cliNo = cliNo;
        }

        public void setCorpCd(String corpCd) {
            this.corpCd = corpCd;
        }

        public void setPersonFirstName(String personFirstName) {
            this.personFirstName = personFirstName;
        }

        public void setPersonLastName(String personLastName) {
            this.personLastName = personLastName;
        }

        public void setPersonOrgID(String personOrgID) {
            this.personOrgID = personOrgID;
        }

        public void setOrgID(String orgID) {
            this.orgID = orgID;
        }

        public void setOdometer(String odometer) {
            this.odometer = odometer;
        }

        public void setDriverSetExpireDate(String driverSetExpireDate) {
            this.driverSetExpireDate = driverSetExpireDate;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

        public void setUnitNo(String unitNo) {
            this.unitNo = unitNo;
        }

        public void setAssestID(String assestID) {
            this.assestID = assestID;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setMail(String mail) {
            this.mail = mail;
        }

        public void setAddrLine1(String addrLine1) {
            this.addrLine1 = addrLine1;
        }

        public void setAddrLine2(String addrLine2) {
            this.addrLine2 = addrLine2;
        }

        public void setCityNM(String cityNM) {
            this.cityNM = cityNM;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setPostCode(String postCode) {
            this.postCode = postCode;
        }
    }
}
