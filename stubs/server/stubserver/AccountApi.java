/* Stand-in server paths for the app's account part (see StubServer). */
package stubserver;

final class AccountApi {

    private AccountApi() {
    }

    static void register() {
    }
}
