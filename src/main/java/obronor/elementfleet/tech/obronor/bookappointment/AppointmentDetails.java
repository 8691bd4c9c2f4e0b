package obronor.elementfleet.tech.obronor.bookappointment;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One booked service appointment as the server keeps it: the driver's contact details, the vehicle,
 * the service location, the day and time slot and the services. Read from the appointment record
 * and handed between the reschedule screens as "combinedAppointmentPojo".
 */
public class AppointmentDetails implements Parcelable {
    private String appointmentId;
    private String firstName;
    private String lastName;
    private String emailId;
    private String driverPhoneNumber;
    private String odometerReading;
    private String unitNo;
    private String vehicleImage;
    private String status;
    private String modYr;
    private String prodLine;
    private String nmpl;
    private String tagIssStCd;
    private String tagNo;
    private String locationId;
    private String supplierId;
    private String storeNo;
    private String vendorName;
    private String phoneNumber;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private String businessImageUrl;
    private String privacyPolicyUrl;
    private String appointmentDate;
    private String appointmentTime;
    private String dropOff;
    private String comments;
    private String serviceNames;

    /** Reads an appointment record (location/getAppointmentDetails). */
    public AppointmentDetails(JSONObject json) {
        // optString with a null fallback gives null for a missing key. Android's org.json returns
        // the text "null" for a key whose value is JSON null.
        appointmentId = json.optString("appointmentId", null);
        firstName = json.optString("firstName", null);
        lastName = json.optString("lastName", null);
        emailId = json.optString("emailId", null);
        // The record's phoneNumber is the driver's. The location's number comes from vendorPhone
        // into the phoneNumber field.
        driverPhoneNumber = json.optString("phoneNumber", null);
        odometerReading = json.optString("odometerReading", null);
        unitNo = json.optString("unitNo", null);
        vehicleImage = json.optString("vehicleImage", null);
        status = json.optString("status", null);
        modYr = json.optString("modYr", null);
        prodLine = json.optString("prodLine", null);
        nmpl = json.optString("nmpl", null);
        tagIssStCd = json.optString("tagIssStCd", null);
        tagNo = json.optString("tagNo", null);
        locationId = json.optString("locationId", null);
        supplierId = json.optString("supplierId", null);
        storeNo = json.optString("storeNo", null);
        vendorName = json.optString("vendorName", null);
        // vendorPhone is kept in the field named phoneNumber; getPhoneNumber returns the
        // location's number.
        phoneNumber = json.optString("vendorPhone", null);
        address = json.optString("address", null);
        city = json.optString("city", null);
        state = json.optString("state", null);
        zipCode = json.optString("zipCode", null);
        businessImageUrl = json.optString("businessImageUrl", null);
        privacyPolicyUrl = json.optString("privacyPolicyUrl", null);
        appointmentDate = json.optString("appointmentDate", null);
        appointmentTime = json.optString("appointmentTime", null);
        dropOff = json.optString("dropOff", null);
        comments = json.optString("comments", null);
        JSONArray services = json.optJSONArray("services");
        StringBuilder names = new StringBuilder();
        // Missing services give an empty string. Entries that are not objects are skipped.
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service != null) {
                // The separator goes only between names, for example "A, B". An entry without a
                // description still adds its separator and an empty name.
                names.append(names.length() > 0 ? ", " : "").append(service.optString("supplierServiceDescription"));
            }
        }
        serviceNames = names.toString();
    }

    /**
     * Parcel has no field names, so fields must be read in exactly the order writeToParcel writes
     * them.
     */
    protected AppointmentDetails(Parcel in) {
        appointmentId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        emailId = in.readString();
        driverPhoneNumber = in.readString();
        odometerReading = in.readString();
        unitNo = in.readString();
        vehicleImage = in.readString();
        status = in.readString();
        modYr = in.readString();
        prodLine = in.readString();
        nmpl = in.readString();
        tagIssStCd = in.readString();
        tagNo = in.readString();
        locationId = in.readString();
        supplierId = in.readString();
        storeNo = in.readString();
        vendorName = in.readString();
        phoneNumber = in.readString();
        address = in.readString();
        city = in.readString();
        state = in.readString();
        zipCode = in.readString();
        businessImageUrl = in.readString();
        privacyPolicyUrl = in.readString();
        appointmentDate = in.readString();
        appointmentTime = in.readString();
        dropOff = in.readString();
        comments = in.readString();
        // Services travel only as the joined names. The service list itself is not kept.
        serviceNames = in.readString();
    }

    /**
     * A new field must be added here and in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appointmentId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(emailId);
        dest.writeString(driverPhoneNumber);
        dest.writeString(odometerReading);
        dest.writeString(unitNo);
        dest.writeString(vehicleImage);
        dest.writeString(status);
        dest.writeString(modYr);
        dest.writeString(prodLine);
        dest.writeString(nmpl);
        dest.writeString(tagIssStCd);
        dest.writeString(tagNo);
        dest.writeString(locationId);
        dest.writeString(supplierId);
        dest.writeString(storeNo);
        dest.writeString(vendorName);
        dest.writeString(phoneNumber);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipCode);
        dest.writeString(businessImageUrl);
        dest.writeString(privacyPolicyUrl);
        dest.writeString(appointmentDate);
        dest.writeString(appointmentTime);
        dest.writeString(dropOff);
        dest.writeString(comments);
        dest.writeString(serviceNames);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild the object on the receiving side.
     */
    public static final Creator<AppointmentDetails> CREATOR = new Creator<AppointmentDetails>() {
        @Override
        public AppointmentDetails createFromParcel(Parcel in) {
            return new AppointmentDetails(in);
        }

        @Override
        public AppointmentDetails[] newArray(int size) {
            return new AppointmentDetails[size];
        }
    };

    /** The appointment's id. */
    public String getAppointmentId() {
        return appointmentId;
    }

    /** The driver's first name. */
    public String getFirstName() {
        return firstName;
    }

    /** The driver's last name. */
    public String getLastName() {
        return lastName;
    }

    /** The driver's e-mail address. */
    public String getEmailId() {
        return emailId;
    }

    /** The driver's phone number (JSON phoneNumber). */
    public String getDriverPhoneNumber() {
        return driverPhoneNumber;
    }

    /** The odometer reading given when booking. */
    public String getOdometerReading() {
        return odometerReading;
    }

    /** The vehicle's unit number. */
    public String getUnitNo() {
        return unitNo;
    }

    /** The vehicle picture, Base64. */
    public String getVehicleImage() {
        return vehicleImage;
    }

    /** The vehicle's status. */
    public String getStatus() {
        return status;
    }

    /** The vehicle's model year. */
    public String getModYr() {
        return modYr;
    }

    /** The vehicle's product line. */
    public String getProdLine() {
        return prodLine;
    }

    /** The vehicle's name plate. */
    public String getNmpl() {
        return nmpl;
    }

    /** The state that issued the tag. */
    public String getTagIssStCd() {
        return tagIssStCd;
    }

    /** The tag number. */
    public String getTagNo() {
        return tagNo;
    }

    /** The service location's id. */
    public String getLocationId() {
        return locationId;
    }

    /** The supplier's id. */
    public String getSupplierId() {
        return supplierId;
    }

    /** The store number. */
    public String getStoreNo() {
        return storeNo;
    }

    /** The service location's name. */
    public String getVendorName() {
        return vendorName;
    }

    /** The service location's phone number (JSON vendorPhone). */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The service location's street address. */
    public String getAddress() {
        return address;
    }

    /** The service location's city. */
    public String getCity() {
        return city;
    }

    /** The service location's state. */
    public String getState() {
        return state;
    }

    /** The service location's ZIP code. */
    public String getZipCode() {
        return zipCode;
    }

    /** The service location's logo URL. */
    public String getBusinessImageUrl() {
        return businessImageUrl;
    }

    /** The service location's privacy policy URL. */
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    /** The appointment day, yyyy-MM-dd. */
    public String getAppointmentDate() {
        return appointmentDate;
    }

    /** The appointment time slot. */
    public String getAppointmentTime() {
        return appointmentTime;
    }

    /** "1" when the vehicle is left at the location, "0" when the driver waits. */
    public String getDropOff() {
        return dropOff;
    }

    /** The driver's comments. */
    public String getComments() {
        return comments;
    }

    /** The booked services' names, comma separated. */
    public String getServiceNames() {
        return serviceNames;
    }
}
