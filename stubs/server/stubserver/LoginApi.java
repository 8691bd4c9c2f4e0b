/* Stand-in server paths for the app's login part (see StubServer). */
package stubserver;

final class LoginApi {

    private LoginApi() {
    }

    static void register() {
    }
}
