package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps the author's taps on the app to the views under them while capturing: each tap (touch up)
 * the SDK sees is resolved to the deepest view at that point of the current activity and handed to
 * the listeners, the first one to consume it ends the round and takes the tap from the app. A touch
 * the capture overlay already handled is marked with ignoreEvent and skipped, and so is a tap on
 * power mode's own floating controls (the precise-capture layer, the bubble's buttons), which the
 * author meant for power mode, not for the app beneath.
 */
public class TouchDispatcher implements TouchEventDispatcher.TouchListener {

    public interface TouchDispatcherListener {
        boolean onMappedViewTouch2(View view, int x, int y, boolean isOnDialog);

        default void onMapperReleased() {
        }
    }

    private static final TouchDispatcher INSTANCE = new TouchDispatcher();

    private final List<TouchDispatcherListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * -1 means no gesture is ignored. Only one gesture is remembered, and a later ignoreEvent
     * replaces it.
     */
    private long ignoredDownTime = -1;

    private TouchDispatcher() {
    }

    public static TouchDispatcher getInstance() {
        return INSTANCE;
    }

    public void addTouchListener(TouchDispatcherListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // This runs on every add. It is harmless because TouchEventDispatcher skips duplicate
        // listeners.
        TouchEventDispatcher.getInstance().addListener(this);
    }

    public void removeTouchListener(TouchDispatcherListener listener) {
        // onMapperReleased is called only for a listener that was actually registered.
        if (listeners.remove(listener)) {
            listener.onMapperReleased();
        }
        // Once the last listener leaves, this stops receiving touches at all.
        if (listeners.isEmpty()) {
            TouchEventDispatcher.getInstance().removeListener(this);
        }
    }

    /**
     * The gesture this event belongs to is not mapped.
     */
    public void ignoreEvent(MotionEvent event) {
        if (event != null) {
            ignoredDownTime = event.getDownTime();
        }
    }

    @Override
    public void onDispatchedTouch(MotionEvent event) {
        // The result is discarded here. Only takeTouch can take a tap from the app.
        takeTouch(event);
    }

    @Override
    public boolean takeTouch(MotionEvent event) {
        // Only the touch up is mapped, so each tap is resolved once, at release.
        if (event == null || event.getActionMasked() != MotionEvent.ACTION_UP || listeners.isEmpty()) {
            return false;
        }
        // Every event of a gesture carries the down time of its ACTION_DOWN. Marking any event of
        // it skips that gesture's up.
        if (event.getDownTime() == ignoredDownTime) {
            return false;
        }
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return false;
        }
        // Raw screen coordinates are used because both the hit test and the floating-control check
        // compare against screen locations.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // Checked before the hit test, so a tap on power mode's controls never reaches the
        // listeners and stays with the app's windows.
        if (onFloatingControl(decor, x, y, false)) {
            return false;
        }
        View target = ViewHitTester.findViewAt(new WeakReference<>((ViewGroup) decor), x, y);
        if (target == null) {
            return false;
        }
        Object onDialog = target.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
        // A missing tag, or one that is not a Boolean, counts as not on a dialog.
        boolean isOnDialog = onDialog instanceof Boolean && (Boolean) onDialog;
        // Listeners are asked in the order they were added. The first one that returns true ends
        // the loop, and the rest never see that tap.
        for (TouchDispatcherListener listener : listeners) {
            if (listener.onMappedViewTouch2(target, x, y, isOnDialog)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
    }

    /**
     * Whether this screen point, under view, is on the shown bubble (whose touch listener takes
     * every touch on it) or on a shown, clickable view that is the precise-capture layer or sits
     * inside it or the bubble.
     */
    private static boolean onFloatingControl(View view, int x, int y, boolean inControls) {
        int[] at = ViewLocator.getScreenLocation(view);
        // A hidden view, or a point outside it, ends the branch, so its children are never
        // checked.
        if (!view.isShown() || !new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()).contains(x, y)) {
            return false;
        }
        // Once set, inControls passes down, so any clickable descendant of the capture layer or
        // the bubble counts.
        inControls = inControls || view instanceof PreciseCaptureView || view instanceof WalkMeBubbleLayout;
        // The bubble itself counts even when it is not clickable.
        if (view instanceof WalkMeBubbleLayout || inControls && view.isClickable()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (onFloatingControl(((ViewGroup) view).getChildAt(i), x, y, inControls)) {
                return true;
            }
        }
        return false;
    }
}
