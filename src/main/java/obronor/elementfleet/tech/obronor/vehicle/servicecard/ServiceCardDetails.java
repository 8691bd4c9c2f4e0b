package obronor.elementfleet.tech.obronor.vehicle.servicecard;

/**
 * Groups one service card with its vehicle detail, images and default PIN; every field stays null
 * until its setter is called.
 */
public class ServiceCardDetails {
    /**
     * Images are held as strings; no decoding or loading happens in this class.
     */
    private String cardImage;
    private VehicleDetail vehicleDetail;
    private String vehicleImage;
    private ServiceCard serviceCard;
    private String defaultPin;

    public String getCardImage() {
        return cardImage;
    }

    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public VehicleDetail getVehicleDetail() {
        return vehicleDetail;
    }

    public void setVehicleDetail(VehicleDetail vehicleDetail) {
        this.vehicleDetail = vehicleDetail;
    }

    public String getVehicleImage() {
        return vehicleImage;
    }

    public void setVehicleImage(String vehicleImage) {
        this.vehicleImage = vehicleImage;
    }

    public ServiceCard getServiceCard() {
        return serviceCard;
    }

    public void setServiceCard(ServiceCard serviceCard) {
        this.serviceCard = serviceCard;
    }

    public String getDefaultPin() {
        return defaultPin;
    }

    public void setDefaultPin(String defaultPin) {
        this.defaultPin = defaultPin;
    }
}
