package abbi.io.abbisdk;

/**
 * Version of the server API the SDK speaks, sent with every session as "api_ver".
 */
public class ApiConfig {
    /**
     * Changing this value changes the api_ver that every session reports.
     */
    public static final int VERSION = 1;

    private ApiConfig() {
    }
}
