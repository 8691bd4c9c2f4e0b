/*
 * Holds one vehicle's model details and garage-location fields as plain strings, filled through
 * setters and read through getters. It is Serializable so that lists of it can be stored in a
 * fragment's argument Bundle; MultipleVehicleAddressFragment shows these vehicles in its checklist
 * and sends each ticked vehicle's trdUnitNo as a selected unit.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import java.io.Serializable;

/**
 * Package-private, so only classes in this package can use it. It declares no serialVersionUID, so
 * the runtime derives one from the class structure, and adding or renaming fields changes that
 * value.
 */
class MyInfoVehicle implements Serializable {
    String make;
    String newModelYr;
    String newModel;
    String bkdn;
    /**
     * Selection key: the fragment adds and removes ticked vehicles by this string.
     */
    String trdUnitNo;
    String garageLocAddrLine1;
    String garageLocAddrLine2;
    String garageLocCityNm;
    String garageLocCntyNm;
    String garageLocStProvAbbr;
    String garageLocPostcode;
    String garageLocISOCntryCd;
    /**
     * Every field stays null until a setter runs, and toString prints null for any field not yet
     * set.
     */
    public MyInfoVehicle() {
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order under a fixed label that differs from the class
        // name; garageLocCntyNm is not included.
        return "MYInfo_Vehicle_List{" +
                "make='" + make + '\'' +
                ", newModelYr='" + newModelYr + '\'' +
                ", newModel='" + newModel + '\'' +
                ", bkdn='" + bkdn + '\'' +
                ", trdUnitNo='" + trdUnitNo + '\'' +
                ", garageLocAddrLine1='" + garageLocAddrLine1 + '\'' +
                ", garageLocAddrLine2='" + garageLocAddrLine2 + '\'' +
                ", garageLocCityNm='" + garageLocCityNm + '\'' +
                ", garageLocStProvAbbr='" + garageLocStProvAbbr + '\'' +
                ", garageLocPostcode='" + garageLocPostcode + '\'' +
                ", garageLocISOCntryCd='" + garageLocISOCntryCd + '\'' +
                '}';
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getNewModelYr() {
        return newModelYr;
    }

    public void setNewModelYr(String newModelYr) {
        this.newModelYr = newModelYr;
    }

    public String getNewModel() {
        return newModel;
    }

    public void setNewModel(String newModel) {
        this.newModel = newModel;
    }

    public void setBkdn(String bkdn) {
        this.bkdn = bkdn;
    }

    public String getTrdUnitNo() {
        return trdUnitNo;
    }

    public void setTrdUnitNo(String trdUnitNo) {
        this.trdUnitNo = trdUnitNo;
    }

    public String getGarageLocAddrLine1() {
        return garageLocAddrLine1;
    }

    public void setGarageLocAddrLine1(String garageLocAddrLine1) {
        this.garageLocAddrLine1 = garageLocAddrLine1;
    }

    public String getGarageLocAddrLine2() {
        return garageLocAddrLine2;
    }

    public void setGarageLocAddrLine2(String garageLocAddrLine2) {
        this.garageLocAddrLine2 = garageLocAddrLine2;
    }

    public String getGarageLocCityNm() {
        return garageLocCityNm;
    }

    public void setGarageLocCityNm(String garageLocCityNm) {
        this.garageLocCityNm = garageLocCityNm;
    }

    public String getGarageLocCntyNm() {
        return garageLocCntyNm;
    }

    public void setGarageLocCntyNm(String garageLocCntyNm) {
        this.garageLocCntyNm = garageLocCntyNm;
    }

    public String getGarageLocStProvAbbr() {
        return garageLocStProvAbbr;
    }

    public void setGarageLocStProvAbbr(String garageLocStProvAbbr) {
        this.garageLocStProvAbbr = garageLocStProvAbbr;
    }

    public String getGarageLocPostcode() {
        return garageLocPostcode;
    }

    public void setGarageLocPostcode(String garageLocPostcode) {
        this.garageLocPostcode = garageLocPostcode;
    }

    public void setGarageLocISOCntryCd(String garageLocISOCntryCd) {
        this.garageLocISOCntryCd = garageLocISOCntryCd;
    }
}
