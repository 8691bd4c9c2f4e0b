/*
 * Adapter that shows a list of string pairs as two-line rows with a title and a smaller value. A
 * pair whose first string is exactly "Public" or "Private" is drawn as a bold header on a light
 * gray background instead. getView builds a new view for every position and ignores the recycled
 * view, and the widget fields are repointed to the views of the latest row.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PairListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Pair<String, String>> pairs;

    /**
     * These fields hold the views of whichever row or header was built most recently.
     */
    private TextView titleView;
    private TextView typeView;
    private TextView headerView;

    public PairListAdapter(Context c, ArrayList<Pair<String, String>> pairs) {
        this.context = c;
        this.pairs = pairs;
    }

    /**
     * Builds a row: a vertical LinearLayout holding a 20sp title above a 12sp translucent value
     * line, with 8dp horizontal padding and 5dp vertical padding on the row.
     */
    private RelativeLayout createPairRow() {
        int spacing = ViewUtils2.dpToPx(5);

        RelativeLayout row = new RelativeLayout(context);
        // Blocking descendant focus, together with a non-clickable title, lets taps register on
        // the list row itself.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        int horizontalSpacing = ViewUtils2.dpToPx(8);
        row.setPadding(horizontalSpacing, spacing, horizontalSpacing, spacing);

        LinearLayout layout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(spacing, spacing, spacing, spacing);
        layout.setLayoutParams(layoutParam);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("User Attributes title");
        try {
            android.support.v4.view.ViewCompat.setElevation(titleView, 0);
        }
        catch (Throwable e){
            Logger.error(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.colorDarkText));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(linearLayoutParams);
        // setTextAppearance runs after the color and size calls and may replace them with the
        // values from that style.
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        layout.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        typeView.setPadding(0, spacing / 2, 0, 0);
        typeView.setText("User Attributes value");
        typeView.setTextColor(Color.parseColor(UiConstants.colorTranslucentDark));
        typeView.setTextSize(12);
        LinearLayout.LayoutParams typeLinearLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        typeView.setLayoutParams(typeLinearLayoutParams);
        layout.addView(typeView);

        row.addView(layout);
        return row;
    }


    /**
     * The placeholder text "Public" is always replaced by the pair's own first string in getView.
     */
    private TextView createHeaderView() {
        int spacing = ViewUtils2.dpToPx(15);

        headerView = new TextView(context);
        headerView.setText("Public");
        headerView.setTextSize(UiConstants.fontSize);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);

        headerView.setPadding(spacing, spacing, spacing, spacing);
        headerView.setTextColor(Color.BLACK);

        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setBackgroundColor(Color.parseColor("#f6f6f6"));
        return headerView;
    }

    @Override
    public int getCount() {
        return pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return pairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so positions cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View views, ViewGroup parent) {
        View v;

        Pair<String, String> pair = pairs.get(position);
        // The match is exact and case-sensitive; "public" would become a normal row. A null first
        // string throws NullPointerException here.
        if (pair.first.equals("Public") || pair.first.equals("Private")) {

            v = createHeaderView();

            headerView = (TextView) v.findViewById((R.id.abbi_walk_power_mode_list_header_view));
            headerView.setText(pair.first);

        } else {

            v = createPairRow();

            titleView = (TextView) v.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            typeView = (TextView) v.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

            // The null checks guard against findViewById not finding the id in the new row.
            if (titleView != null) {
                titleView.setText(pair.first);
            }

            if (typeView != null) {
                typeView.setText(pair.second);
            }
        }

        return v;
    }

}
