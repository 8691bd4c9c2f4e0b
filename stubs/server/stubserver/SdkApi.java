/* Stand-in server paths for the app's sdk part (see StubServer). */
package stubserver;

final class SdkApi {

    private SdkApi() {
    }

    static void register() {
    }
}
