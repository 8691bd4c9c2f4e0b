/* Stand-in server paths for the app's vehicle part (see StubServer). */
package stubserver;

final class VehicleApi {

    private VehicleApi() {
    }

    static void register() {
    }
}
