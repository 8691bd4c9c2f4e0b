/*
 * Detects the soft keyboard opening and closing by watching global layout on an activity's content
 * root. It compares the root view's height with the visible window frame. A static map links each
 * callback to the instance created for it: addToggleListener replaces any earlier registration for
 * the same callback, and removeToggleListener detaches it. Each layout pass is measured on
 * AsyncTask's default executor and updates the static keyboardHeight, which is shared by all
 * instances. When the open state changes, the callback is posted to the main thread. Two helpers
 * hide the keyboard directly.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TouchListeners implements ViewTreeObserver.OnGlobalLayoutListener {

    private WeakReference<View> contentView;
    private float density = 1;
    private KeyboardToggleListener        toggleListener;
    /**
     * Null until the first layout pass, so that first pass always reports a state, even a closed
     * one.
     */
    private AtomicBoolean                 keyboardOpen    = null;
    private static int                    keyboardHeight;
    private static HashMap<KeyboardToggleListener, TouchListeners>
                                                          listeners = new HashMap<>();

    public interface KeyboardToggleListener {
        void onKeyboardToggled(boolean isOpen);
    }

    public static int getKeyboardHeight() {
        return keyboardHeight;
    }

    public static void removeToggleListener(final KeyboardToggleListener listener) {
        Logger.debug("KeyboardUtils() remove - KeyboardToggleListener");
        if (listeners.containsKey(listener)) {
            TouchListeners keyboardToggler = listeners.get(listener);
            keyboardToggler.detachListener();
            listeners.remove(listener);
        }
    }

    public static void hideKeyboard(View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.error("forceCloseKeyboard " + e.getMessage());
        }
    }
    public static void addToggleListener(final WeakReference<Activity> activityRef,
                                         final KeyboardToggleListener listener) {
        Logger.debug("KeyboardUtils() add - KeyboardToggleListener");
        removeToggleListener(listener);
        // When the activity has already been collected, the callback ends up unregistered.
        if (activityRef.get() != null)
            listeners.put(listener, new TouchListeners(activityRef.get(), listener));
    }

    public static void hideCurrentKeyboard() {
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = activity.getCurrentFocus();
                if (focusView == null) {
                    focusView = new View(activity);
                }
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            Logger.error("forceCloseKeyboard " + e.getMessage());
        }
    }

    /**
     * Picks the root to watch. It prefers the root beneath a frontmost view, then that root's
     * content view when there is no action bar, then the root itself, then the decor view's
     * content. If no root with children is found, nothing is attached and no callback is ever
     * made.
     */
    public TouchListeners(final Activity activity, final KeyboardToggleListener listener) {
        keyboardOpen = null;
        toggleListener = listener;
        View mainRoot = ViewUtils2.getFrontRootView();
        if (ViewUtils2.hasFrontmostView()) {
            // Use the root view beneath the frontmost one
            List<View> roots = ViewUtils2.getAllRootViews();
            if (roots.size() > 1) {
                mainRoot = roots.get(roots.size() - 2);
            }
        }
        ViewGroup rootView = null;
        boolean hasActionBar = ViewUtils.hasActionBar(activity);
        if (mainRoot != null && !hasActionBar) {
            rootView = (ViewGroup) mainRoot.findViewById(android.R.id.content);
        }
        if (rootView == null) {
            rootView = (ViewGroup) mainRoot;
        }
        if (rootView == null) {
            View decorView = activity.getWindow().peekDecorView();
            if (decorView != null) {
                rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
            }
        }
        if (rootView != null && rootView.getChildCount() > 0) {
            // The first child of the content root is what gets measured.
            contentView = new WeakReference<>(rootView.getChildAt(0));
            if (rootView.getViewTreeObserver() != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            // density stays 1 unless a root was found, and it turns pixel heights into dp for the
            // threshold.
            density = activity.getResources().getDisplayMetrics().density;
        }
    }

    private void detachListener() {
        Logger.debug("KeyboardUtils() remove - removeListener");
        // Cleared first so that a callback already posted finds null and does not fire.
        toggleListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && contentView != null && contentView.get() != null
                && contentView.get().getViewTreeObserver() != null)
            contentView.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // The measurement runs off the main thread.
        BackgroundExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    if (contentView != null && contentView.get() != null) {
                        Rect rect = ViewLocator.getWindowVisibleFrame(contentView.get());
                        // For example, a 1920 px root with a 1200 px visible frame gives 720 px.
                        // At density 3 that is 240 dp, which counts as open. A 1850 px frame gives
                        // 70 px, about 23 dp, which counts as closed.
                        keyboardHeight = contentView.get().getRootView().getHeight() - (rect.bottom - rect.top);
                    }
                    // The keyboard counts as open when more than 200dp of the root view is covered
                    boolean nextChangeState = false;
                    if ((keyboardHeight / density) > 200) {
                        nextChangeState = true;
                    }
                    // Only changes are reported, so repeated layouts in the same state make no
                    // callback.
                    if (keyboardOpen == null || keyboardOpen.get() != nextChangeState) {
                        if (keyboardOpen == null) {
                            keyboardOpen = new AtomicBoolean(nextChangeState);
                        } else {
                            keyboardOpen.set(nextChangeState);
                        }

                        // The callback reads keyboardOpen when it runs, so it reports the latest
                        // state rather than the one at posting time.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (toggleListener != null && keyboardOpen != null) {
                                            toggleListener.onKeyboardToggled(keyboardOpen.get());
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    Logger.error("failed to getWindowVisibleDisplayFrame " + e.getMessage());
                }
            }
        });
    }
}
