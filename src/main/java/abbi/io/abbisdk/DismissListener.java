/*
 * Callback for a promotion view that has been dismissed.
 */
package abbi.io.abbisdk;

public interface DismissListener {
    void onDismissed();
}
