/*
 * Holds a vehicle's registration, make and car name as plain strings, with package-private getters
 * and setters. There is no validation, so each field stays null until it is set.
 */
package obronor.elementfleet.tech.obronor.data;

class VehicleDetails {
    private String registration, make, carName;

    String getRegistration() {
        return registration;
    }

    void setRegistration(String registration) {
        this.registration = registration;
    }

    String getMake() {
        return make;
    }

    void setMake(String make) {
        this.make = make;
    }

    String getCarName() {
        return carName;
    }

    void setCarName(String carName) {
        this.carName = carName;
    }
}
