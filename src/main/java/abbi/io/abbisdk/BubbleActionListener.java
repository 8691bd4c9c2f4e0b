package abbi.io.abbisdk;

/**
 * Told by the floating bubble what the author tapped: the main bubble opens the editor (or the
 * controller's menu), the secondary bubble dismisses, the navigate bubble asks for the current
 * step's info. Capturing controllers are also told when capturing stops and resumes. A
 * controller overrides the ones it acts on.
 */
public interface BubbleActionListener {
    void openEditor();

    default void onBubbleDismissed() {
    }

    default void onStepInfo() {
    }

    default void onCaptureStopped() {
    }

    default void onCapturing() {
    }
}
