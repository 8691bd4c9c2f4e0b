package obronor.elementfleet.tech.obronor.vehicle.servicecard;

/**
 * Groups one service card with its vehicle detail, images (front and back), default PIN, card limit and
 * whether a PIN may be retrieved by a service call; every field stays null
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
    private String cardBackImage;
    private String cardLimit;
    private String serviceCall;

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

    public String getCardBackImage() {
        return cardBackImage;
    }

    public void setCardBackImage(String cardBackImage) {
        this.cardBackImage = cardBackImage;
    }

    public String getCardLimit() {
        return cardLimit;
    }

    public void setCardLimit(String cardLimit) {
        this.cardLimit = cardLimit;
    }

    public String getServiceCall() {
        return serviceCall;
    }

    public void setServiceCall(String serviceCall) {
        this.serviceCall = serviceCall;
    }
}
