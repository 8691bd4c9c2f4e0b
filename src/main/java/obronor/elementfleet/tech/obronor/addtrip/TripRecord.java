package obronor.elementfleet.tech.obronor.addtrip;

import java.io.Serializable;

/**
 * Serializable so records can be passed in a Bundle. All fields are strings, and none of them is
 * validated.
 */
class TripRecord implements Serializable {
	private String id;
	private String startDate;
	private String endDate;
	private String label;

	private String vehicleId;
	private String driverId;
	private String tripId;
	private String place;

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
}
