/*
 * Builds one tab view per ViewPager page and keeps the tabs and pages in step: tapping a tab calls
 * setCurrentItem, and the page listener redraws the strip and scrolls the selected tab to the
 * centre. The inner TabStrip draws the selected tab's underline and the dividers in onDraw, using
 * the colorizer. setCustomTabView and setTabBadges only store values that populateTabs reads, so
 * both must be called before setViewPager for the layout and badges to apply.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

/**
 * A scrolling row of tabs, one per page of a ViewPager (titles from the adapter's getPageTitle). Each tab
 * is inflated from a custom layout; the Maintenance and Recall tabs show a count badge. The selected tab
 * is underlined in its colorizer colour and tabs are separated by dividers in theirs. Tapping a tab pages
 * the pager; paging moves the underline.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours for a tab's underline and the divider after it. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private TabColorizer colorizer;
    private int tabLayoutId, tabTextId, tabImageId, tabCountId;
    /**
     * Badge texts, read only while the tabs are built.
     */
    private String pmCount, recallCount;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the view's width when the tabs are narrower than it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId, int imageViewId, int countViewId) {
        tabLayoutId = layoutResId;
        tabTextId = textViewId;
        tabImageId = imageViewId;
        tabCountId = countViewId;
    }

    /** Counts shown on the Maintenance and Recall tabs; "0" or no number hides the badge. */
    public void setTabBadges(String pmCount, String recallCount) {
        this.pmCount = pmCount;
        this.recallCount = recallCount;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // The old tabs and the old pager's listener are dropped first, so a repeated call
        // duplicates neither; a null pager leaves the strip empty.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            // The pager must already have an adapter, since populateTabs reads it without a null
            // check.
            populateTabs();
        }
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // onDraw takes the underline's position from getCurrentItem, so a redraw moves it.
            tabStrip.invalidate();
            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                // Centres the tab: a tab at left 600 with width 200, in a 400-wide view, scrolls
                // to 600 - 100 = 500.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    };

    private void populateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(tabLayoutId, tabStrip, false);
            CharSequence title = adapter.getPageTitle(i);
            ((TextView) tab.findViewById(tabTextId)).setText(title);
            View image = tab.findViewById(tabImageId);
            if (image != null) {
                image.setVisibility(GONE);
            }
            TextView count = tab.findViewById(tabCountId);
            String badge = null;
            // Badges are chosen by comparing the tab title with the maintenance and recall
            // strings, so every other tab gets none.
            if (title != null && title.toString().equals(getContext().getString(R.string.maintenance))) {
                badge = pmCount;
            } else if (title != null && title.toString().equals(getContext().getString(R.string.recall))) {
                badge = recallCount;
            }
            if (count != null) {
                // Shown only for a whole number above zero after trimming: "3" and "03" show,
                // while "0", "-1" or "abc" hide the badge and clear its text.
                boolean show = badge != null && badge.trim().matches("[0-9]+") && Integer.parseInt(badge.trim()) > 0;
                count.setVisibility(show ? VISIBLE : GONE);
                count.setText(show ? badge.trim() : "");
            }
            // A final copy of i, so each click listener pages to its own tab.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private final int dividerWidth;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this lets the indicator and dividers draw.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            float density = getResources().getDisplayMetrics().density;
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            // Screen density truncated to whole pixels, at least 1: a density of 2.75 gives 2, and
            // 0.75 gives 1.
            dividerWidth = Math.max(1, (int) density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (viewPager == null || colorizer == null) {
                return;
            }
            int height = getHeight();
            int selected = viewPager.getCurrentItem();
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i == selected) {
                    paint.setColor(colorizer.getIndicatorColor(i));
                    // A 3dp bar along the bottom edge of the selected tab.
                    canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, paint);
                }
                if (i < getChildCount() - 1) {
                    paint.setColor(colorizer.getDividerColor(i));
                    // A divider after every tab except the last, spanning the middle half of the
                    // height: for a height of 48 it runs from 12 to 36.
                    canvas.drawRect(tab.getRight(), height / 4, tab.getRight() + dividerWidth, height * 3 / 4, paint);
                }
            }
        }
    }
}
