package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Proxy for activity or dialog or any other window call backs implementation.
 * In particular, this class takes care of passing input event (touch, key press) to the application's
 * original window callbacks.
 */
public abstract class WindowCallbackProxy implements Window.Callback {
    /**
     * One monitor shared by every instance, so two proxies attaching at once cannot both capture
     * the same window's callback.
     */
    private static final Object
            lock = new Object();

    /**
     * Root views of other windows (dialogs, popups) with the callback each had before this proxy;
     * entries hold weak references, so collected views read back as null.
     */
    private List<ViewEntry> viewHolders = new ArrayList<>();
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Last callback displaced from an activity window; used when no per-activity callback is found
     * and restored on detach.
     */
    private WeakReference<Window.Callback> fallbackCallbackRef;

    /**
     * Keys are weak references, so equality is identity of the reference object; lookups must walk
     * the entries and compare the referents, never call get() with a new reference.
     */
    private Map<WeakReference<Activity>, Window.Callback> callbacksByActivity = new HashMap<>();

    /**
     * Clears any older entry for the same activity first, so each activity maps to at most one
     * callback.
     */
    private void saveActivityCallback(Activity a, Window.Callback c) {
        try {
            removeCallbacksFor(a);
            callbacksByActivity.put(new WeakReference<>(a), c);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Prefers the callback recorded for the current activity; falls back to the last displaced
     * callback, or null if neither survives.
     */
    private Window.Callback getDefaultCallback() {
        Window.Callback callback = findCallbackForActivity(activityRef.get());

        if (callback != null) {
            return callback;
        }

        return fallbackCallbackRef != null ? fallbackCallbackRef.get() : null;
    }

    /**
     * Picks whose callback gets an event: the activity's when its decor view is the top root view,
     * otherwise the first tracked window whose root is on top, otherwise the default.
     */
    private Window.Callback getActiveCallback() {

        try {
            View currentView = ViewUtils2.getFrontRootView();

            // peekDecorView is used so that looking does not force the window to create its decor.
            if (activityRef.get() != null && activityRef.get().getWindow() != null && activityRef.get().getWindow().peekDecorView() != null && activityRef.get().getWindow().peekDecorView().equals(currentView)) {
                return getDefaultCallback();
            }

            for (ViewEntry viewHolder : viewHolders) {
                View holdingView = viewHolder.getView();

                // Skip empty windows and windows of activities that have no focus or an inactive window
                if (holdingView instanceof ViewGroup && (((ViewGroup) holdingView).getChildCount() == 0 || (((ViewGroup) holdingView).getChildCount() > 0 && ((ViewGroup) holdingView).getChildAt(0).getContext() instanceof Activity && (!((Activity) ((ViewGroup) holdingView).getChildAt(0).getContext()).hasWindowFocus() || (((Activity) ((ViewGroup) holdingView).getChildAt(0).getContext()).getWindow() != null && !((Activity) ((ViewGroup) holdingView).getChildAt(0).getContext()).getWindow().isActive()))))) {
                    continue;
                }

                if (holdingView != null && viewHolder.getCallback2() != null && holdingView.equals(currentView)) {
                    return viewHolder.getCallback2();
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return getDefaultCallback();
    }

    /**
     * Returns null for a null activity. Entries whose activity has been collected are removed
     * during the scan, so the map is trimmed on every lookup.
     */
    private Window.Callback findCallbackForActivity(Activity activity) {
        if (activity == null) {
            return null;
        }

        Window.Callback callback = null;
        try {
            Iterator<Map.Entry<WeakReference<Activity>, Window.Callback>> it = callbacksByActivity.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<WeakReference<Activity>, Window.Callback> entry = it.next();

                if (entry.getKey().get() == null) {
                    it.remove();
                    continue;
                }

                if (entry.getKey().get().equals(activity)) {
                    callback = entry.getValue();
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return callback;
    }

    /**
     * Adds root views not seen before and refreshes known ones. Views tagged "WALKME_VIEW" are
     * passed over, and a window is tracked only when its callback is non-null and not this proxy,
     * so events are never forwarded back into this proxy.
     */
    private void refreshViewList() {
        List<View> allViews = ViewUtils2.getAllRootViews();

        if (!allViews.isEmpty()) {
            for (View windowView : allViews) {
                //Take care of WALKME_VIEW
                if (windowView.getTag() != null && windowView.getTag().equals("WALKME_VIEW")) {
                    continue;
                }

                boolean viewFound = false;

                for (ViewEntry viewHolder : viewHolders) {
                    if (viewHolder.getView() != null && viewHolder.getView().equals(windowView)) {
                        // The same view is set again so that its entry picks up the window's
                        // current callback.
                        viewHolder.setView(windowView);
                        viewFound = true;
                        break;
                    }
                }

                if (!viewFound) {
                    ViewEntry newEntry = new ViewEntry(windowView);

                    if (newEntry.getCallback2() != null) {
                        if (newEntry.getCallback2() != this) {
                            viewHolders.add(newEntry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Also drops entries whose activity has already been collected.
     */
    private void removeCallbacksFor(Activity a) {
        try {
            Iterator<Map.Entry<WeakReference<Activity>, Window.Callback>> it = callbacksByActivity.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<WeakReference<Activity>, Window.Callback> entry = it.next();

                if (entry.getKey().get() == null || entry.getKey().get().equals(a)) {
                    it.remove();
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Scans current windows, then wraps the activity window again if its callback has since been
     * replaced by something other than this proxy.
     */
    public void hookCurrentWindow() {
        try {
            refreshViewList();
            if (activityRef.get() != null && activityRef.get().getWindow() != null) {
                Window.Callback callback = activityRef.get().getWindow().getCallback();

                // Skipping when the callback is already this proxy keeps it from saving itself as
                // the fallback, which would make every forwarded call loop back here.
                if (callback != null && !callback.equals(this)) {
                    fallbackCallbackRef = new WeakReference<>(callback);
                    saveActivityCallback(activityRef.get(), callback);
                    activityRef.get().getWindow().setCallback(this);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Attach chain of callback to this class
     */
    public void attachToActivity(Activity a) {
        try {
            activityRef = new WeakReference<>(a);

            // Nothing to do without a window or when this proxy is already installed; the activity
            // reference is still updated for routing.
            if (a.getWindow() == null || a.getWindow().getCallback() != null && a.getWindow().getCallback().equals(this)) {
                return;
            }

            synchronized (WindowCallbackProxy.lock) {
                //Make sure we have not been registered while we were blocked on the sync primitive
                if (a.getWindow().getCallback() == null || !a.getWindow().getCallback().equals(this)) {
                    // The current callback is stored before the swap so it can be forwarded to and
                    // restored later.
                    fallbackCallbackRef = new WeakReference<>(a.getWindow().getCallback());
                    saveActivityCallback(a, a.getWindow().getCallback());

                    //Add Root view
                    View currentView = a.getWindow().peekDecorView();
                    // With no decor view yet the callback is recorded but the window is left as it
                    // is; a later hookCurrentWindow can install the proxy.
                    if (currentView == null) {
                        return;
                    }

                    //Add Root view
                    viewHolders.add(new ViewEntry(currentView));
                    a.getWindow().setCallback(this);
                }
            }
        } catch (Exception ex) {
            Logger.error("failed to start " + ex.getMessage());
        }
    }

    /**
     * Gives every tracked window back its saved callback, then restores the activity window only
     * if this proxy is still installed there, so a callback set by someone else is left in place.
     */
    public void detachFromActivity(Activity activity) {
        try {
            for (ViewEntry viewHolder : viewHolders) {
                if (viewHolder.getView() != null && viewHolder.getCallback2() != null) {
                    ViewUtils2.setWindowCallback(viewHolder.getView(), viewHolder.getCallback2());
                }
            }
            viewHolders.clear();

            if (activity != null && (activity.getWindow().getCallback() != null && activity.getWindow().getCallback().equals(this))) {
                Window.Callback original = findCallbackForActivity(activity);
                activity.getWindow().setCallback(original != null ? original : (fallbackCallbackRef != null && fallbackCallbackRef.get() != null ? fallbackCallbackRef.get() : null));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Drops the saved callback for this activity without touching its window.
     */
    public void forgetActivity(Activity a) {
        removeCallbacksFor(a);
    }

    /**
     * Called to process generic motion events. You can override this to intercept all generic
     * motion events before they are dispatched to the window. Be sure to call this implementation
     * for generic motion events that should be handled normally.
     *
     * @param event The generic motion event.
     * @return boolean Return true if this event was consumed.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Every override below follows one pattern: route to the active callback, otherwise to the
        // fallback; if neither exists, boolean calls return false, object calls return null and
        // void calls do nothing.
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.dispatchGenericMotionEvent(event);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().dispatchGenericMotionEvent(event);
    }

    /**
     * Called to process a key event. You can override this to intercept all key events before they
     * are dispatched to the window. Be sure to call this implementation for key events that should
     * be handled normally.
     *
     * @param event The key event.
     * @return boolean Return true if this event was consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.dispatchKeyEvent(event);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().dispatchKeyEvent(event);
    }

    /**
     * Called to process a key shortcut event. You can override this to intercept all key shortcut
     * events before they are dispatched to the window. Be sure to call this implementation for key
     * shortcut events that should be handled normally.
     *
     * @param event The key shortcut event.
     * @return True if this event was consumed.
     */
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.dispatchKeyShortcutEvent(event);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().dispatchKeyShortcutEvent(event);
    }

    /**
     * Called when an {@link AccessibilityEvent} is about to be dispatched. Note that the
     * event is immutable and you cannot modify it.
     *
     * @param event The event.
     * @return True if the event population was completed.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.dispatchPopulateAccessibilityEvent(event);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Called to process touch screen events. You can override this to intercept all touch screen
     * events before they are dispatched to the window. Be sure to call this implementation for
     * touch screen events that should be handled normally.
     *
     * @param event The touch screen event.
     * @return boolean Return true if this event was consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.dispatchTouchEvent(event);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().dispatchTouchEvent(event);
    }

    /**
     * Pass the trackball event to the user's callback.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.dispatchTrackballEvent(event);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().dispatchTrackballEvent(event);
    }

    /**
     * Called when an action mode has been finished.
     *
     * @param mode The action mode that just finished.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            defaultCallback.onActionModeFinished(mode);
        } else {
            if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                fallbackCallbackRef.get().onActionModeFinished(mode);
            }
        }
    }

    /**
     * Called when an action mode has been started.
     * @param mode The new action mode.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            defaultCallback.onActionModeStarted(mode);
        } else {
            if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                fallbackCallbackRef.get().onActionModeStarted(mode);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            defaultCallback.onAttachedToWindow();
        } else {
            if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                fallbackCallbackRef.get().onAttachedToWindow();
            }
        }
    }

    /**
     * Called when the content view of the screen has changed.
     */
    @Override
    public void onContentChanged() {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            defaultCallback.onContentChanged();
        } else {
            if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                fallbackCallbackRef.get().onContentChanged();
            }
        }
    }

    /**
     * Pass the create panel menu to the user's callback.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onCreatePanelMenu(featureId, menu);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().onCreatePanelMenu(featureId, menu);
    }

    /**
     * Pass the create panel view to the user's callback.
     */
    @Override
    public View onCreatePanelView(int featureId) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onCreatePanelView(featureId);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null ? fallbackCallbackRef.get().onCreatePanelView(featureId) : null;
    }

    /**
     * Called when this window is being detached from its containing
     * {@link WindowManager}.  Used with {@link #onAttachedToWindow()}.
     */
    @Override
    public void onDetachedFromWindow() {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            defaultCallback.onDetachedFromWindow();
        } else {
            if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                fallbackCallbackRef.get().onDetachedFromWindow();
            }
        }
    }

    /**
     * Pass the menu item selected to the user's callback.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onMenuItemSelected(featureId, item);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().onMenuItemSelected(featureId, item);
    }

    /**
     * Pass the menu opened to the user's callback.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onMenuOpened(featureId, menu);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().onMenuOpened(featureId, menu);
    }

    /**
     * Pass the panel closed callback to the user's callback.
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            defaultCallback.onPanelClosed(featureId, menu);
        } else {
            if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                fallbackCallbackRef.get().onPanelClosed(featureId, menu);
            }
        }
    }

    /**
     * Pass the prepare panel to the user's callback.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onPreparePanel(featureId, view, menu);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().onPreparePanel(featureId, view, menu);
    }

    /**
     * Pass the search request to the user's callback.
     */
    @Override
    public boolean onSearchRequested() {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onSearchRequested();
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().onSearchRequested();
    }

    /**
     * Pass the search request to the user's callback.
     */
    @TargetApi(23)
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onSearchRequested(searchEvent);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null && fallbackCallbackRef.get().onSearchRequested(searchEvent);
    }

    /**
     * Pass the window changed callback to the user's callback.
     */
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            defaultCallback.onWindowAttributesChanged(attrs);
        } else {
            if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                fallbackCallbackRef.get().onWindowAttributesChanged(attrs);
            }
        }
    }

    /**
     * Handle with the window focus call.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The only forwarder that catches exceptions; a failure here is logged, not thrown to the
        // framework.
        try {
            Window.Callback defaultCallback = getActiveCallback();

            if (defaultCallback != null) {
                defaultCallback.onWindowFocusChanged(hasFocus);
            } else {
                if (fallbackCallbackRef != null && fallbackCallbackRef.get() != null) {
                    fallbackCallbackRef.get().onWindowFocusChanged(hasFocus);
                }
            }
        } catch (Exception ex) {
            Logger.error("failed to handle with onWindowFocusChanged " + ex.getMessage());
        }
    }

    /**
     * Pass the window started action mode callback to the user's callback.
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onWindowStartingActionMode(callback);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null ? fallbackCallbackRef.get().onWindowStartingActionMode(callback) : null;
    }

    /**
     * Pass the window started action mode callback to the user's callback.
     */
    @TargetApi(23)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        Window.Callback defaultCallback = getActiveCallback();

        if (defaultCallback != null) {
            return defaultCallback.onWindowStartingActionMode(callback, type);
        }

        return fallbackCallbackRef != null && fallbackCallbackRef.get() != null ? fallbackCallbackRef.get().onWindowStartingActionMode(callback, type) : null;
    }

    /**
     * Root view of one window paired with the callback it had before this proxy. Both are held
     * weakly, so either may read back as null.
     */
    class ViewEntry {
        private WeakReference<View> viewRef;
        private WeakReference<Window.Callback> callbackRef;

        public ViewEntry(View view) {
            viewRef = new WeakReference<>(view);

            Window.Callback callback = ViewUtils2.getWindowCallback(view);
            // Storing this proxy as a window's own callback would make forwarding call itself
            // without end, so it is stored as null.
            if (callback != null && callback.equals(WindowCallbackProxy.this)) {
                callback = null;
            }

            callbackRef = new WeakReference<>(callback);
        }

        public Window.Callback getCallback2() {
            if (callbackRef != null) {
                return callbackRef.get();
            }
            return null;
        }

        public void setView(View view) {
            viewRef = new WeakReference<>(view);

            Window.Callback callback = ViewUtils2.getWindowCallback(view);
            // Keeps the earlier callback when the window now holds this proxy; any other callback,
            // including null, replaces it.
            if (callback != WindowCallbackProxy.this) {
                callbackRef = new WeakReference<>(callback);
            }
        }

        public View getView() {
            return viewRef.get();
        }
    }
}
