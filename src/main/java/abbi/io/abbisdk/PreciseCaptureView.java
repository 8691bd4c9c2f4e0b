package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/**
 * Full-screen capture layer: a drag or tap finds the view under a point, a navigator tracks it,
 * and a red border highlights it.
 */
public class PreciseCaptureView extends RelativeLayout implements StepNavigator.NavigatorCallback,
  DraggableView.DragListener, View.OnTouchListener {
  // State
  private StepNavigator controller;
  /**
   * Lookups run off the UI thread; highlight changes are posted back to the main looper.
   */
  private WorkerThread taskQueue;
  private BorderOverlayView highlight;
  private DraggableView draggable;
  private TargetListener listener;

  /**
   * Constructor
   */
  public PreciseCaptureView(Context context, TargetListener listener) {
    super(context);

    // Setup full screen container
    setClickable(true);
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // Add the draggable view whose drag positions
    // are used to look up the targeted view
    draggable = new DraggableView(context, this);

    // Navigator that tracks the captured target
    controller = new StepNavigator(this);

    addView(draggable);
    setOnTouchListener(this);
    this.listener = listener;

    // Task queue that runs the target lookups
    taskQueue = new WorkerThread("PreciseCapture", true);
  }

  /**
   * Removes the highlight overlay
   */
  @Override
  public void onNavigationEnd() {
    // Checked again inside the posted task, because the highlight may change before it runs.
    if (highlight != null && highlight.getParent() != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try {
            if (highlight != null && highlight.getParent() != null) {
              ((ViewGroup)highlight.getParent()).removeView(highlight);
              highlight = null;
            }
          } catch (Exception ex) {
            Logger.error(ex.getMessage());
          }
        }
      });
    }
  }

  /**
   * Received on drag events
   */
  @Override
  public void onDrag(final int x, final int y, final boolean release) {
    // Each drag event queues its own lookup, so a fast drag can queue many lookups.
    taskQueue.post(new Runnable() {
      @Override
      public void run() {
        // Resolve the root view
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null) return;
        View root = ViewUtils2.getRootDecorView(activity);

        // Resolve the targeted view at the given x/y screen position
        View target = null;
        if (root != null) {
          target = ViewHitTester.findViewAt(new WeakReference<>((ViewGroup)root), x, y);
        }

        // If found, notify path controller on new params
        if (target != null) {
          if (release) {
            // On release, reports level 0 and whether the target has a parent view.
            listener.onTargetFound(0, target.getParent() != null && target.getParent() instanceof View);
          }

          controller.startAt(new WeakReference<>(target), x, y, release);
        }
      }
    });
  }

  /**
   * Called when the main controller changes state.
   */
  @Override
  public void onStepHighlight(WeakReference<View> item, RectF rect, boolean loading) {
    // Nothing to draw without either a live view or a rect.
    if (item.get() == null && rect == null) return;

    // Obtain the rectangular boundary around the item so we know where to place the overlay
    if (item.get() != null) {
      // A live view wins over the given rect, so the box follows the view's current screen
      // position.
      int[] location = ViewLocator.getScreenLocation(item.get());
      int left = location[0];
      int top = location[1];
      rect = new RectF(left, top, left + item.get().getWidth(), top + item.get().getHeight());
    }

    // Obtain the overlay color; when not loading, an alpha prefix
    // is swapped into the colour identifier
    final int color = Color.parseColor(loading ? UiConstants.colorRed : UiConstants.colorRed.replace("#", "#7D"));

    // Check if we need to update the overlay. We only
    // update if any of the rect values were changed.
    if ((this.highlight == null) ||
      (this.highlight.getRect() != null && rect != null && !this.highlight.getRect().equals(rect)) ||
      (color != this.highlight.getColor())) {

      // Draw or move the overlay box on the UI thread
      final RectF finalRect = rect;
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try {
            // Initialize highlight overlay
            if (highlight == null) {
              // 10 is passed to BorderOverlayView as its only value besides the context.
              highlight = new BorderOverlayView(getContext(), 10);
            }

            // Update the box with new colour and rect
            if (finalRect != null) {
              highlight.setBorderColor(color);
              highlight.setRect(finalRect);

              // Add to the current view tree
              if (highlight.getParent() == null) {
                addView(highlight);
              }
            }
          } catch (Exception ex) {
            Logger.error(ex.getMessage());
          }
        }
      });
    }

    // Notify listener of the current step
    listener.onTargetFound(controller.getStepIndex(), controller.isBeforePause());
  }

  /**
   * Centers the draggable view and resets the capture
   */
  public void centerOnScreen() {
    // Centres by setting the top-left corner: in a 1000-wide parent a 100-wide view goes to x 450.
    draggable.setX((getWidth() - draggable.getWidth()) / 2f);
    draggable.setY((getHeight() - draggable.getHeight()) / 2f);
    onNavigationEnd();
    controller.reset();
  }

  /**
   * Moves the navigator to the next step
   */
  public void pauseCapture() {
    controller.next();
  }

  /**
   * Moves the navigator to the previous step
   */
  public void resumeCapture() {
    controller.previous();
  }

  /**
   * Return the captured or found target
   */
  public StepNavigator getResult() {
    // Null unless the navigator can load a step.
    return controller != null && controller.tryLoadStep() ? controller : null;
  }

  /**
   * Override click targeting
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      int x = (int)event.getRawX();
      int y = (int)event.getRawY();

      // Move the drawable view
      draggable.moveTo(x,y);
      // A tap jumps the draggable there and acts as a released drag.
      onDrag(x,y, true);
    }
    // Returning false lets the down event carry on to the click handling enabled in the
    // constructor.
    return false;
  }

  /**
   * Triggered when the visibility of the view changes
   */
  @Override
  protected void onVisibilityChanged(View view, int visibility) {
    super.onVisibilityChanged(view, visibility);

    // Remove highlight when not visible
    if (visibility != VISIBLE) {
      onNavigationEnd();
    }
  }

  /**
   * Listener
   */
  public interface TargetListener {
    void onTargetFound(int level, boolean touchDown);
  }
}
