/*
 * Builds the top-of-screen bubble bar. It is a horizontal row holding the secondary bubble, the
 * precise-capture buttons, the main bubble, an "!" badge and a navigate bubble, in that
 * left-to-right order. Every child starts hidden, and callers reach each one through its getter to
 * switch states or visibility. The ActionListener given to the constructor is passed on to the
 * precise-capture buttons for their level clicks.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WalkMeBubbleLayout extends LinearLayout {
  private MainBubbleView mainBubble;
  private SecondaryBubbleView navigateBubble;
  private SecondaryBubbleView2 secondaryBubble;
  private PreciseCaptureButtonsLayout preciseCaptureButtons;
  private TextView editWtBadge;
  private ActionListener listener;

  /**
   * Receives the level-down and level-up button clicks.
   */
  public interface ActionListener {
    void onLevelDown();

    void onLevelUp();
  }

  public WalkMeBubbleLayout(Context context, ActionListener listener) {
    super(context);
    this.listener = listener;
    setMainLayout(context);
  }

  private TextView createEditWtBadge(Context context) {
    TextView view = new TextView(context);
    int size = ViewUtils2.dpToPx(25);
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
    params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.abbi_walk_me_bubble_view);
    // The -20 dp left margin pulls the badge back over the end of the main bubble added before it,
    // and the 4 dp top margin drops it slightly from the top.
    int margin = -ViewUtils2.dpToPx(20);
    int p = ViewUtils2.dpToPx(4);
    params.setMargins(margin, p, 0, 0);
    view.setText("!");
    view.setGravity(Gravity.CENTER);
    view.setTextSize(12);
    view.setTextColor(Color.parseColor(UiConstants.colorRose));
    view.setTypeface(null, Typeface.BOLD);
    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(100);
    shape.setColor(Color.WHITE);
    // setBackground exists from Jelly Bean on; on older versions the badge has no background.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackground(shape);
    }
    android.support.v4.view.ViewCompat.setElevation(view, 20);
    view.setLayoutParams(params);
    return view;
  }

  private void setMainLayout(Context context) {
    // Main bubble: 80 dp square, with 45 passed as elevation and 10 dp side margins; the other
    // bubbles and the button strip are 45 dp tall with 10 dp margins.
    mainBubble = new MainBubbleView(context, 80, 45, 10);
    mainBubble.setId(R.id.abbi_walk_me_bubble_view);
    preciseCaptureButtons = new PreciseCaptureButtonsLayout(context, listener, 45, 10);
    secondaryBubble = new SecondaryBubbleView2(context, 45, 10);
    secondaryBubble.setId(R.id.abbi_walk_me_secondary_bubble_view);
    editWtBadge = createEditWtBadge(context);
    navigateBubble = new SecondaryBubbleView(context, 45, 10);
    // Clipping is turned off so that the overlapping badge and the children's elevation shadows
    // are not cut at the row's bounds.
    setClipToPadding(false);
    setClipChildren(false);
    setGravity(Gravity.CENTER_VERTICAL);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
      } catch (Throwable t) {
        Logger.error(t.getMessage());
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setClipToOutline(false);
    }
    // These are RelativeLayout params, so the row expects a RelativeLayout parent: centered
    // horizontally at the top and pushed down by the status bar height; -1 is the value
    // RelativeLayout uses for true.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
    params.topMargin = ViewUtils2.getStatusBarHeight(context);
    setLayoutParams(params);
    addView(secondaryBubble);
    addView(preciseCaptureButtons);
    addView(mainBubble);
    addView(editWtBadge);
    addView(navigateBubble);
    mainBubble.setVisibility(GONE);
    secondaryBubble.setVisibility(GONE);
    preciseCaptureButtons.setVisibility(GONE);
    editWtBadge.setVisibility(GONE);
    navigateBubble.setVisibility(GONE);
  }

  public TextView getEditWtBadge() {
    return editWtBadge;
  }

  public MainBubbleView getMainBubbleView() {
    return mainBubble;
  }

  public SecondaryBubbleView getNavigateBubbleView() {
    return navigateBubble;
  }

  public PreciseCaptureButtonsLayout getPreciseCaptureButtonsLayout() {
    return preciseCaptureButtons;
  }

  public SecondaryBubbleView2 getSecondaryBubbleView() {
    return secondaryBubble;
  }

}
