/*
 * Draws an element-picking UI over the current activity. A translucent dim layer goes into the
 * decor view, and a full-screen overlay is added on top whose background is a spotlight around a
 * target view's visible bounds. A round plus button sits just below or above that spotlight. A
 * touch inside the spotlight removes the overlay and dim layer, tags the target with tagKey and
 * calls the subclass's onCaptureRequested. A tap on the plus button tears the UI down and reruns
 * showCaptureOverlay on the target's parent, so the highlight climbs the view hierarchy one level
 * per tap. highlight, overlayLayout, dimLayout, rootContainer and plusButton are shared by these
 * callbacks, and removeViews clears them.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CaptureOverlay {
    private HighlightTarget highlight;
    private ImageButton plusButton;
    private RelativeLayout overlayLayout;
    private RelativeLayout dimLayout;
    private ViewGroup rootContainer;
    /**
     * Plus-button width and height in pixels. Half of it is also used to centre the button and to
     * round its background into a circle.
     */
    private int buttonSize = ViewUtils2.dpToPx(30);
    /**
     * View-tag key set to true on a view once the user picks it inside the spotlight. A subclass
     * reads it back to recognise a repeat touch on the same view.
     */
    protected final int tagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;
    protected CaptureListener listener;

    abstract void onCaptureRequested( int x, int y, View view );

    public CaptureOverlay(CaptureListener listener) {
        this.listener = listener;
    }

    // region Helpers
    private void positionButton(View button, Rect rect, View rootView) {
        // Centres the button horizontally on the highlight, using integer division for half the
        // size. For example, centerX 200 and buttonSize 90 give x = 155.
        float x = rect.centerX() - buttonSize / 2;
        float y;
        int cornerRadius = 0;
        if (highlight != null) {
            cornerRadius = highlight.getRadius();
        }
        // check if below
        if (rect.bottom + buttonSize + (cornerRadius * 2) < rootView.getHeight()) {
            // below
            y = rect.bottom + (cornerRadius * 2);
        } else { // top
            y = rect.top - buttonSize - (cornerRadius * 2);
        }
        button.setX(x);
        button.setY(y);
    }

    // endregion

    public void onCaptureDismissed() {
    }

    public void onResume() {
    }

    public void onElementCaptured(View view, ElementDescription element, int x, int y, boolean isOnDialog) {
    }

    protected void showCaptureOverlay(final int x, final int y, final View targetView, final boolean isOnDialog) {
        // With no current activity, nothing is drawn and no state changes.
        final Activity activity = SdkCore.getInstance().getCurrentActivity();
        // if missing parent views, abort
        if (activity == null) {
            return;
        }
        View rootView = ViewUtils2.getWindowRootView(targetView);
        int[] position = new int[2];
        rootView.getLocationInWindow(position);
        Rect rect = new Rect();
        targetView.getGlobalVisibleRect(rect);
        // Converts the global visible rect into the root view's window coordinates by subtracting
        // the root's offset. For example, a root at (0, 63) turns a global top of 300 into 237.
        // The spotlight and the touch test both use these coordinates.
        rect.left -= position[0];
        rect.right -= position[0];
        rect.top -= position[1];
        rect.bottom -= position[1];
        highlight = new HighlightTarget(activity, targetView, new RectF(rect));
        highlight.setAnchorX(rect.left);
        highlight.setAnchorY(rect.top);
        final SpotlightDrawable spotlightDrawable = new SpotlightDrawable(highlight);
        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setTag("WALKME_VIEW");

        // always be LTR
        try {
            // setLayoutDirection exists only from API 17 up. Older versions skip it, and any
            // failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                overlayLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable ex) {
            Logger.error(ex.getMessage());
        }
        dimLayout = new RelativeLayout(activity);
        dimLayout.setTag("WALKME_VIEW");
        // Alpha 200 of 255 black dims the screen behind the spotlight. The layer is only added
        // when a decor view is found.
        dimLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
        ViewGroup decorView = ViewUtils2.getDecorView(activity);
        if (decorView != null) {
            decorView.addView(dimLayout);
        }
        RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // always be LTR
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                overlayLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable ex) {
            Logger.error(ex.getMessage());
        }
        overlayLayout.setLayoutParams(overlayLayoutParams);
        ViewUtils2.setViewBackground(overlayLayout, spotlightDrawable);
        // The listener consumes every touch except one case: on a dialog, a handled touch returns
        // false so the touch is not consumed. A touch outside the spotlight does nothing and is
        // still consumed.
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean returnValue = true;
                boolean touchWasHandled = false;
                // activate the button only if the touch is within the highlighter
                try {
                    // Both layers are removed before onCaptureRequested runs, so a later lookup at
                    // that point can reach the chosen view itself rather than these layers.
                    if (rootContainer != null && highlight != null && highlight.getBounds().contains(event.getX(), event.getY())) {
                        // user clicked start ---> remove overlayLayout so we wont get the actually label/button that we chose
                        if (overlayLayout != null && overlayLayout.getParent() != null) {
                            ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
                        }
                        if (dimLayout != null && dimLayout.getParent() != null) {
                            ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                        }
                        targetView.setTag(tagKey, true);
                        // Passes the x and y given to showCaptureOverlay, not the coordinates of
                        // this touch.
                        onCaptureRequested(x, y, targetView);
                        touchWasHandled = true;
                        // remove button
                        if (plusButton != null) {
                            ((ViewGroup) plusButton.getParent()).removeView(plusButton);
                            plusButton = null;
                        }
                        // Tells the dispatcher to ignore this event, so the touch that picked the
                        // view is not handled a second time.
                        TouchDispatcher.getInstance().ignoreEvent(event);
                        touchWasHandled = true;
                    }
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }
                if (isOnDialog && touchWasHandled) {
                    returnValue = false;
                }
                return returnValue;
            }
        });
        // Whenever the overlay leaves the window, the dim layer is removed with it. Removing only
        // the overlay therefore clears both.
        overlayLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (dimLayout != null && dimLayout.getParent() != null) {
                    ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                }
            }
        });

        // The lookup is tried a second time if the first returns null. If both return null, the
        // overlay is never attached, but the plus button below is still built.
        rootContainer = (ViewGroup) ViewUtils2.getFrontRootView();
        if (rootContainer == null) {
            rootContainer = (ViewGroup) ViewUtils2.getFrontRootView();
        }
        if (rootContainer != null) {
            // Adding the overlay at the end of the child list and raising its elevation to 100
            // keeps it drawn above the host's views.
            rootContainer.addView(overlayLayout, rootContainer.getChildCount());
            ViewCompat.setElevation(overlayLayout, 100.0F);
        }
        // A button is built only when none exists. Every teardown path sets plusButton to null, so
        // each new highlight gets a fresh button.
        if (plusButton == null) {
            plusButton = ViewUtils.createImageButton(0, ImageKeys.CAPTURE_PLUS, activity.getApplicationContext());
            plusButton.setId(R.id.abbi_walk_me_capture_plus_button);
            plusButton.setTag("WALKME_VIEW");
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor(UiConstants.colorRed));
            shape.setCornerRadius(buttonSize / 2);
            plusButton.setBackground(shape);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

            // always be LTR
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable ex) {
                Logger.error(ex.getMessage());
            }
            plusButton.setLayoutParams(params);
            // click listener
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Does nothing if no highlight has been drawn yet.
                        if (highlight == null) {
                            return;
                        }
                        // Climbing stops once the highlighted view's parent is not a View, which
                        // happens at the top of the hierarchy. In that case the tap leaves the UI
                        // in place.
                        if (highlight.getView() != null && highlight.getView().getParent() instanceof View) {
                            // remove dim layout before showing new highlight
                            if (dimLayout != null && dimLayout.getParent() != null) {
                                ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                            }
                            // remove button
                            if (plusButton != null) {
                                ((ViewGroup) plusButton.getParent()).removeView(plusButton);
                            }
                            if (rootContainer != null) {
                                rootContainer.removeView(overlayLayout);
                            }
                            plusButton = null;
                            // go up the hierarchy if the parent is valid
                            if (highlight.getView() != null) {
                                // Recurses with the same x, y and isOnDialog, so the eventual
                                // capture still reports the original touch point.
                                View superParent = (View) highlight.getView().getParent();
                                // continue highlighting the parent view
                                showCaptureOverlay(x, y, superParent, isOnDialog);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            // always be LTR
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    plusButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable ex) {
                Logger.error(ex.getMessage());
            }
            // The button is placed against the highlight's rounded bounds in root-view
            // coordinates.
            positionButton(plusButton, highlight.getRoundedBounds(), rootView);
            overlayLayout.addView(plusButton);
        }
    }

    /**
     * Capturing is over: the capture UI goes. A mapper that collects captures hands them on.
     */
    public void notifyFinished() {
        removeViews();
    }

    /**
     * Removes the dim layer and overlay if they are attached and forgets the button. highlight and
     * rootContainer are kept, so a later touch test still has bounds to check.
     */
    protected void removeViews() {
        if (dimLayout != null && dimLayout.getParent() != null) {
            ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
        }
        if (rootContainer != null && overlayLayout != null && overlayLayout.getParent() != null) {
            rootContainer.removeView(overlayLayout);
        }
        plusButton = null;
    }

    /**
     * Callbacks that receive capture results: a described element with its view, loaded elements
     * with their images, a cancellation and the end of a capture.
     */
    public interface CaptureListener {
        void onElementReady(ElementDescription element, View selectedView);

        void onElementsLoaded(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> images);

        void onCaptureCancelled();

        void onCaptureFinished();
    }

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }
}
