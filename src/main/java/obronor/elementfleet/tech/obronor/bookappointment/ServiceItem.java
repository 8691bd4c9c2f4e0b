package obronor.elementfleet.tech.obronor.bookappointment;

import java.io.Serializable;

/**
 * One service a supplier offers for the booked vehicle, as listed by
 * location/retrieveSupplierProvidedServices: its ATA code and description, the supplier's own id
 * and name for it, whether it is a popular one, whether it can be picked and whether it is picked.
 * Kept in the selected-services map that is handed on as a Serializable.
 */
public class ServiceItem implements Serializable {

    /**
     * Kept fixed so instances handed on in the serialized map stay readable across builds, as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String key;
    private String description;
    private String duration;
    private String price;
    /**
     * Starts false. The adapter sets it from the check box; a locked preventive maintenance
     * service is shown ticked without it being set.
     */
    private boolean selected;
    private boolean mandatory;
    /**
     * ServiceAdapter locks the service when this matches one of the preventive maintenance codes
     * it is given.
     */
    private String code;
    private String title;
    /**
     * Starts false, so a service whose flag is never set shows as a disabled check box.
     */
    private boolean available;
    private String period;
    private String timeSlot;
    private String identifier;

    /** The ATA code. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The ATA description. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The ATA sub-code. */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /** The ATA sub-code description. */
    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** True for the supplier's popular services. */
    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /** The supplier's service id. */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** The supplier's name for the service. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** False when the service cannot be picked or unpicked. */
    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** The item number. */
    public void setPeriod(String period) {
        this.period = period;
    }

    /** "pm" for preventive maintenance services, else "adhoc". */
    public void setTimeSlot(String timeSlot) {
        this.timeSlot = timeSlot;
    }

    /** The problem code. */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
