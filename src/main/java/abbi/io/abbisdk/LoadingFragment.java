/*
 * Shows a full-screen, semi-opaque overlay with a centered, spinning progress bar that swallows
 * touches. The overlay is built once in onCreate, and onCreateView hands back that same view, so
 * the overlay must exist before the view is requested.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingFragment extends Fragment {
  private Context context;
  private RelativeLayout overlay;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces the context stored by onAttach, which runs earlier, with the host activity; the
    // progress bar below is built from it.
    context = getActivity();
    buildOverlay();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return overlay;
  }

  private void buildOverlay() {
    // Determine the screen dimension
    Point screenSize = ViewUtils2.getScreenSize();

    // Make the layout full screen
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
    overlay = new RelativeLayout(getActivity());
    overlay.setLayoutParams(layoutParams);
    overlay.setBackgroundColor(UiConstants.overlayBackground);

    // Let the layout match its parent
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // These params replace the screen-sized ones set just above, so the overlay takes its size
    // from the container it is put in.
    overlay.setLayoutParams(rlp);

    // Initialize progress bar at the center of the layout
    ProgressBar progressBar;
    progressBar = new ProgressBar(context,null, android.R.attr.progressBarStyleLarge);
    // Indeterminate mode keeps it spinning with no progress value to update.
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(View.VISIBLE);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    overlay.addView(progressBar, params);

    // Prevent touches from going to the activity
    overlay.setClickable(true);
  }
}
