/*
 * Owns the floating power-mode UI: a draggable bubble inside a full-screen container, a status
 * label, a precise-capture result view, a progress tracker and a popup. They are created on the
 * main thread once an Application is available, and refreshLayout attaches them to the current
 * activity's decor. onTouch handles both the bubble and the tracker. It drags them, with the
 * tracker following the bubble when collapsed, and turns small-movement taps into
 * BubbleActionListener calls or tracker expand and collapse. register makes a power-mode
 * controller both the bubble action listener and the visibility sink, then resumes it after a
 * layout pass. Configuration-change broadcasts reset translations and re-lay out the bubble and
 * tracker.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class FloatingBubbleController implements EventBus.BroadcastListener, WalkMeBubbleLayout.ActionListener, PreciseCaptureView.TargetListener, PopupView.VisibilityListener, View.OnTouchListener {
    private RelativeLayout container;
    private WalkMeBubbleLayout bubbleView;
    private PreciseCaptureView resultView;
    private StatusLabelView helperView;
    private ProgressTracker progressTrackerView;
    private PopupView popupView;
    /**
     * Raw screen coordinates of the last ACTION_DOWN. Drag offsets are measured from them.
     */
    private float downRawX, downRawY;
    /**
     * Bubble x and y and tracker y at ACTION_DOWN. Each move sets absolute positions from these
     * values rather than adding up deltas.
     */
    private int startBubbleX, startBubbleY, startTrackerY;
    /**
     * Set once a drag passes 50 px on either axis, and read and cleared on ACTION_UP. Smaller
     * drags still move the bubble but count as taps.
     */
    private AtomicBoolean moved = new AtomicBoolean(false);
    private BubbleActionListener bubbleActionListener = null;
    private PreciseCaptureListener preciseCaptureListener = null;
    private PreviewEvent viewRegistrar = null;
    private BasePowerModeController activeController = null;
    /**
     * True means the tracker is the strip under the status bar. False means it is the strip under
     * the bubble that moves with it.
     */
    private Boolean trackerExpanded = Boolean.TRUE;

    public FloatingBubbleController() {
        // init bubble only if resolveApplication is different than null
        Handler handler = new Handler(Looper.getMainLooper());
        // Setup is posted to the main looper, so all views are still null when the constructor
        // returns. Calls made before the post runs, such as setPreciseCaptureListener2, find no
        // bubble to pass the listener to.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Application context = AbbiSdkManager.resolveApplication();
                // Without a resolved Application, no view is ever created, and the null checks
                // elsewhere turn the other methods into no-ops.
                if( context != null) {
                    initBubble(context);
                    initHelper(context);
                    initResult(context);
                    initProgressTracker(context);
                    initPopup(context);
                    refreshLayout();
                }
            }
        });
        // Only configuration-change broadcasts are subscribed, and onEvent reacts only to that
        // key.
        EventBus.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
    }


    private void initBubble(Context context) {
        bubbleView = new WalkMeBubbleLayout(context, this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container = new RelativeLayout(context);
        container.setLayoutParams(params);
        container.addView(bubbleView);
        container.setTag("WALKME_VIEW");
        bubbleView.setOnTouchListener(this);
        // The Z values stack the views: popup at 5, bubble container and status label at 3,
        // tracker at 2.
        ViewCompat.setZ(container, 3.0F);
    }

    private void initHelper(Context context) {
        RelativeLayout.LayoutParams params = createHelperParams(context);
        helperView = new StatusLabelView(context);
        helperView.setTag("WALKME_VIEW");
        helperView.setLayoutParams(params);
        ViewCompat.setZ(helperView, 3.0F);
        helperView.setVisibility(View.GONE);
    }

    private void initResult(Context context) {
        resultView = new PreciseCaptureView(context, this);
        resultView.setTag("WALKME_VIEW");
        resultView.setVisibility(View.GONE);
    }

    private void initProgressTracker(Context context){
        progressTrackerView = new ProgressTracker(context);
        progressTrackerView.setTag("WALKME_VIEW");
        // Runs after initBubble, so the bubble exists when the collapsed branch reads its
        // position.
        layoutProgressTracker();
        progressTrackerView.setOnTouchListener(this);
        ViewCompat.setZ(progressTrackerView, 2.0F);

    }

    private RelativeLayout.LayoutParams createHelperParams(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.topMargin = ViewUtils2.getStatusBarHeight(context);
        return params;
    }

    private void initPopup(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupView = new PopupView(context, this);
        popupView.setLayoutParams(params);
        ViewCompat.setZ(popupView, 5.0F);
        popupView.setVisibility(View.GONE);
    }

    // Helpers
    private void layoutProgressTracker(){
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Expanded case: the height left between the margins is screen − (sb − d) − (screen −
            // 20dp − sb − 7dp + d) = 27dp, where sb is the status bar height and d is the
            // translation. That gives a 27dp strip just under the status bar, with d cancelled
            // out. If no Application is found, the margins stay 0 and the tracker fills its
            // parent.
            if ( trackerExpanded ) {
                Application context = AbbiSdkManager.resolveApplication();
                if ( context != null ) {
                    int deltaY = progressTrackerView !=null ? (int) progressTrackerView.getTranslationY() : 0;
                    layoutParams.topMargin = ViewUtils2.getStatusBarHeight( context ) - deltaY;
                    layoutParams.bottomMargin = ViewUtils2.getScreenSize().y - ViewUtils2.dpToPx( 20 ) - ViewUtils2.getStatusBarHeight( context ) - ViewUtils2.dpToPx( 7 ) + deltaY;
                }
            } else {
                // Collapsed case: the top margin is the bubble's bottom edge plus 15dp, and the
                // bottom margin leaves exactly 20dp of height. The result is a 20dp strip 15dp
                // below the bubble.
                int bubbleY = bubbleView !=null ? (int) bubbleView.getY() : 0;
                int secondaryViewHeight = bubbleView !=null ? bubbleView.getHeight() : 0;
                int newHeight = bubbleY + secondaryViewHeight;
                layoutParams.topMargin = newHeight + ViewUtils2.dpToPx(15);
                layoutParams.bottomMargin = ViewUtils2.getScreenSize().y - ViewUtils2.dpToPx(20) - newHeight - ViewUtils2.dpToPx( 15 );
            }
            if ( progressTrackerView !=null ) {
                progressTrackerView.setLayoutParams( layoutParams );
            }
        } catch ( Exception e) {
            Logger.error("handleWithProgressTrackerLayout failed " + e.getMessage());
        }
    }

    private void layoutBubbleNearEdge() {
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            View targetView = ViewUtils2.getDecorView(activity);
            // if missing parent views, abort
            boolean hasNoParent = bubbleView == null ||
                    (!(targetView instanceof ViewGroup) || ((ViewGroup) targetView).getChildCount() <= 0);
            if (hasNoParent) {
                return;
            }
            View secondaryView = ((ViewGroup) targetView).getChildAt(0);
            int[] abbiLocation = new int[2];
            bubbleView.getLocationOnScreen(abbiLocation);
            Rect rect = new Rect();
            secondaryView.getGlobalVisibleRect(rect);
            // Re-centres the bubble on the decor's first child only when that child has a visible
            // area and the bubble's top-left corner lies outside it. A bubble that is already on
            // screen keeps its place.
            if (rect.width() > 0 && rect.height() > 0 && !rect.contains(abbiLocation[0], abbiLocation[1])) {
                bubbleView.setX(rect.centerX() - (bubbleView.getWidth() / 2));
                bubbleView.setY(rect.centerY() - (bubbleView.getHeight() / 2));
            }
        } catch (Exception e) {
            Logger.error("failed to handleWithPowerModeLayout " + e.getMessage());
        }
    }

    // region Listeners
    @Override
    public void onLevelUp() {
        if (resultView != null) {
            resultView.pauseCapture();
        }
    }

    @Override
    public void onTargetFound(final int level, final boolean targetFound) {
        // Capture-start notice goes out only for level 0, on the calling thread, before the UI
        // update is posted.
        if (preciseCaptureListener != null && level == 0) {
            preciseCaptureListener.onCaptureStarted();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bubbleView != null) {
                    // Found at level 0, found deeper and not found deeper each set their own
                    // button state. Not found at level 0 leaves the state unchanged.
                    if (level == 0 && targetFound) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(5);
                    } else if (level > 0 && targetFound) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(6);
                    } else if (level > 0 && !targetFound) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(7);
                    }
                }
            }
        });
    }

    @Override
    public void onLevelDown() {
        if (resultView != null) {
            resultView.resumeCapture();
        }
    }

    public void refreshLayout() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = SdkCore.getInstance().getCurrentActivity();
                if( activity != null ) {
                    // Adds the five views in this order. The boolean argument differs between
                    // views and is passed as it stands.
                    ViewUtils2.addViewToDecor(activity, resultView, true);
                    ViewUtils2.addViewToDecor(activity, helperView, false);
                    ViewUtils2.addViewToDecor(activity, popupView, false);
                    ViewUtils2.addViewToDecor(activity, container, true);
                    ViewUtils2.addViewToDecor(activity, progressTrackerView, false);
                }
                // Re-registers the views with any stored registrar, because they may have just
                // been attached to a new activity.
                if( viewRegistrar != null ) {
                    setViewRegistrar( viewRegistrar );
                }
                // Re-centring needs a measured bubble, so it is skipped until the bubble has a
                // non-zero size.
                if ( bubbleView !=null && bubbleView.getWidth() > 0 && bubbleView.getHeight() > 0 )  {
                    layoutBubbleNearEdge();
                }
            }
        });
    }

    public void hideViews(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewUtils2.removeFromParent(resultView);
                ViewUtils2.removeFromParent(helperView);
                ViewUtils2.removeFromParent(popupView);
                ViewUtils2.removeFromParent(container);
                ViewUtils2.removeFromParent(progressTrackerView);
            }
        });
    }

    /**
     * The posted block reads the field, not the argument. A later call, or
     * onVisibilityChanged2(false) before it runs, changes or clears what gets registered.
     */
    public void setViewRegistrar( final PreviewEvent registrar ) {
        this.viewRegistrar = registrar;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if( viewRegistrar != null ) {
                        if( bubbleView != null ) {
                            viewRegistrar.registerView(bubbleView);
                        }
                        if( resultView != null ) {
                            viewRegistrar.registerView(resultView);
                        }
                        if( helperView != null ) {
                            viewRegistrar.registerView(helperView);
                        }
                        if( progressTrackerView != null ) {
                            viewRegistrar.registerView(progressTrackerView);
                        }
                        if( popupView != null ) {
                            viewRegistrar.registerView(popupView);
                        }
                    }
                } catch ( Exception exception ) {
                    Logger.error(exception.getMessage());
                }
            }
        });
    }

    /**
     * Null until setup has created the result view.
     */
    public StepNavigator getCaptureResult() {
        if (resultView != null) {
            return resultView.getResult();
        }
        return null;
    }

    public void setBubbleActionListener( BubbleActionListener listener ) {
         this.bubbleActionListener = listener;
    }

    public void setPreciseCaptureListener2( PreciseCaptureListener preciseCaptureListener ) {
        this.preciseCaptureListener = preciseCaptureListener;
        if( bubbleView != null && bubbleView.getPreciseCaptureButtonsLayout() != null ) {
            (bubbleView.getPreciseCaptureButtonsLayout()).setPreciseCaptureListener( this.preciseCaptureListener );
        }
    }
    // endregion

    public Point getBubblePosition(){
        // Reports the main bubble's x and y inside the bubble layout, not its screen position.
        // Returns null before setup.
        return bubbleView != null && bubbleView.getMainBubbleView() != null  ? new Point( (int)bubbleView.getMainBubbleView().getX(), (int)bubbleView.getMainBubbleView().getY() ) : null;
    }

    /**
     * Returns true only when it hid a popup that was showing.
     */
    public boolean dismissPopup(){
        if( popupView != null && popupView.isShowing() ) {
            popupView.hide();
            return true;
        }
        return false;
    }


    @Override
    public void onEvent(String eventKey, Bundle params) {
        Logger.debug( "onBroadcastEvent() called with key: %s", eventKey);
        try {
            // A null key throws inside the try block and is only logged.
            if (eventKey.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                if( bubbleView != null ) {
                    // Translations are cleared before re-centring, so the on-screen location
                    // checked there is untranslated.
                    bubbleView.setTranslationX( 0 );
                    bubbleView.setTranslationY( 0 );
                }
                layoutBubbleNearEdge();
                // The tracker is re-laid out only while it is visible.
                if( progressTrackerView !=null && progressTrackerView.getVisibility() == View.VISIBLE ) {
                    progressTrackerView.setTranslationY( 0 );
                    progressTrackerView.setTranslationX( 0 );
                    layoutProgressTracker();
                }
            }
        } catch(Exception ex) {
            Logger.error("Failed to handle with broadcast event " + ex.getMessage());
        }
    }


    @Override
    public void onVisibilityChanged2(boolean isHidden) {
        // Showing the popup drops the stored registrar, so refreshLayout stops re-registering the
        // views.
        if (!isHidden) {
            viewRegistrar = null;
        }
        if (activeController != null) {
            activeController.onVisibilityChanged2(isHidden);
        }
    }

    /**
     * The controller now in charge of power mode: the floating views are put on the current
     * activity, the step popup's visibility changes and the bubble's taps go to that controller,
     * and once the views are on screen the controller resumes (shows its menu or panel).
     */
    public void register(final BasePowerModeController controller) {
        // The controller also becomes the bubble action listener, replacing any listener set
        // through setBubbleActionListener.
        this.activeController = controller;
        this.bubbleActionListener = controller;
        refreshLayout();
        // This post is queued after the one from refreshLayout, so the views are attached before
        // onResume runs. onResume is skipped if another controller was registered in the meantime.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activeController == controller) {
                    controller.onResume();
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                if ( bubbleView != null ) {
                    startBubbleX = (int) bubbleView.getX();
                    startBubbleY = (int) bubbleView.getY();
                }
                if ( progressTrackerView !=null ) {
                    startTrackerY = (int) progressTrackerView.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = event.getRawX() - downRawX;
                float dY = event.getRawY() - downRawY;
                // 50 px on either raw axis is the line between a tap and a drag.
                if ( Math.abs(dX) > 50 || Math.abs(dY) > 50 ) {
                    moved.set(true);
                }
                if (bubbleView != null && progressTrackerView != null) {
                    // Dragging the bubble always moves it. Dragging the tracker moves the bubble
                    // only when the tracker is collapsed, so an expanded tracker stays fixed.
                    if( (v == progressTrackerView && !trackerExpanded)
                            || (v != progressTrackerView)) {
                        bubbleView.setX((int) (startBubbleX + dX));
                        bubbleView.setY((int) (startBubbleY + dY));

                        if (!trackerExpanded) {
                            // A collapsed tracker follows vertically only, keeping its 15dp gap
                            // under the bubble.
                            progressTrackerView.setY((int) (startTrackerY + dY));
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // getAndSet both checks for a drag and clears the flag for the next gesture.
                if (!moved.getAndSet(false)) {
                    if ( v == progressTrackerView ) {
                        try {
                            // The tap must fall inside the tracker's own start/end frame. Event
                            // coordinates here are relative to the tracker.
                            Rect frame = new Rect(progressTrackerView.getStartX(),
                                    progressTrackerView.getStartY(), progressTrackerView.getEndX(), progressTrackerView.getEndY());
                            // handle with click
                            if (progressTrackerView.getVisibility() == View.VISIBLE && frame.contains( (int) event.getX(), (int) event.getY() )) {
                                // restore to initial state
                                progressTrackerView.setTranslationY(0);
                                // Toggling flips trackerExpanded and re-lays out the tracker, so
                                // it moves between the status-bar strip and the strip under the
                                // bubble.
                                progressTrackerView.toggleDocked();
                                trackerExpanded = !trackerExpanded;
                                layoutProgressTracker();
                            }
                        } catch ( Exception ex ) {
                            Logger.error("failed to handle with set new LayoutParams to mProgressTrackerView" + ex.getMessage());
                        }
                    } else if ( bubbleView != null && bubbleActionListener != null ) {
                        Rect frame = new Rect();
                        bubbleView.getMainBubbleView().getHitRect(frame);
                        // Hit areas are tested in priority order: an enabled main bubble opens the
                        // editor, then a visible secondary bubble dismisses, then a visible
                        // navigate bubble shows step info. Child hit rects and the event share the
                        // bubble layout's coordinates.
                        if( bubbleView.getMainBubbleView().isEnabled() && frame.contains( (int)event.getX(), (int)event.getY() ) ) {
                            bubbleActionListener.openEditor();
                        } else {
                            bubbleView.getSecondaryBubbleView().getHitRect(frame);
                            if( bubbleView.getSecondaryBubbleView().getVisibility() == View.VISIBLE && frame.contains( (int)event.getX(), (int)event.getY() ) ) {
                                bubbleActionListener.onBubbleDismissed();
                            } else {
                                bubbleView.getNavigateBubbleView().getHitRect(frame);
                                if( bubbleView.getNavigateBubbleView().getVisibility() == View.VISIBLE && frame.contains( (int)event.getX(), (int)event.getY() ) ) {
                                    bubbleActionListener.onStepInfo();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Always consumes the touch, so views under the bubble and tracker never receive it.
        return true;
    }
}
