package abbi.io.abbisdk;

import android.view.View;

/**
 * A change to power mode's floating views (bubble, progress tracker, step popup). The bubble
 * controller hands it each of its views in turn, and it applies itself to the ones it concerns.
 */
public interface PreviewEvent {
    /**
     * Implementations may be given null and views of any type. PreviewStateEvents returns on null.
     */
    void registerView(View view);
}
