/*
 * Carries one policy's acknowledgement state, display text, statements and file details between
 * screens, with no logic, so every value comes back as set. The whole object can be serialized
 * into a Bundle because its fields are strings and an ArrayList of StatementModel, which is itself
 * Serializable.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One driver policy from the policy acknowledgement records. Serializable so it can be passed to
 * the policy detail screen in a Bundle.
 */
public class PolicyModel implements Serializable {
    /**
     * Kept as text as received; nothing here parses it or checks its format.
     */
    private String ackDate;
    /**
     * A plain string; its values are not checked or limited here.
     */
    private String ackStatus;
    private String policyId;
    private String policyName;
    private String publishingDate;
    private String title;
    private String disclaimer;
    private String policyDescription;
    /**
     * Starts empty, so getPolicyStatements on a new object never returns null; setPolicyStatements
     * can replace it with any list, null included.
     */
    private ArrayList<StatementModel> policyStatements = new ArrayList<>();
    private String filePath;
    private String fileName;
    private String policyType;
    private String serviceName;

    public String getAckDate() {
        return ackDate;
    }

    public void setAckDate(String ackDate) {
        this.ackDate = ackDate;
    }

    public String getAckStatus() {
        return ackStatus;
    }

    public void setAckStatus(String ackStatus) {
        this.ackStatus = ackStatus;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPublishingDate() {
        return publishingDate;
    }

    public void setPublishingDate(String publishingDate) {
        this.publishingDate = publishingDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }

    public ArrayList<StatementModel> getPolicyStatements() {
        // Hands out the held list, not a copy, so checking a statement through it changes this
        // policy.
        return policyStatements;
    }

    public void setPolicyStatements(ArrayList<StatementModel> policyStatements) {
        // Keeps the caller's list reference; changes the caller makes to that list afterwards show
        // up here.
        this.policyStatements = policyStatements;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
