package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every touch the SDK sees on the app's windows to the registered listeners.
 */
public class TouchEventDispatcher {

    public interface TouchListener {
        void onDispatchedTouch(MotionEvent event);

        void onFocusChanged(boolean hasFocus);
    }

    private static final TouchEventDispatcher INSTANCE = new TouchEventDispatcher();

    private final List<TouchListener> listeners = new CopyOnWriteArrayList<>();

    private TouchEventDispatcher() {
    }

    public static TouchEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void addListener(TouchListener listener) {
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

    public void dispatch(MotionEvent event) {
        for (TouchListener listener : listeners) {
            listener.onDispatchedTouch(event);
        }
    }
}
