package obronor.elementfleet.tech.obronor.vehicle.servicecard;

/** The service card details response as Gson reads it: the driver's cards, each with its vehicle. */
public class Root {

    /**
     * This is null when the response has no serviceCardDetails field.
     */
    private ServiceCardDetails[] serviceCardDetails;

    public ServiceCardDetails[] getServiceCardDetails() {
        return serviceCardDetails;
    }
}
