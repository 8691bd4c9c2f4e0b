package obronor.elementfleet.tech.obronor.vehicle;

/** Told by the duplicate-registration screen that a request went through, so the registration tab reloads. */
public interface RegistrationUiCallback {
    /**
     * Implementers must keep this exact spelling to override it.
     */
    void reloadUIonSucessResponse();
}
