package abbi.io.abbisdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Image that follows the finger and reports its centre point to a DragListener.
 */
public class DraggableView extends android.support.v7.widget.AppCompatImageView implements View.OnTouchListener {
  private DragListener listener;
  private float downRawX, downRawY;
  private int downX, downY;

  public DraggableView(Context context, DragListener listener) {
    super(context);

    // Wrap the content
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT,
      RelativeLayout.LayoutParams.WRAP_CONTENT
    );

    // Center the layout in the parent
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    setLayoutParams(params);

    android.support.v4.view.ViewCompat.setElevation(this, 4);

    // Load the drawable image
    ImageLoader.getInstance().loadImageInto(ImageAssets.draggable, this);

    // Attach listener for touch events
    setOnTouchListener(this);

    // Remember listener
    this.listener = listener;
  }

  /**
   * Center view on given screen position
   */
  public void moveTo(int x, int y) {
    // Uses the current size, so it only centres once the view has been laid out; before that width
    // and height are 0.
    setX(x - getWidth() / 2);
    setY(y - getHeight() / 2);
  }

  /**
   * Handle touch events
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Remember where the finger hit the drawable
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        // Keeps the start position so each move adds total finger travel rather than piling up
        // per-event deltas.
        downX = (int)view.getX();
        downY = (int)view.getY();
        break;

      case MotionEvent.ACTION_MOVE:
        // Move the drawable relative to the pointer
        int x = (int)(downX + (event.getRawX() - downRawX));
        int y = (int)(downY + (event.getRawY() - downRawY));
        view.setX(x);
        view.setY(y);
        break;

      case MotionEvent.ACTION_UP:
        // Reports the view centre: for a view at 100,200 sized 40x60 that is 120,230.
        listener.onDrag((int)view.getX() + view.getWidth() / 2, (int)view.getY() + view.getHeight() / 2, true);
        return true;

      default:
        // Other actions such as cancel are consumed without a callback.
        return true;
    }

    // Notify receiver of a new (or still in progress) drag position
    listener.onDrag((int)view.getX() + view.getWidth() / 2, (int)view.getY() + view.getHeight() / 2, false);
    return true;
  }

  /**
   * Drag delegate
   */
  public interface DragListener {
    void onDrag(int x, int y, boolean release);
  }
}
