package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every touch the SDK sees on the app's windows to the registered listeners, and says whether one of
 * them took it as its own (a capture's tap), which the app then does not get.
 */
public class TouchEventDispatcher {

    public interface TouchListener {
        void onDispatchedTouch(MotionEvent event);

        void onFocusChanged(boolean hasFocus);

        /** Hands the touch to the listener; true when the listener took it as its own. */
        default boolean takeTouch(MotionEvent event) {
            onDispatchedTouch(event);
            return false;
        }
    }

    private static final TouchEventDispatcher INSTANCE = new TouchEventDispatcher();

    /**
     * A copy-on-write list lets listeners add or remove themselves during dispatch. The loop keeps
     * walking the snapshot it started with.
     */
    private final List<TouchListener> listeners = new CopyOnWriteArrayList<>();

    private TouchEventDispatcher() {
    }

    public static TouchEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void addListener(TouchListener listener) {
        // Duplicates are skipped, so a listener is called once per touch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TouchListener listener) {
        listeners.remove(listener);
    }

    public void dispatchFocus(boolean hasFocus) {
        for (TouchListener listener : listeners) {
            listener.onFocusChanged(hasFocus);
        }
    }

    public boolean dispatch(MotionEvent event) {
        boolean taken = false;
        for (TouchListener listener : listeners) {
            // |= rather than ||, so every listener still gets the touch after one has taken it.
            taken |= listener.takeTouch(event);
        }
        return taken;
    }
}
