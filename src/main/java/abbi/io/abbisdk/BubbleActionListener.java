package abbi.io.abbisdk;

/**
 * Told by the floating bubble what the author tapped: the main bubble opens the editor (or the
 * controller's menu), the secondary bubble dismisses, the navigate bubble asks for the current
 * step's info. Capturing controllers are also told when capturing stops and resumes, when the
 * popup shows or hides, and when the app's screen resumes or pauses. A controller overrides the
 * ones it acts on.
 */
public interface BubbleActionListener {
    /**
     * This is the only method without a default, so every listener has to handle the main bubble
     * tap.
     */
    void openEditor();

    default void onBubbleDismissed() {
    }

    default void onStepInfo() {
    }

    default void onCaptureStopped() {
    }

    default void onCapturing() {
    }

    /**
     * The bubble's step popup was shown (false) or hidden (true).
     */
    default void onVisibilityChanged2(boolean hidden) {
    }

    /**
     * The app's screen came back to the front, or went away, while this controller is in charge.
     */
    default void onResume() {
    }

    /**
     * Paired with onResume. Both are only called while this controller is in charge.
     */
    default void onPause() {
    }
}
