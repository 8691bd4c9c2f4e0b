/* Stand-in server paths for the app's mileage part (see StubServer). */
package stubserver;

final class MileageApi {

    private MileageApi() {
    }

    static void register() {
    }
}
