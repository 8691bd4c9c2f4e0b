package obronor.elementfleet.tech.obronor.login;

/**
 * Interface method to call back whether fingerprint authentication is done successfully or not
 */
public interface FingerprintResultListener {

    /**
     * Called once the fingerprint has been recognised.
     */
    void onFingerprintSuccess();

    /**
     * Called on any error, help message or failed match.
     */
    void onFingerprintFailure();
}
