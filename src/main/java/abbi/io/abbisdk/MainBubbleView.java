/*
 * A fixed-size square bubble that stacks one image per state, plus a spinning loader, and shows
 * only the child for the current state. The constructor builds every child and adds them in a
 * fixed order that sets their drawing order, then hides the state images. setMainBubbleState hides
 * everything and reveals one child, fading some of them in. getState reports the last value set.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class MainBubbleView extends RelativeLayout {
  private ImageView mainImage, stateTwoImage;
  private ImageView stateThreeImage, stateFourImage, stateFiveImage;
  private ImageView stateSixImage, stateSevenImage, stateNineImage, stateTenImage, stateEightImage;
  private Context context;
  private ProgressBar loader;
  /**
   * Centered square whose side is the elevation argument in px; most init methods pass it to
   * createImageView.
   */
  private final RelativeLayout.LayoutParams loaderParams;
  private int state;

  public MainBubbleView(Context context, int size, int elevation, int padding) {
    super(context);
    this.context = context;

    int padding_px = ViewUtils2.dpToPx(elevation);
    final int size_px = ViewUtils2.dpToPx(size);

    // The parent is expected to be a LinearLayout; size dp becomes both width and height, and the
    // padding argument becomes the left and right margins.
    final LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(size_px, size_px);
    parentParams.leftMargin = ViewUtils2.dpToPx(padding);
    parentParams.rightMargin = ViewUtils2.dpToPx(padding);

    setLayoutParams(parentParams);
    // Runs before the images exist: mainImage is still null, so the hide block is skipped and case
    // 0 does nothing, leaving only the recorded state.
    setMainBubbleState(0);

    mainImage = new ImageView(context);
    stateTwoImage = new ImageView(context);
    stateThreeImage = new ImageView(context);
    stateFiveImage = new ImageView(context);
    stateFourImage = new ImageView(context);
    stateSixImage = new ImageView(context);
    stateSevenImage = new ImageView(context);
    stateNineImage = new ImageView(context);
    stateTenImage = new ImageView(context);
    stateEightImage = new ImageView(context);
    loader = new ProgressBar(this.context,null, android.R.attr.progressBarStyleLargeInverse);
    loaderParams = new RelativeLayout.LayoutParams(padding_px, padding_px);
    loaderParams.addRule(CENTER_IN_PARENT);
    android.support.v4.view.ViewCompat.setElevation(this, 15);

    // Each init call replaces its field with the view from ViewUtils.createImageView, so these
    // must run before the addView calls below, or the replaced instances would be attached
    // instead.
    initMainImage();
    initStateTwoImage();
    initStateThreeImage();
    initStateFourImage();
    initStateFiveImage();
    styleLoader();
    initStateSixImage();
    initStateSevenImage();
    initStateEightImage();
    initStateNineImage();
    initStateTenImage();

    // Later children are drawn over earlier ones, so the loader and the images for states six to
    // ten sit above the main image.
    addView(stateTwoImage);
    addView(stateThreeImage);
    addView(mainImage);
    addView(stateFiveImage);
    addView(stateFourImage);
    addView(loader);
    addView(stateSixImage);
    addView(stateSevenImage);
    addView(stateEightImage);
    addView(stateNineImage);
    addView(stateTenImage);

    // The main image and the loader are not hidden here; styleLoader has made the loader visible.
    stateTwoImage.setVisibility(GONE);
    stateThreeImage.setVisibility(GONE);
    stateFiveImage.setVisibility(GONE);
    stateFourImage.setVisibility(GONE);
    stateSixImage.setVisibility(GONE);
    stateSevenImage.setVisibility(GONE);
    stateEightImage.setVisibility(GONE);
    stateNineImage.setVisibility(GONE);
    stateTenImage.setVisibility(GONE);
  }

  private void initMainImage() {
    mainImage = ViewUtils.createImageView(3, ImageAssets.mainBubble, loaderParams, context);
  }

  private void styleLoader(){
    try {
      // Holds 10 dp in px, used as padding on each side of the loader.
      int elevation = ViewUtils2.dpToPx(10);
      loader.setIndeterminate(true);
      loader.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      loader.setPadding(elevation, elevation, elevation, elevation);

      // Before Lollipop the indeterminate drawable is wrapped, tinted white and unwrapped back;
      // newer versions apply a white SRC_IN color filter directly.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        Drawable wrapDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(loader.getIndeterminateDrawable());
        android.support.v4.graphics.drawable.DrawableCompat.setTint(wrapDrawable, android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.white));
        loader.setIndeterminateDrawable(android.support.v4.graphics.drawable.DrawableCompat.unwrap(wrapDrawable));
      } else {
        loader.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
      }
    } catch(Exception ex) {
      // Any failure is logged, and the loader keeps whatever styling was applied before it.
      Logger.error("setLoaderView error: " + ex.getMessage());
    }
  }

  private void initStateTwoImage() {
    stateTwoImage = ViewUtils.createImageView(ViewUtils2.dpToPx(5), ImageAssets.bubbleStateTwo, loaderParams, context);
  }

  private void initStateThreeImage() {
    // State three fills the whole bubble instead of using the centered square.
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    stateThreeImage = ViewUtils.createImageView(0, ImageAssets.bubbleStateThree, params, context);
  }

  private void initStateFourImage() {
    stateFourImage = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageAssets.bubbleStateFour, loaderParams, context);
  };

  private void initStateSixImage() {
    stateSixImage = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageAssets.bubbleStateSix, loaderParams, context);
  }

  private void initStateSevenImage() {
    stateSevenImage = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageAssets.bubbleStateSeven, loaderParams, context);
  }

  private void initStateTenImage() {
    stateTenImage = ViewUtils.createImageView(ViewUtils2.dpToPx(5), ImageAssets.bubbleStateTen, loaderParams, context);
    // Nine and ten are built with the shared square params and then switched to fill the whole
    // bubble.
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    stateTenImage.setLayoutParams(params);
  }

  private void initStateNineImage() {
    stateNineImage = ViewUtils.createImageView(ViewUtils2.dpToPx(5), ImageAssets.bubbleStateNine, loaderParams, context);
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    stateNineImage.setLayoutParams(params);
  }

  private void initStateFiveImage() {
    stateFiveImage = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageAssets.bubbleStateFive, loaderParams, context);
  }

  private void initStateEightImage() {
    stateEightImage = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageAssets.bubbleStateEight, loaderParams, context);
  }

  public int getState() {
    return this.state;
  }

  public void setMainBubbleState(int state) {
    // The value is stored even when no case matches it, and in that case every child stays hidden.
    this.state = state;

    // Skipped only during construction, before the images exist; afterwards every child is hidden
    // first, so at most one is shown.
    if (mainImage != null) {
      stateTwoImage.setVisibility(GONE);
      stateThreeImage.setVisibility(GONE);
      stateFiveImage.setVisibility(GONE);
      stateFourImage.setVisibility(GONE);
      loader.setVisibility(GONE);
      // Alpha is reset to 0 as the view is hidden, so the fade-in for states 0, 6 and 7 starts
      // from transparent.
      mainImage.animate().alpha(0f);
      mainImage.setVisibility(GONE);
      stateSixImage.animate().alpha(0f);
      stateSixImage.setVisibility(GONE);
      stateSevenImage.animate().alpha(0f);
      stateSevenImage.setVisibility(GONE);
      stateEightImage.setVisibility(GONE);
      stateNineImage.setVisibility(GONE);
      stateTenImage.setVisibility(GONE);
    }

    // Example: state 6 hides all, makes the sixth image visible and animates its alpha from 0 to
    // 1; states 2 to 5 and 8 just become visible at their current alpha.
    switch (state) {
      case 2:
        stateTwoImage.setVisibility(VISIBLE);
        break;

      case 3:
        stateThreeImage.setVisibility(VISIBLE);
        break;

      case 4:
        stateFourImage.setVisibility(VISIBLE);
        break;

      case 5:
        stateFiveImage.setVisibility(VISIBLE);
        break;

      case 6:
        stateSixImage.setVisibility(VISIBLE);
        stateSixImage.animate().alpha(1f);
        break;

      case 7:
        stateSevenImage.setVisibility(VISIBLE);
        stateSevenImage.animate().alpha(1f);
        break;

      case 8:
        stateEightImage.setVisibility(VISIBLE);
        break;

      case 9:
        stateNineImage.setVisibility(VISIBLE);
        stateNineImage.animate().alpha(1f);
        break;

      case 10:
        stateTenImage.setVisibility(VISIBLE);
        stateTenImage.animate().alpha(1f);
        break;

      case 0:
        // Guarded because the constructor's call reaches here before mainImage is built.
        if (mainImage != null) {
          mainImage.setVisibility(VISIBLE);
          mainImage.animate().alpha(1f);
        }
        break;

      // State 1 shows the spinning loader alone.
      case 1:
        loader.setVisibility(VISIBLE);
        break;
    }
  }

}
