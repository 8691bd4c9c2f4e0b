package obronor.elementfleet.tech.obronor.login;

/**
 * Callback for the result of a Touch ID check.
 */
public interface TouchIdListener {
    //Callback for the result of a Touch ID check
    void onTouchIdSuccess();

    void onTouchIdFailure();
}
