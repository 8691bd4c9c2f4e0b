package obronor.elementfleet.tech.obronor.vehicle;

/**
 * One entry of the registration state list. Shown in the state spinners as "Description (CODE)", the
 * form the registration screens look a record's state up by; the prompt entry (no code) shows its text.
 */
public class StateInfo {

    private String countryCode;
    private String stateCode;
    private String stateDescription;
    private String stateProvinceName;

    public StateInfo() {
    }

    public StateInfo(String countryCode, String stateCode, String stateDescription, String stateProvinceName) {
        this.countryCode = countryCode;
        this.stateCode = stateCode;
        this.stateDescription = stateDescription;
        this.stateProvinceName = stateProvinceName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    public void setStateDescription(String stateDescription) {
        this.stateDescription = stateDescription;
    }

    public void setStateProvinceName(String stateProvinceName) {
        this.stateProvinceName = stateProvinceName;
    }

    @Override
    public String toString() {
        // The prompt entry has no code, so it shows its description alone.
        if (stateCode == null || stateCode.isEmpty()) {
            return stateDescription;
        }
        // "Description (CODE)", e.g. "Texas (TX)". Records are looked up by this exact string, so
        // changing the format breaks those lookups.
        return stateDescription + " (" + stateCode + ")";
    }
}
