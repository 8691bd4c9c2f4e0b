/*
 * Runs a four-page swipeable tutorial. TermsPagerAdapter inflates the pages from a fixed layout
 * list, and a row of dots with Next and Skip buttons sits beneath them. onCreateView wires the
 * views, draws the dots for page 0, attaches the adapter and page-change listener, switches the
 * window to fullscreen and installs the button handlers. Each page change, from a swipe or from
 * Next, passes through pageChangeListener, which redraws the dots and restyles the buttons for the
 * last page or for the others. A host implementing NotificationListener is told loading is on
 * while the fragment is resumed and off once it stops.
 */
package obronor.elementfleet.tech.obronor.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.termscondition.TermsPagerAdapter;

public class InteractionTutorialFragment extends Fragment {

    private ViewPager viewPager;
    TermsPagerAdapter tutorialAdapter;
    private LinearLayout dotsLayout;
    TextView[] dots;
    /**
     * Layout resource ids, one per page; its length sets the number of dots and decides which
     * position onPageSelected treats as the last page.
     */
    private int[] screenLayouts;
    private Button skipButton;
    private Button nextButton;
    /**
     * Host activity cast in onAttach and cleared in onDetach; it stays null when the host does not
     * implement NotificationListener.
     */
    private NotificationListener listener;
    RelativeLayout welcomeInfoLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interaction_tutorial, container, false);

        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        // The cast assumes the host is an AppCompatActivity.
        activity.getSupportActionBar().show();

        welcomeInfoLayout = (RelativeLayout) view.findViewById(R.id.activity_terms_condition_rl_welcome_app_info);
        viewPager = (ViewPager) view.findViewById(R.id.activity_terms_condition_view_pager);
        dotsLayout = (LinearLayout) view.findViewById(R.id.activity_terms_condition_layoutDots);
        nextButton= (Button) view.findViewById(R.id.activity_terms_condition_btn_next);
        skipButton = (Button) view.findViewById(R.id.activity_terms_condition_btn_skip);

        nextButton.setTextColor(getResources().getColor(R.color.color_black, getActivity().getTheme()));
        nextButton.setText(getResources().getText(R.string.next));
        // layouts of all tutorial screens
        screenLayouts = new int[]{
                R.layout.interaction_welcome_screen,
                R.layout.interaction_track_reports_miles,
                R.layout.interaction_find_suppliers,
                R.layout.interaction_self_suppliers
        };
        // Must come after screenLayouts is assigned, because updateDots sizes its dot array from
        // it; page 0 starts highlighted before the adapter is attached.
        updateDots(0);

        tutorialAdapter = new TermsPagerAdapter(screenLayouts, getContext());
        viewPager.setAdapter(tutorialAdapter);
        // The listener handles every later page change, while the initial Next styling for page 0
        // is set explicitly above.
        viewPager.addOnPageChangeListener(pageChangeListener);


        hideSystemUi();
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both Skip and the final Next press close the tutorial through the same
                // fragment manager call.
                getFragmentManager().popBackStack();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // advance to the next page, or close the tutorial after the last one
                int currentPage = getPageAfter(1);
                // Example: from page 1, currentPage is 2, so the pager moves to page 2 and the
                // button keeps its transparent Next look with end-aligned black text.
                if(currentPage <= 2 ){
                    viewPager.setCurrentItem(currentPage);// go to next page
                    nextButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    nextButton.setTextColor(getResources().getColor(R.color.color_black, getActivity().getTheme()));
                    nextButton.setBackgroundColor(getResources().getColor(R.color.transparent, getActivity().getTheme()));
                }else if(currentPage == 3){
                    // Reached from page 2 and lands on the fourth and last screen: the button
                    // becomes a centered green Get Started and Skip is hidden, the same styling
                    // onPageSelected applies for that position.
                    viewPager.setCurrentItem(currentPage);
                    nextButton.setText(getResources().getText(R.string.getStarted));
                    nextButton.setTextColor(getResources().getColor(R.color.text_color_white, getActivity().getTheme()));
                    nextButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    nextButton.setBackground(getResources().getDrawable(R.drawable.border_button_green, getActivity().getTheme()));
                    skipButton.setVisibility(View.GONE);
                } else {
                    // Reached only when Next is pressed while already on the last page (current
                    // item 3, so currentPage 4), which ends the tutorial.
                    getFragmentManager().popBackStack();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onStop below, so the host's loading flag is on exactly between resume and
        // stop.
        listener.setLoading(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        listener.setLoading(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            String errorMsg = context.toString();
            // Only logs, using the context's string as the tag; listener stays null in this case.
            Log.d(errorMsg, " must implement OnFragmentInteractionListener");
        }

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fires for swipes and for setCurrentItem calls made by Next, so the button state set here is
     * what the user ends up seeing.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            updateDots(position);

            // With four layouts the last position is 3, where Next becomes a centered green Get
            // Started and Skip disappears. Any other position restores the transparent Next look
            // and shows Skip again, so swiping back from the last page undoes the change.
            if(position == screenLayouts.length-1){
                nextButton.setText(getResources().getText(R.string.getStarted));
                nextButton.setTextColor(getResources().getColor(R.color.text_color_white, getActivity().getTheme()));
                nextButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                nextButton.setBackground(getResources().getDrawable(R.drawable.border_button_green, getActivity().getTheme()));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
                nextButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                nextButton.setTextColor(getResources().getColor(R.color.color_black, getActivity().getTheme()));
                nextButton.setBackgroundColor(getResources().getColor(R.color.transparent, getActivity().getTheme()));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Rebuilds the whole indicator row on each call instead of recoloring: old dots are removed,
     * one bullet TextView per layout is added in the inactive color, then the one at currentPage
     * is lit. currentPage must be below screenLayouts.length or the index throws.
     */
    private void updateDots(int currentPage) {

         dots = new TextView[screenLayouts.length];

        int colorsActive = getResources().getColor(R.color.dot_light, getActivity().getTheme());
        int colorsInactive = getResources().getColor(R.color.dot_dark, getActivity().getTheme());

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive);
    }

    /**
     * Returns the pager's current index plus the given step, with no bounds check; Next passes 1
     * and tests the result itself.
     */
    private int getPageAfter(int page) {
        return viewPager.getCurrentItem() + page;
    }

    private void setStatusBarTransparent() {
        // Window.setStatusBarColor exists only from API 21, so older versions leave the status bar
        // unchanged.
        if(Build.VERSION.SDK_INT < 21){
            return;
        }else{
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
    /**
     * Hides the system Ui.
     */
    private void hideSystemUi() {
        // On API 21 and above the content is laid out behind the system bars and the window is
        // flagged fullscreen.
        if (Build.VERSION.SDK_INT >= 21) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        welcomeInfoLayout.setVisibility(View.VISIBLE);
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        setStatusBarTransparent();
    }



    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
