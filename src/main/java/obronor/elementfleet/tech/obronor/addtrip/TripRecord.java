/*
 * Serializable holder of one trip's identifiers, date strings, label, place and vehicle details.
 * It has package-private accessors and no logic. Values are stored exactly as given, and nothing
 * here parses or validates them. Several vehicle fields have setters only.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances travel in a Bundle or Intent extra. Every field is a
 * String, so all of them serialize without extra work.
 */
class TripRecord implements Serializable {
	private String id;
	/**
	 * Dates are kept as plain strings, in whatever format the caller supplies.
	 */
	private String startDate;
	private String endDate;
	private String label;

	private String vehicleId;
	private String driverId;
	private String tripId;
	private String place;
	private String tagNo;
	private String unitNo;
	private String tagIssueStateCode;
	private String modelYear;
	private String productLine;
	private String nameplate;
	private String vehicleImage;

	String getVehicleId() {
		return vehicleId;
	}

	void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}
	String getDriverId() {
		return driverId;
	}

	void setDriverId(String driverId) {
		this.driverId = driverId;
	}
	String getPlace() {
		return place;
	}

	void setPlace(String place) {
		this.place = place;
	}
	String getTripId() {
		return tripId;
	}

	void setTripId(String tripId) {
		this.tripId = tripId;
	}

	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	String getLabel() {
		return label;
	}

	void setLabel(String label) {
		this.label = label;
	}

	String getStartDate() {
		return startDate;
	}

	void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	String getEndDate() {
		return endDate;
	}

	void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	String getUnitNo() {
		return unitNo;
	}

	void setUnitNo(String unitNo) {
		this.unitNo = unitNo;
	}

	void setTagNo(String tagNo) {
		this.tagNo = tagNo;
	}

	void setTagIssueStateCode(String tagIssueStateCode) {
		this.tagIssueStateCode = tagIssueStateCode;
	}

	void setModelYear(String modelYear) {
		this.modelYear = modelYear;
	}

	void setProductLine(String productLine) {
		this.productLine = productLine;
	}

	void setNameplate(String nameplate) {
		this.nameplate = nameplate;
	}

	void setVehicleImage(String vehicleImage) {
		this.vehicleImage = vehicleImage;
	}
}
