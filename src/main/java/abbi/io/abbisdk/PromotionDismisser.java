/*
 * Keeps a single global layout listener on the decor view of the activity registered most
 * recently. It fans keyboard show and hide changes out to a shared static list of callbacks, so
 * every registration shares one listener and one list. registerKeyboardListener adds a callback
 * and moves the listener when a new root appears. unregisterKeyboardListener detaches the listener
 * once the last callback is gone. keyboardHeight keeps the last measured height for
 * getKeyboardHeight, and reset clears it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the activity in front: tells the SDK it is in the foreground, and tells open campaigns
 * when the soft keyboard appears or hides (with its height), so they can move or close.
 */
public class PromotionDismisser {

    /**
     * Called only when the keyboard flips between shown and hidden, not when its height changes
     * while shown.
     */
    public interface DismissCallback {
        void onKeyboardVisibilityChanged(boolean shown);
    }

    public interface ForegroundListener {
        void setForeground(boolean foreground);
    }

    /**
     * Copy-on-write lets a callback unregister while the list is being walked without a
     * ConcurrentModificationException.
     */
    private static final List<DismissCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Held weakly, so a finished activity's decor view is not kept alive here.
     */
    private static WeakReference<View> observedRoot = new WeakReference<>(null);
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private static int keyboardHeight;

    private PromotionDismisser() {
    }

    /**
     * The activity is in front, so the app is in the foreground.
     */
    public static void observe(WeakReference<Activity> activityRef, ForegroundListener listener) {
        Activity activity = activityRef.get();
        // Only true is ever reported from here.
        if (activity != null && listener != null) {
            listener.setForeground(true);
        }
    }

    /**
     * Watches the activity's layout; a visible frame shorter than the screen by more than a
     * quarter means the keyboard is shown.
     */
    public static synchronized void registerKeyboardListener(WeakReference<Activity> activityRef, DismissCallback callback) {
        // A duplicate callback is kept once. A callback is added even when the activity is already
        // gone, so it still hears changes once a later call attaches the listener.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        Activity activity = activityRef.get();
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        final View root = activity.getWindow().getDecorView();
        // Same root already watched: the listener stays as it is, and no second one is stacked on
        // it.
        if (root == observedRoot.get() && layoutListener != null) {
            return;
        }
        removeLayoutListener();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int screenHeight = root.getRootView().getHeight();
                // Example: a screen height of 2000 with frame.bottom at 1200 gives 800, which is
                // over 500, so the keyboard counts as shown with height 800. A gap of 100 for a
                // navigation bar stays under 500, so it counts as hidden, with height 0.
                int hidden = screenHeight - frame.bottom;
                boolean shown = hidden > screenHeight / 4;
                int newHeight = shown ? hidden : 0;
                if (newHeight != keyboardHeight) {
                    // Going from 800 to 900 updates the height without calling anyone; going from
                    // 0 to 800 calls each callback with true.
                    boolean wasShown = keyboardHeight > 0;
                    keyboardHeight = newHeight;
                    if (wasShown != shown) {
                        for (DismissCallback c : callbacks) {
                            c.onKeyboardVisibilityChanged(shown);
                        }
                    }
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        observedRoot = new WeakReference<>(root);
    }

    public static synchronized void unregisterKeyboardListener(DismissCallback callback) {
        callbacks.remove(callback);
        // Last callback gone: the listener is taken off the view, so no layout work is left
        // behind.
        if (callbacks.isEmpty()) {
            removeLayoutListener();
        }
    }

    private static void removeLayoutListener() {
        View root = observedRoot.get();
        if (root != null && layoutListener != null) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Cleared, so the next registration attaches a new listener even to the same root.
        layoutListener = null;
        observedRoot = new WeakReference<>(null);
    }

    public static int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Only the height is cleared. If the keyboard is still up, the next layout compares against 0
     * and calls every callback with true again.
     */
    public static void reset() {
        keyboardHeight = 0;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Needs a view that is attached to a window, since its window token names the window
            // whose keyboard is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
