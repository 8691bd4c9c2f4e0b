/*
 * Receives the raw update response string, or a bare signal that the update check failed.
 */
package obronor.elementfleet.tech.obronor.application;

public interface AppUpdateListener {
    void onUpdateReceived(String updateData);

    void onUpdateFailed();
}
