/*
 * Holds two pieces of shared state, an active flag and a VehicleDetail. XFDApplication creates one
 * instance in onCreate and hands it out through getAppState.
 */
package obronor.elementfleet.tech.obronor.application;

import obronor.elementfleet.tech.obronor.vehicle.servicecard.VehicleDetail;

public class AppState {

    boolean active;
    VehicleDetail vehicleDetail;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public VehicleDetail getVehicleDetail() {
        return vehicleDetail;
    }

    public void setVehicleDetail(VehicleDetail vehicleDetail) {
        this.vehicleDetail = vehicleDetail;
    }

}
