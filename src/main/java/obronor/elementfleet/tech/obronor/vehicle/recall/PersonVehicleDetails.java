/*
 * Gson model of the vehicle-and-driver record nested under the personVehicalDetails key of a
 * recall response. Each @SerializedName binds a short wire key to a longer Java field name. getVin
 * is the only accessor, so every other value is reachable here only through toString. Fields typed
 * Object keep Gson's generic form of the JSON value: a String, a Double for numbers, a map for
 * objects, a list for arrays, or null.
 */
package obronor.elementfleet.tech.obronor.vehicle.recall;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PersonVehicleDetails {

    /**
     * Primitive int fields stay 0 when the key is missing or null in the JSON, so a zero here
     * cannot be told apart from an absent value.
     */
    @SerializedName("totUnrepDaysPrev")
    private int unrepairedDaysPrev;

    /**
     * The only getter; it returns the vin field that is declared further down.
     */
    public String getVin() {
        return vin;
    }

    @SerializedName("astOrgId")
    private String assetOrgId;

    /**
     * The wire keys "unitNo" and "unitNumber" fill two separate fields. The first is always read
     * as a String, while the second keeps whatever JSON type arrives.
     */
    @SerializedName("unitNo")
    private String unitNumber;

    /**
     * Date-like values typed Object are not parsed into dates; they keep their raw JSON form,
     * usually a String or null.
     */
    @SerializedName("astOrgToDate")
    private Object assetOrgToDate;

    @SerializedName("modYr")
    private String modelYear;

    @SerializedName("unitNumber")
    private Object unitNumberDisplay;

    @SerializedName("totMilPrev")
    private int totalMilesPrev;

    @SerializedName("astBkdnFromDate")
    private Object assetBreakdownFromDate;

    /**
     * Being typed Object, a numeric amount arrives as a Double, not a decimal type.
     */
    @SerializedName("basInvAmt")
    private Object baseInvoiceAmount;

    /**
     * The PM and recall counts are plain ints here. A fractional or out-of-range number in the
     * JSON makes Gson fail the whole parse instead of defaulting.
     */
    @SerializedName("pmCount")
    private int pmCount;

    @SerializedName("totPerMilprev")
    private int personalMilesPrev;

    @SerializedName("astToDate")
    private Object assetToDate;

    /**
     * Unlike the other assignment date below, this one is typed String, so a non-string JSON value
     * for this key fails the parse.
     */
    @SerializedName("asgnFromDate")
    private String assignFromDate;

    @SerializedName("recallCount")
    private int recallCount;

    @SerializedName("model")
    private String model;

    @SerializedName("vin")
    private String vin;

    @SerializedName("totUnrepDaysCurr")
    private int unrepairedDaysCurrent;

    @SerializedName("totDaysCurrYear")
    private int totalDaysCurrentYear;

    @SerializedName("vehicleType")
    private Object vehicleType;

    @SerializedName("preFinnStr")
    private Object previousFinanceStart;

    /**
     * The list elements are untyped, so each entry is a String, Double, map or list, depending on
     * the JSON.
     */
    @SerializedName("assignedDatesPrev")
    private List<Object> assignedDatesPrevious;

    /**
     * Boolean flags default to false when the key is missing or null.
     */
    @SerializedName("flagPreYear")
    private boolean flagPreviousYear;

    @SerializedName("psnId")
    private String personId;

    @SerializedName("effectiveDatesForTax")
    private Object effectiveDatesForTax;

    @SerializedName("preFinnEnd")
    private Object previousFinanceEnd;

    @SerializedName("vehicleProdCode")
    private String vehicleProductCode;

    @SerializedName("pMFlagStatus")
    private Object pmFlagStatus;

    @SerializedName("totDaysPrevYear")
    private int totalDaysPrevYear;

    @SerializedName("totBussMilPrev")
    private int businessMilesPrev;

    /**
     * Same untyped element handling as assignedDatesPrevious.
     */
    @SerializedName("assignedDatesCurr")
    private List<Object> assignedDatesCurrent;

    @SerializedName("totBussMilCurr")
    private int businessMilesCurrent;

    @SerializedName("unRepMonthCurr")
    private Object unrepairedMonthCurrent;

    @SerializedName("astId")
    private String assetId;

    @SerializedName("offRoadDate")
    private Object offRoadDate;

    @SerializedName("totRepDaysPrev")
    private int repairDaysPrev;

    @SerializedName("personMileageReport")
    private Object personMileageReport;

    @SerializedName("hasVehicleOrderStatus")
    private boolean hasVehicleOrderStatus;

    @SerializedName("onRoadDate")
    private Object onRoadDate;

    @SerializedName("totRepDaysCurr")
    private int repairDaysCurrent;

    /**
     * The wire key "name" fills this field, which is typed Object, so any JSON shape is accepted.
     */
    @SerializedName("name")
    private Object ownerName;

    @SerializedName("unRepMonthprev")
    private Object unrepairedMonthPrev;

    @SerializedName("status")
    private String status;

    @SerializedName("totPerMilCurr")
    private int personalMilesCurrent;

    @SerializedName("empId")
    private Object employeeId;

    /**
     * The colour image is a String, while the grey image below is typed Object. A Base64 string
     * still arrives as a String in both fields.
     */
    @SerializedName("vehicleImage")
    private String vehicleImage;

    @SerializedName("preFinnYr")
    private Object previousFinanceYear;

    @SerializedName("nmpl")
    private String nmpl;

    /**
     * Typed String, while the breakdown from and to dates around it stay untyped Objects.
     */
    @SerializedName("astBkdn")
    private String assetBreakdown;

    @SerializedName("astOrgFromDate")
    private Object assetOriginFromDate;

    @SerializedName("astBkdnToDate")
    private Object assetBreakdownToDate;

    @SerializedName("astFromDate")
    private Object assetFromDate;

    @SerializedName("totDaysCurr")
    private int totalDaysCurrent;

    @SerializedName("otrDate")
    private Object otrDate;

    /**
     * The wire key is used exactly as it is spelled.
     */
    @SerializedName("astCropId")
    private String assetCropId;

    @SerializedName("stateNm")
    private Object stateName;

    @SerializedName("flagCurrYear")
    private boolean flagCurrentYear;

    @SerializedName("hasPMSchedule")
    private boolean hasPmSchedule;

    @SerializedName("totDaysPrev")
    private int totalDaysPrev;

    /**
     * Kept apart from the personId field, and both are read as Strings.
     */
    @SerializedName("enterprisePsnId")
    private String enterprisePersonId;

    @SerializedName("currFinnYr")
    private Object currentFinanceYear;

    @SerializedName("cityNm")
    private Object cityName;

    @SerializedName("asgnToDate")
    private Object assignToDate;

    @SerializedName("astCliId")
    private String assetClientId;

    /**
     * Together with tagIssStCd below, this holds the plate and its issuing state code as Strings.
     */
    @SerializedName("tagNo")
    private String tagNumber;

    @SerializedName("empTerminationDate")
    private Object employeeTerminationDate;

    /**
     * An int, while the other asset identifiers in this class are Strings, so a quoted numeric
     * string on the wire is still accepted by Gson but a non-numeric one fails.
     */
    @SerializedName("spinAssetId")
    private int spinAssetId;

    @SerializedName("saleDt")
    private Object saleDate;

    @SerializedName("prodLine")
    private String productLine;

    @SerializedName("prodClasCd")
    private String productClassCode;

    /**
     * Typed Object, so a missing key leaves it null, and a string value is stored as a String
     * without any decoding.
     */
    @SerializedName("vehicleImageGray")
    private Object vehicleImageGray;

    /**
     * The current and previous mileage totals are both ints and default to 0.
     */
    @SerializedName("totMilCurr")
    private int totalMilesCurrent;

    @SerializedName("series")
    private String series;

    @SerializedName("totalCapCst")
    private Object totalCapitalCost;

    @SerializedName("tagIssStCd")
    private String tagIssueStateCode;

    /**
     * Labels each value with its wire key, not its Java name, and wraps every value in single
     * quotes. A null therefore prints as 'null', and the nested lists print through their own
     * toString.
     */
    @Override
    public String toString() {
        return
                "PersonVehicalDetails{" +
                        "totUnrepDaysPrev = '" + unrepairedDaysPrev + '\'' +
                        ",astOrgId = '" + assetOrgId + '\'' +
                        ",unitNo = '" + unitNumber + '\'' +
                        ",astOrgToDate = '" + assetOrgToDate + '\'' +
                        ",modYr = '" + modelYear + '\'' +
                        ",unitNumber = '" + unitNumberDisplay + '\'' +
                        ",totMilPrev = '" + totalMilesPrev + '\'' +
                        ",astBkdnFromDate = '" + assetBreakdownFromDate + '\'' +
                        ",basInvAmt = '" + baseInvoiceAmount + '\'' +
                        ",pmCount = '" + pmCount + '\'' +
                        ",totPerMilprev = '" + personalMilesPrev + '\'' +
                        ",astToDate = '" + assetToDate + '\'' +
                        ",asgnFromDate = '" + assignFromDate + '\'' +
                        ",recallCount = '" + recallCount + '\'' +
                        ",model = '" + model + '\'' +
                        ",vin = '" + vin + '\'' +
                        ",totUnrepDaysCurr = '" + unrepairedDaysCurrent + '\'' +
                        ",totDaysCurrYear = '" + totalDaysCurrentYear + '\'' +
                        ",vehicleType = '" + vehicleType + '\'' +
                        ",preFinnStr = '" + previousFinanceStart + '\'' +
                        ",assignedDatesPrev = '" + assignedDatesPrevious + '\'' +
                        ",flagPreYear = '" + flagPreviousYear + '\'' +
                        ",psnId = '" + personId + '\'' +
                        ",effectiveDatesForTax = '" + effectiveDatesForTax + '\'' +
                        ",preFinnEnd = '" + previousFinanceEnd + '\'' +
                        ",vehicleProdCode = '" + vehicleProductCode + '\'' +
                        ",pMFlagStatus = '" + pmFlagStatus + '\'' +
                        ",totDaysPrevYear = '" + totalDaysPrevYear + '\'' +
                        ",totBussMilPrev = '" + businessMilesPrev + '\'' +
                        ",assignedDatesCurr = '" + assignedDatesCurrent + '\'' +
                        ",totBussMilCurr = '" + businessMilesCurrent + '\'' +
                        ",unRepMonthCurr = '" + unrepairedMonthCurrent + '\'' +
                        ",astId = '" + assetId + '\'' +
                        ",offRoadDate = '" + offRoadDate + '\'' +
                        ",totRepDaysPrev = '" + repairDaysPrev + '\'' +
                        ",personMileageReport = '" + personMileageReport + '\'' +
                        ",hasVehicleOrderStatus = '" + hasVehicleOrderStatus + '\'' +
                        ",onRoadDate = '" + onRoadDate + '\'' +
                        ",totRepDaysCurr = '" + repairDaysCurrent + '\'' +
                        ",name = '" + ownerName + '\'' +
                        ",unRepMonthprev = '" + unrepairedMonthPrev + '\'' +
                        ",status = '" + status + '\'' +
                        ",totPerMilCurr = '" + personalMilesCurrent + '\'' +
                        ",empId = '" + employeeId + '\'' +
                        ",vehicleImage = '" + vehicleImage + '\'' +
                        ",preFinnYr = '" + previousFinanceYear + '\'' +
                        ",nmpl = '" + nmpl + '\'' +
                        ",astBkdn = '" + assetBreakdown + '\'' +
                        ",astOrgFromDate = '" + assetOriginFromDate + '\'' +
                        ",astBkdnToDate = '" + assetBreakdownToDate + '\'' +
                        ",astFromDate = '" + assetFromDate + '\'' +
                        ",totDaysCurr = '" + totalDaysCurrent + '\'' +
                        ",otrDate = '" + otrDate + '\'' +
                        ",astCropId = '" + assetCropId + '\'' +
                        ",stateNm = '" + stateName + '\'' +
                        ",flagCurrYear = '" + flagCurrentYear + '\'' +
                        ",hasPMSchedule = '" + hasPmSchedule + '\'' +
                        ",totDaysPrev = '" + totalDaysPrev + '\'' +
                        ",enterprisePsnId = '" + enterprisePersonId + '\'' +
                        ",currFinnYr = '" + currentFinanceYear + '\'' +
                        ",cityNm = '" + cityName + '\'' +
                        ",asgnToDate = '" + assignToDate + '\'' +
                        ",astCliId = '" + assetClientId + '\'' +
                        ",tagNo = '" + tagNumber + '\'' +
                        ",empTerminationDate = '" + employeeTerminationDate + '\'' +
                        ",spinAssetId = '" + spinAssetId + '\'' +
                        ",saleDt = '" + saleDate + '\'' +
                        ",prodLine = '" + productLine + '\'' +
                        ",prodClasCd = '" + productClassCode + '\'' +
                        ",vehicleImageGray = '" + vehicleImageGray + '\'' +
                        ",totMilCurr = '" + totalMilesCurrent + '\'' +
                        ",series = '" + series + '\'' +
                        ",totalCapCst = '" + totalCapitalCost + '\'' +
                        ",tagIssStCd = '" + tagIssueStateCode + '\'' +
                        "}";
    }
}
