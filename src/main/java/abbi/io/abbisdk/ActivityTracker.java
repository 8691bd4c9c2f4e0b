package abbi.io.abbisdk;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Wraps the window callback of the activity in front, so every touch on the app, and each change of
 * the window's focus, also reaches the SDK's touch listeners (the power-mode long press, open
 * campaigns) before the app gets it; a tap a capture takes does not reach the app.
 */
public class ActivityTracker extends WindowCallbackProxy {
    /**
     * Set by startTracking and cleared by stopTracking2. While it is false, starting activities
     * are not attached, but ending ones are still detached.
     */
    private boolean tracking;

    public void startTracking() {
        tracking = true;
        // Looked up without making it SdkCore's current activity: startInspector then still hands the activity
        // in front the start it missed (and so its deep link).
        Activity activity = ViewUtils.getCurrentActivity();
        if (activity != null) {
            attachToActivity(activity);
        }
    }

    /**
     * This detaches from SdkCore's current activity, not from the one startTracking found through
     * ViewUtils.
     */
    public void stopTracking2() {
        tracking = false;
        detachFromActivity(SdkCore.getInstance().getCurrentActivity());
    }

    public void onActivityStarting(Activity activity) {
        if (tracking) {
            attachToActivity(activity);
            hookCurrentWindow();
        }
    }

    public void onActivityEnding(Activity activity) {
        detachFromActivity(activity);
    }

    /**
     * The activity is gone: its saved callback is dropped.
     */
    public void onActivityPaused(Activity activity) {
        forgetActivity(activity);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (TouchEventDispatcher.getInstance().dispatch(event)) {
            // A capture took the tap: the app's views, which had its start, get a cancel in place of its end.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            // Only the copy made by obtain is recycled here. The original event still belongs to
            // the caller.
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The SDK hears of the focus change before the app's own callback runs.
        TouchEventDispatcher.getInstance().dispatchFocus(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }
}
