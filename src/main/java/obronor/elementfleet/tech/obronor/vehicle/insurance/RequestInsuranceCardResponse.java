/*
 * Plain holder for three reply values, msg, a boolean status and workRequestNumber, each exposed
 * through a getter and setter.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance;

public class RequestInsuranceCardResponse {
    private String msg;
    /**
     * Primitive, so it reads false until setStatus runs or a parser fills it.
     */
    private boolean status;
    private String workRequestNumber;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getWorkRequestNumber() {
        return workRequestNumber;
    }

    public void setWorkRequestNumber(String workRequestNumber) {
        this.workRequestNumber = workRequestNumber;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
