package abbi.io.abbisdk;

/**
 * Told by the precise-capture buttons and the level picker what the author did: started precise
 * capture, cancelled it, approved the selected element, or came back to the base level, where
 * normal capturing starts again. A controller overrides the ones it acts on.
 */
public interface PreciseCaptureListener {
    /**
     * With empty defaults, an event the implementer does not override is silently dropped.
     */
    default void onPreciseStarted() {
    }

    default void onPreciseCanceled() {
    }

    default void onSelectionApproved() {
    }

    default void onCaptureStarted() {
    }
}
