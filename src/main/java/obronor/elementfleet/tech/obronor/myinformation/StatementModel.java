package obronor.elementfleet.tech.obronor.myinformation;

import java.io.Serializable;

/**
 * One statement of a policy and whether the driver has checked (acknowledged) it.
 */
public class StatementModel implements Serializable {
    private String statementString;
    private boolean statementCheck;

    public String getStatementString() {
        return statementString;
    }

    public void setStatementString(String statementString) {
        this.statementString = statementString;
    }

    public boolean isStatementCheck() {
        return statementCheck;
    }

    public void setStatementCheck(boolean statementCheck) {
        this.statementCheck = statementCheck;
    }
}
