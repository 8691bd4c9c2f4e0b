/*
 * Detects flick gestures on a view and reports them through SwipeCallback. Callers feed every
 * MotionEvent to handleTouch: a down is stored, moves mark a swipe in progress, and on up the
 * speed and distance since the down are checked against thresholds and the required direction.
 * Touches outside the view are reported at once without any gesture check. The view and listener
 * are held weakly: once the listener is gone nothing is reported, and once the view is gone the
 * outside check is skipped.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Utility for detecting swipe events.
 */
public class SwipeDismiss {

    public interface SwipeCallback {
        void onSwipe(MotionEvent event);
    }

    private int minDistance = 10;
    private int maxDistance = 240;
    private float minVelocity = 0.5f;
    private float maxVelocity = 8.0f;

    private float velocityThreshold;
    private int distanceThreshold;

    private MotionEvent downEvent = null;
    private boolean swiping = false;
    private WeakReference<View> view;
    private WeakReference<SwipeCallback> listener;
    private String direction;

    public SwipeDismiss(int minThreshold, String direction, View view, SwipeCallback listener) {
        this.listener = new WeakReference<>(listener);
        this.view = new WeakReference<>(view);
        // minThreshold is a 0 to 100 scale mapped linearly onto both limits. For example, 50 gives
        // a velocity of 0.5 + 7.5 × 0.5 = 4.25 px per ms and a distance of 10 + (int)(230 × 0.5) =
        // 125 dp. Values outside 0 to 100 extrapolate past the limits.
        velocityThreshold = minVelocity + ((maxVelocity - minVelocity) * ((float) minThreshold / 100));
        distanceThreshold = minDistance + (int)((maxDistance - minDistance) * ((float) minThreshold / 100));
        this.direction = direction;
    }

    private boolean isEventOnView(View view, MotionEvent event) {
        if(view == null) return false;
        try {
            if(view instanceof WebView) {
                //grab all swipe events
                return true;
            } else {
                Rect hitRect = new Rect();
                view.getGlobalVisibleRect(hitRect);
                // Raw coordinates are screen-based, which matches the global visible rect.
                return hitRect.contains((int) event.getRawX(), (int) event.getRawY());
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    public void handleTouch(MotionEvent event) {
        try {
            // Any event outside the view clears the swipe state and is passed to the listener as a
            // copy straight away, whatever its action.
            if(view.get() != null && !isEventOnView(view.get(), event)) {
                swiping = false;
                if(listener.get() != null) {
                    listener.get().onSwipe(MotionEvent.obtain(event));
                }
                return;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.downEvent = MotionEvent.obtain(event);
                    swiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    swiping = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (swiping && downEvent != null) {
                        // Velocity is measured in raw pixels per millisecond of event time, while
                        // distance is converted to dp, so the two thresholds use different units.
                        float velocityX = Math.abs(downEvent.getRawX() - event.getRawX()) / (event.getEventTime() - downEvent.getEventTime());
                        float velocityY = Math.abs(downEvent.getRawY() - event.getRawY()) / (event.getEventTime() - downEvent.getEventTime());
                        int distX = ViewUtils2.pxToDp((int) Math.abs(downEvent.getRawX() - event.getRawX()));
                        int distY = ViewUtils2.pxToDp((int) Math.abs(downEvent.getRawY() - event.getRawY()));
                        // One axis exceeding either threshold is enough. The direction check below
                        // then requires movement toward the named side with that axis dominant;
                        // for example, "left" needs x to decrease and distX to exceed distY.
                        if (velocityX > velocityThreshold || distX > distanceThreshold || velocityY > velocityThreshold || distY > distanceThreshold) {
                            //is valid flick
                            if (listener.get() != null) {
                                boolean eventValid = false;
                                switch (direction) {
                                    case "left":
                                        if ((downEvent.getRawX() > event.getRawX() && distX > distY)) {
                                            eventValid = true;
                                        }
                                        break;
                                    case "right":
                                        if ((downEvent.getRawX() < event.getRawX() && distX > distY)) {
                                            eventValid = true;
                                        }
                                break;
                                case "top":
                                        if (downEvent.getRawY() > event.getRawY() && distX < distY) {
                                            eventValid = true;
                                        }
                                        break;
                                case "bottom":
                                        if (downEvent.getRawY() < event.getRawY() && distX < distY) {
                                            eventValid = true;
                                        }
                                        break;
                                    // "any_side" accepts every qualifying flick, and a direction
                                    // string not listed here accepts none.
                                    case "any_side":
                                            eventValid = true;
                                        break;
                                }
                                if (eventValid) {
                                    listener.get().onSwipe(MotionEvent.obtain(event));
                                }
                            }
                        }
                    }
                    // Every up ends the gesture, so a later up without new moves is not judged;
                    // the stored down event stays until the next down replaces it.
                    swiping = false;
                    break;

            }
        } catch (Exception e) {
            Logger.error( e.getMessage());
        }
    }

}
