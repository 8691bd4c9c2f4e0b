/*
 * Lets the user drag a promotion view by touch and, for drag-type promotions, drop it on a close
 * circle to dismiss it. ACTION_DOWN records the raw touch point and the start positions.
 * ACTION_MOVE moves the view, and a FrameLayout found at index 0 of its parent, once the finger
 * passes a threshold. ACTION_UP decides dismissal, removes the circle and settles the position by
 * the promotion's axis. The dragging flag, start coordinates and close circle are shared across
 * these calls, so each MOVE and UP relies on the values the preceding DOWN stored.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloseDragTouchListener implements View.OnTouchListener {

    /**
     * Distance in raw pixels that the finger must move from the down point, on either axis, before
     * the view follows it.
     */
    private static final float DRAG_THRESHOLD = 50;
    private static final String HORIZONTAL = "horizontal";
    private static final String VERTICAL = "vertical";
    private static final String BOTH = "both";
    private static final String NONE = "none";
    /**
     * Parsed to a long for the Vibrator calls, which take milliseconds, giving a 350 millisecond
     * pulse.
     */
    private static final String VIBRATE_LENGTH = "350";

    private Context context;
    private WMPromotionObject promotion;
    /**
     * parentFrame is looked up again at the start of every touch event and moved in step with
     * view.
     */
    private View view, parentFrame;
    private ImageView closeCircle;
    private int parentStartX, parentStartY;
    private int startX, startY;
    private float downX, downY;
    private String axis, actionType;
    /**
     * Held weakly so this touch listener does not keep the listener alive; a cleared reference
     * just skips the close action.
     */
    private WeakReference<CtaEvent.CtaListener> listenerRef;
    /**
     * Set once a move passes the threshold and cleared by getAndSet on ACTION_UP, which is how a
     * drag is told apart from a tap.
     */
    private AtomicBoolean dragging = new AtomicBoolean(false);
    /**
     * Allows one vibration each time the finger enters the close circle; set back to true once a
     * move lands outside it.
     */
    private boolean vibrateReady = true;

    /**
     * Reads axis and action type once, so the promotion must also be a PromotionConfig or the cast
     * throws here.
     */
    public CloseDragTouchListener(Context context, WMPromotionObject promotion, View view, CtaEvent.CtaListener listener, ViewStyle style) {
        this.promotion = promotion;
        this.view = view;
        listenerRef = new WeakReference<>(listener);
        this.context = context;
        this.axis = ((PromotionConfig) promotion).getAxis();
        this.actionType = ((PromotionConfig) promotion).getActionType();
    }

    /**
     * Builds a light gray oval with a red 5 pixel stroke at 40 percent opacity and loads the close
     * image into it. Uses the application context, or the current activity when no application is
     * resolved. Returns null when neither context exists or creation throws; callers then skip the
     * circle.
     */
    private static ImageView createCloseCircle() {
        ImageView circle = null;
        try {
            Application app = AbbiSdkManager.resolveApplication();
            Context context;
            if (app != null) {
                context = app.getApplicationContext();
            } else {
                context = SdkCore.getInstance().getCurrentActivity();
            }
            if (context != null) {
                circle = new ImageView(context);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.LTGRAY);
                shape.setShape(GradientDrawable.OVAL);
                shape.setStroke(5, Color.RED);
                circle.setAlpha(0.4f);
                ViewUtils2.setViewBackground(circle, shape);
                circle.setColorFilter(Color.RED);

                ImageLoader.getInstance().loadImageInto(ImageKeys.CLOSE_CIRCLE, circle);
            }
        } catch (Exception e) {
            Logger.error("Failed creating close circle. message: %s. ", e.getMessage());
        }
        return circle;
    }

    /**
     * checks if a screen point lies within the on-screen bounds of a view.
     */
    private boolean isPointInView(View view_inner, int x, int y) {
        Rect outRect_inner = new Rect();
        int[] location_inner = new int[2];
        view_inner.getDrawingRect(outRect_inner);
        view_inner.getLocationOnScreen(location_inner);

        // The drawing rect starts at 0,0 in the view's own coordinates, and shifting it by the
        // screen location lets it be compared with MotionEvent raw coordinates. Example: a 100 by
        // 100 view at screen 200,300 contains 250,350 but not 250,450.
        outRect_inner.offset(location_inner[0], location_inner[1]);

        return outRect_inner.contains(x, y);
    }

    /**
     * Returns true only for an ACTION_UP that ends a drag without throwing. Down events, moves and
     * tap-ups return false, so the view's own touch handling still receives them.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean onTouch(View v, final MotionEvent motionEvent) {

        // A FrameLayout at index 0 of the view's parent is treated as the view's companion and
        // dragged with it.
        if (view.getParent() != null && ((ViewGroup) view.getParent()).getChildAt(0) instanceof FrameLayout) {
            parentFrame = ((ViewGroup) view.getParent()).getChildAt(0);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are relative to the screen, so the deltas stay correct while the
                // view itself moves under the finger.
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                startX = (int) view.getX();
                startY = (int) view.getY();

                if (parentFrame != null) {
                    parentStartX = (int) parentFrame.getX();
                    parentStartY = (int) parentFrame.getY();
                }

                // Returning false lets the view's own touch handling see the down event.
                return false;

            case MotionEvent.ACTION_UP:
                try {
                    // getAndSet both tests and clears the flag, so the next gesture starts out as
                    // a tap; an up with no drag returns false.
                    if (!dragging.getAndSet(false)) {
                        return false;
                    }
                    if (actionType != null && actionType.equals("drag") && closeCircle != null) {

                        // The dismiss check uses the point where the finger lifts, not the view's
                        // final position. A hit reports a close action carrying the promotion id
                        // to the listener.
                        if (isPointInView(closeCircle, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                            Logger.debug("I'm in the x circle - dismiss campaign");

                            if (listenerRef != null && listenerRef.get() != null) {
                                listenerRef.get().onAction(-1, "abbi://close", promotion.getPromotionId());
                            }
                        }

                        // In drag mode the circle is removed at the end of every drag, dismissed
                        // or not. The field is cleared only when the view still has a parent, and
                        // clearing it lets the next drag create a fresh circle.
                        if (view.getParent() != null) {
                            RelativeLayout parentRel = (RelativeLayout) view.getParent();
                            parentRel.removeView(closeCircle);
                            closeCircle = null;
                        }
                    }

                    // HORIZONTAL keeps only the vertical offset, VERTICAL keeps only the
                    // horizontal one, BOTH animates back to the start and NONE leaves the view at
                    // the drop point. Except for BOTH, the resulting position is saved to the
                    // promotion as screen percentages via pixelsToPercent. An unlisted axis value
                    // leaves the view where it was dropped and saves nothing.
                    if (axis != null) {
                        switch (axis) {
                            case HORIZONTAL:
                                //keep the vertical move, return view to its start x
                                view.setY((int) (startY + (motionEvent.getRawY() - downY)));
                                // Example: startY 200, downY 500 and a lift at rawY 650 give y
                                // 350, while x animates back to startX over 500 ms.
                                view.animate().x(startX).setDuration(500).start();
                                if (parentFrame != null) {
                                    parentFrame.setY((int) (parentStartY + (motionEvent.getRawY() - downY)));
                                    parentFrame.animate().x(parentStartX).setDuration(500).start();
                                }
                                ((PromotionConfig) promotion).setPositionX(ViewUtils.pixelsToPercent(startX, "x"));
                                ((PromotionConfig) promotion).setPositionY(ViewUtils.pixelsToPercent(view.getY(), "y"));
                                break;
                            case VERTICAL:
                                //keep the horizontal move, return view to its start y
                                view.setX((int) (startX + (motionEvent.getRawX() - downX)));
                                view.animate().y(startY).setDuration(500).start();
                                if (parentFrame != null) {
                                    parentFrame.setX((int) (parentStartX + (motionEvent.getRawX() - downX)));
                                    parentFrame.animate().y(parentStartY).setDuration(500).start();
                                }
                                ((PromotionConfig) promotion).setPositionX(ViewUtils.pixelsToPercent(view.getX(), "x"));
                                ((PromotionConfig) promotion).setPositionY(ViewUtils.pixelsToPercent(startY, "y"));
                                break;
                            case BOTH:
                                //return view to original point
                                view.animate().x(startX).setDuration(500).start();
                                view.animate().y(startY).setDuration(500).start();
                                if (parentFrame != null) {
                                    parentFrame.animate().x(parentStartX).setDuration(500).start();
                                    parentFrame.animate().y(parentStartY).setDuration(500).start();
                                }
                                break;

                            case NONE:
                                //leave view where it was dropped
                                ((PromotionConfig) promotion).setPositionX(ViewUtils.pixelsToPercent(view.getX(), "x"));
                                ((PromotionConfig) promotion).setPositionY(ViewUtils.pixelsToPercent(view.getY(), "y"));
                                break;

                        }
                    }
                    return true;

                } catch (Exception e) {
                    Logger.error("Can't handle Action Up" + e.getMessage());
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                try {
                    // The threshold is measured from the down point on every move, so even
                    // mid-drag the view stops following while the finger is within 50 pixels of
                    // that point on both axes. Example: with downX 100, a move to rawX 140 does
                    // nothing, while rawX 160 puts the view at startX + 60.
                    if (Math.abs(motionEvent.getRawX() - downX) > DRAG_THRESHOLD ||
                            Math.abs(motionEvent.getRawY() - downY) > DRAG_THRESHOLD) {
                        dragging.set(true);

                        // Adding the total delta since the down point to the start position,
                        // rather than per-move steps, keeps the view locked to the finger without
                        // accumulated drift.
                        view.setX((int) (startX + (motionEvent.getRawX() - downX)));
                        view.setY((int) (startY + (motionEvent.getRawY() - downY)));

                        if (parentFrame != null) {
                            parentFrame.setX((int) (parentStartX + (motionEvent.getRawX() - downX)));
                            parentFrame.setY((int) (parentStartY + (motionEvent.getRawY() - downY)));
                        }
                        // The circle is created on the first move past the threshold, and only for
                        // drag-type promotions.
                        if (closeCircle == null && actionType != null && actionType.equals("drag")) {
                            closeCircle = createCloseCircle();


                            if (closeCircle != null) {
                                //add close circle
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(70), ViewUtils2.dpToPx(70));
                                int distance = 30;
                                // Centers the 70 dp circle horizontally, since 35 dp is half its
                                // width. It starts at the screen's bottom edge and is then slid up
                                // 105 dp into view.
                                closeCircle.setX(ViewUtils2.getScreenSize().x / 2.0f - ViewUtils2.dpToPx(distance + 5));
                                closeCircle.setY(ViewUtils2.getScreenSize().y);
                                if (view.getParent() != null) {
                                    RelativeLayout parentRel = (RelativeLayout) view.getParent();
                                    parentRel.addView(closeCircle, lp);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                        parentRel.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                }

                                closeCircle.animate().
                                        y(closeCircle.getY() - ViewUtils2.dpToPx(105)).
                                        setDuration(500).start();
                            }
                        }

                        // Entering the circle vibrates once. vibrateReady stays false until a move
                        // lands outside the circle, so hovering inside does not repeat the pulse.
                        if (closeCircle != null && isPointInView(closeCircle, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                            if (vibrateReady) {
                                try {
                                    // Vibration happens only when the app holds the VIBRATE
                                    // permission. Without it the entry is still marked, so the
                                    // check does not repeat until the finger leaves.
                                    if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibrator != null) {
                                            // VibrationEffect exists from API 26; older devices
                                            // use the plain duration overload.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                vibrator.vibrate(VibrationEffect.createOneShot(Long.parseLong(VIBRATE_LENGTH), VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                vibrator.vibrate(Long.parseLong(VIBRATE_LENGTH));
                                            }
                                        }
                                    }
                                    vibrateReady = false;
                                } catch (Exception ex) {
                                    Logger.error("can't handle with vibrate " + ex.getMessage());
                                }
                            }
                        } else {
                            vibrateReady = true;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("Cant handle Action Move " + e.getMessage());
                }
                // Move events return false even while a drag is in progress.
                return false;
            default:
                return false;
        }
    }
}
