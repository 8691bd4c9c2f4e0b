/*
 * A white, pill-shaped horizontal strip of six image buttons for the precise-capture flow: cancel,
 * start, a greyed start, level down, level up and approve. The buttons are kept in a map by string
 * key. Those whose key begins with "level" form one group, driven by setPreciseCaptureLevelsState,
 * and the rest form another, driven by setPreciseCaptureButtonsState. Each setter hides only its
 * own group before showing the buttons its state calls for. Cancel, start and approve report to a
 * capture listener set later, while level clicks go to the ActionListener given at construction.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class PreciseCaptureButtonsLayout extends LinearLayout {
  /**
   * HashMap iteration order is unspecified, so the display order comes from the addView calls, not
   * from this map.
   */
  private HashMap<String, ImageButton> buttons = new HashMap<>();
  /**
   * Both level keys must keep the "level" prefix, because the state setters use startsWith on it
   * to tell the two groups apart.
   */
  private static String levelUpKey = "levelUp";
  private static String levelDownKey = "levelDown";
  private static String startPreciseKey = "startPrecise";
  private static String startPreciseGreyedKey = "startPreciseGreyed";
  private static String xKey = "x";
  private static String vKey = "v";
  private PreciseCaptureListener captureListener;
  private WalkMeBubbleLayout.ActionListener listener;
  public PreciseCaptureButtonsLayout(Context context, WalkMeBubbleLayout.ActionListener listener, int size, int margin) {
    super(context);
    final int size_px = ViewUtils2.dpToPx(size);
    this.listener = listener;

    setClickable(false);
    setFocusable(false);
    final LayoutParams parentParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size_px);
    parentParams.leftMargin = ViewUtils2.dpToPx(margin);
    parentParams.rightMargin = ViewUtils2.dpToPx(margin);
    setLayoutParams(parentParams);
    // Forcing left-to-right keeps the button order fixed under right-to-left locales; if this
    // fails, the error is logged and the system direction stays.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
      } catch (Throwable t) {
        Logger.error(t.getMessage());
      }
    }
    setOrientation(HORIZONTAL);
    android.support.v4.view.ViewCompat.setElevation(this, 12);
    GradientDrawable shape = new GradientDrawable();
    // A large corner radius rounds the ends of the strip into a pill.
    shape.setCornerRadius(100);
    shape.setColor(Color.WHITE);
    ViewUtils2.setViewBackground(this, shape);
    final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size_px, size_px);
    ImageButton x = new ImageButton(context);
    ImageLoader.getInstance().loadImageInto(ImageAssets.xButton, x);
    x.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Null until setPreciseCaptureListener is called, so clicks before then do nothing.
        if (captureListener != null) {
          captureListener.onPreciseCanceled();
        }
      }
    });
    buttons.put(xKey, x);
    addView(x);
    ImageButton startPrecise = new ImageButton(context);
    ImageLoader.getInstance().loadImageInto(ImageAssets.startPrecise, startPrecise);
    startPrecise.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (captureListener != null) {
          captureListener.onPreciseStarted();
        }
      }
    });
    buttons.put(startPreciseKey, startPrecise);
    addView(startPrecise);
    ImageButton startPreciseGreyed = new ImageButton(context);
    ImageLoader.getInstance().loadImageInto(ImageAssets.startPreciseGreyed, startPreciseGreyed);
    // The greyed start button gets an empty click handler, so tapping it does nothing.
    startPreciseGreyed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {}
    });
    buttons.put(startPreciseGreyedKey, startPreciseGreyed);
    addView(startPreciseGreyed);
    ImageButton levelDown = new ImageButton(context);
    ImageLoader.getInstance().loadImageInto(ImageAssets.levelDown, levelDown);
    levelDown.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (PreciseCaptureButtonsLayout.this.listener != null) {
          PreciseCaptureButtonsLayout.this.listener.onLevelDown();
        }
      }
    });
    buttons.put(levelDownKey, levelDown);
    addView(levelDown);
    ImageButton levelUp = new ImageButton(context);
    ImageLoader.getInstance().loadImageInto(ImageAssets.levelUp, levelUp);
    levelUp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (PreciseCaptureButtonsLayout.this.listener != null) {
          PreciseCaptureButtonsLayout.this.listener.onLevelUp();
        }
      }
    });
    buttons.put(levelUpKey, levelUp);
    addView(levelUp);
    ImageButton v = new ImageButton(context);
    ImageLoader.getInstance().loadImageInto(ImageAssets.vButton, v);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (captureListener != null) {
          captureListener.onSelectionApproved();
        }
      }
    });
    buttons.put(vKey, v);
    addView(v);
    // Every button gets the same square params, a centered image and no background, and starts
    // hidden; a state setter must be called to show any of them.
    for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
      entry.getValue().setScaleType(ImageView.ScaleType.CENTER);
      entry.getValue().setLayoutParams(buttonParams);
      entry.getValue().setBackgroundResource(0);
      entry.getValue().setVisibility(GONE);
    }
  }

  public void setPreciseCaptureButtonsState(int newState) {
    // State 0 leaves the strip's own visibility alone; any other value makes the strip visible
    // before the buttons are chosen.
    if (newState != 0) setVisibility(VISIBLE);
    for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
      if (!entry.getKey().startsWith("level")) {
        entry.getValue().setVisibility(GONE);
      }
    }
    // Example: 9 shows the greyed start and cancel buttons, and 11 shows cancel and approve; 0 or
    // an unlisted value leaves this group hidden, and the level buttons keep their visibility.
    switch (newState) {
      case 0:
        break;

      case 8:
        if (buttons.get(startPreciseKey) != null) {
          buttons.get(startPreciseKey).setVisibility(VISIBLE);
        }
        break;

      case 9:
        if (buttons.get(startPreciseGreyedKey) != null)
          buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);
        if (buttons.get(xKey) != null)  buttons.get(xKey).setVisibility(VISIBLE);
        break;

      case 10:
        if (buttons.get(startPreciseGreyedKey) != null) buttons.get(startPreciseGreyedKey).setVisibility(VISIBLE);
        break;

      case 11:
        if (buttons.get(xKey) != null)  buttons.get(xKey).setVisibility(VISIBLE);
        if (buttons.get(vKey) != null) buttons.get(vKey).setVisibility(VISIBLE);
        break;
    }
  }

  public void setPreciseCaptureLevelsState(int newState) {
    for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
      if (entry.getKey().startsWith("level")) {
        entry.getValue().setVisibility(GONE);
      }
    }
    // State 4 hides both level buttons without changing the strip's visibility; 5 shows level up,
    // 6 shows both, and 7 shows level down.
    if (newState != 4) setVisibility(VISIBLE);
    switch (newState) {
      case 4:
        break;

      case 5:
        if (buttons.get(levelUpKey) != null) {
          buttons.get(levelUpKey).setVisibility(VISIBLE);
        }
        break;

      case 6:
        if (buttons.get(levelUpKey) != null) {
          buttons.get(levelUpKey).setVisibility(VISIBLE);
        }
        if (buttons.get(levelDownKey) != null) {
          buttons.get(levelDownKey).setVisibility(VISIBLE);
        }
        break;

      case 7:
        if (buttons.get(levelDownKey) != null) {
          buttons.get(levelDownKey).setVisibility(VISIBLE);
        }
        break;
    }
  }

  /**
   * Replaces any earlier capture listener; passing null silences cancel, start and approve.
   */
  public void setPreciseCaptureListener(PreciseCaptureListener listener) {
    captureListener = listener;
  }
}
