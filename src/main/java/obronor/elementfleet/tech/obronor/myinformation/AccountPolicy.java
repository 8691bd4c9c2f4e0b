package obronor.elementfleet.tech.obronor.myinformation;

import java.io.Serializable;

/**
 * One account policy value from the address-update policy check; sent back unchanged with the
 * scrub and save requests. Serializable so the list can travel in fragment arguments.
 */
public class AccountPolicy implements Serializable {
    private final String value;
    private final String policyName;
    private final String comments;

    public AccountPolicy(String value, String policyName, String comments) {
        this.value = value;
        this.policyName = policyName;
        this.comments = comments;
    }

    public String getValue() {
        return value;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getComments() {
        return comments;
    }
}
