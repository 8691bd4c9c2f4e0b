package obronor.elementfleet.tech.obronor.vehicle.insurance;

import java.util.List;

/**
 * One entry of the insurance details response as Gson reads it: the driver's contact email and phone,
 * the address the insurance card is mailed to (eligibleInfo) and the vehicle's registration (regInfo).
 */
public class InsuranceRoot {

    private String email;
    private String phone;
    /**
     * Gson leaves a field null when the response omits it, so either list may be null.
     */
    private List<RegInfo> eligibleInfo;
    private List<RegInfo> regInfo;

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public List<RegInfo> getEligibleInfo() {
        return eligibleInfo;
    }

    public List<RegInfo> getRegInfo() {
        return regInfo;
    }
}
