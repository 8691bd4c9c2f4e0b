/* Stand-in server paths for the app's services part (see StubServer). */
package stubserver;

final class ServicesApi {

    private ServicesApi() {
    }

    static void register() {
    }
}
