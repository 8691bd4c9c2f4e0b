package obronor.elementfleet.tech.obronor.servicecard;

/**
 * The client's service card policy that comes with the card list: whether the policy applies at all,
 * the PIN instruction policy ("0" lets the driver retrieve a PIN) and whether lost/stolen is hidden.
 */
public class AppConfig {

    private String defaultPolicyFlag;
    private String instructionPolicy;
    private String hideRetrievePinPolicy;
    private String hideLostStolenPolicy;
    private String policyApplyFlag;

    public void setDefaultPolicyFlag(String defaultPolicyFlag) {
        this.defaultPolicyFlag = defaultPolicyFlag;
    }

    public String getInstructionPolicy() {
        return instructionPolicy;
    }

    public void setInstructionPolicy(String instructionPolicy) {
        this.instructionPolicy = instructionPolicy;
    }

    public void setHideRetrievePinPolicy(String hideRetrievePinPolicy) {
        this.hideRetrievePinPolicy = hideRetrievePinPolicy;
    }

    public String getHideLostStolenPolicy() {
        return hideLostStolenPolicy;
    }

    public void setHideLostStolenPolicy(String hideLostStolenPolicy) {
        this.hideLostStolenPolicy = hideLostStolenPolicy;
    }

    public String getPolicyApplyFlag() {
        return policyApplyFlag;
    }

    public void setPolicyApplyFlag(String policyApplyFlag) {
        this.policyApplyFlag = policyApplyFlag;
    }
}
