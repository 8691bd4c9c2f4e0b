/* Stand-in server paths for the app's home part (see StubServer). */
package stubserver;

final class HomeApi {

    private HomeApi() {
    }

    static void register() {
    }
}
