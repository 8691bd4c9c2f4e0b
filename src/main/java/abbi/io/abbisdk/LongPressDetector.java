package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/**
 * LongPressDetector detects for long presses based on the number of pointers (fingers/taps)
 * and a specified delay. It notifies the provided {@link LongPressListener} when a long press occurs.
 */
public class LongPressDetector {

    /**
     * Callback interface for long press events.
     */
    public interface LongPressListener {

        /**
         * Called when a long press is detected.
         */
        void onLongPress();
    }

    // Listener for long press events.
    protected LongPressListener listener;

    // Handler for posting delayed tasks.
    private Handler handler;

    // Delay (in milliseconds) after which a long press is triggered.
    private final int longPressDelay;

    // Required number of pointers (taps) for the gesture to be considered a long press.
    private final int requiredPointerCount;

    // Internal flag to track the active state of the long press.
    private boolean longPressActive;

    /**
     * Constructs a LongPressDetector with the given listener.
     *
     * @param listener The callback to notify when a long press is detected.
     */
    public LongPressDetector(LongPressListener listener) {
        this.listener = listener;
        // The request timeout and the taps limit are read once, when the detector is built. Later
        // changes to them do not apply to an existing detector.
        this.longPressDelay = SdkCore.getInstance().getRequestTimeout();
        this.requiredPointerCount = SdkCore.getInstance().getTapsLimit();
    }

    /**
     * Internal method to handle the long press timeout.
     * Resets the active state and notifies the listener.
     */
    private void onLongPressTimeout() {
        longPressActive = false; // Reset the long press state.
        if (listener != null) {
            listener.onLongPress(); // Notify the listener of the long press.
        }
    }

    /**
     * Processes a {@link MotionEvent} and determines if a long press should be triggered.
     *
     * @param ev The MotionEvent to process.
     */
    public void handleTouchEvent(MotionEvent ev) {
        try {
            final int pointerCount = ev.getPointerCount();
            switch (ev.getAction()) {
                // The timer is armed on MOVE events only. Holding the required number of fingers
                // perfectly still on ACTION_DOWN never starts it.
                case MotionEvent.ACTION_MOVE:
                    // Check if the number of pointers meets the required count and triggers the delayed task.
                    if (pointerCount == requiredPointerCount && !longPressActive) {
                        // Setting this flag stops each later MOVE event from posting another
                        // delayed task while one is already pending.
                        longPressActive = true;
                        // Post the delayed long press logic.
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On long press timeout, call the listener.
                                    onLongPressTimeout();
                                } catch (Exception ex) {
                                    Logger.error(ex.getMessage());
                                }
                            }
                        }, longPressDelay);
                    }
                    // If the pointer count no longer matches, reset the long press state.
                    if (pointerCount != requiredPointerCount && longPressActive) {
                        longPressActive = false;
                        if (handler != null) {
                            // Passing a null token removes every pending callback and message on
                            // this handler.
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // On touch up, reset the long press state and cancel any pending tasks.
                    longPressActive = false;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    break;
            }
        } catch (Exception ex) {
            Logger.error("dispatchTouchEvent() exception at: %s", ex.getMessage());
        }
    }
}
