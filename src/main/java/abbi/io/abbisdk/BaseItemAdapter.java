/*
 * Base list adapter that shows the list it is given, keeps a snapshot of every item for searching,
 * and builds list rows entirely in code. Subclasses call createShowRow or createCheckRow from
 * getView. Each call builds a new row and points the shared widget fields at that row's views, so
 * those fields only ever refer to the most recently built row. filter searches the snapshot and
 * refills the shown list on the main thread, and getCount and getItem then report the filtered
 * result.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class BaseItemAdapter extends BaseAdapter {
    protected Context context;

    /**
     * The list that getCount, getItem and getItemId read; it is the same object as visibleItems.
     */
    protected List<? extends ScreenListItem> items;
    /**
     * Copy taken at construction. filter always searches this copy, so items hidden by one query
     * return when the query is widened. Items added to the caller's list later are not in it.
     */
    protected List<ScreenListItem> allItems;
    /**
     * Not a copy: this is the caller's list cast to ScreenListItem. When filter clears and refills
     * it, the list the caller passed in is also changed, and items sees the new contents.
     */
    protected List<ScreenListItem> visibleItems;
    protected HashMap<Long, Boolean> selectedStates;

    /**
     * Widget fields that createShowRow and createCheckRow overwrite each time they build a row.
     */
    protected ImageView imageView;
    protected TextView titleView;
    protected TextView typeView;
    protected CheckBox checkBox;
    protected Button showButton;

    public BaseItemAdapter(Context context, List<? extends ScreenListItem> items) {
        this.context = context;

        this.items = items;
        this.visibleItems = (List<ScreenListItem>) items;
        // The snapshot must be taken here, before any filter call empties visibleItems.
        this.allItems = new ArrayList<>(visibleItems);
    }

    protected RelativeLayout createShowRow() {
        // Vertical padding and gaps use 5dp converted to pixels. The horizontal row padding of 7
        // is in raw pixels.
        int spacing = ViewUtils2.dpToPx(5);

        RelativeLayout row = new RelativeLayout(context);
        // Blocking focus on children, and making them non-focusable and non-clickable, lets a tap
        // anywhere on the row count as a click on the list item.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setPadding(7, spacing, 7, spacing);

        LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageLayout = new LinearLayout(context);
        LinearLayout.LayoutParams imageLinearLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int imageSpacing = ViewUtils2.dpToPx(15);
        imageLayout.setPadding(imageSpacing, imageSpacing, imageSpacing, imageSpacing);
        imageLinearLayoutParams.gravity = Gravity.START;
        imageLinearLayoutParams.gravity = Gravity.CENTER;
        imageLayout.setLayoutParams(imageLinearLayoutParams);

        imageView = new ImageView(context);
        // These ids let subclass getView code find the widgets again with findViewById on the
        // returned row.
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageLayout.addView(imageView);

        LinearLayout layout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(spacing, 0, spacing, 0);
        layout.setLayoutParams(layoutParam);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");
        // If setting the elevation throws, the message is logged and the row is still built.
        try {
            android.support.v4.view.ViewCompat.setElevation(titleView, 0);
        }
        catch (Throwable e){
            Logger.error(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.colorDarkText));
        titleView.setTextSize(UiConstants.fontSize);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(linearLayoutParams);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(titleView);

        layoutMain.addView(imageLayout);
        layoutMain.addView(layout);
        layoutMain.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams linearLayoutParamsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // On API 17 and above the row is forced left-to-right so the button stays on the right,
        // and the text block is placed left of the button. Below API 17 the text block gets no
        // positioning rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                row.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            catch (Throwable e){
                Logger.error(e.getMessage());
            }
            // This rule depends on showButton receiving this same id further down.
            linearLayoutParamsButton.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_show_button_view);
            linearLayoutParamsButton.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        layoutMain.setLayoutParams(linearLayoutParamsButton);
        // The margin is set on the params object already attached to layoutMain, so it still
        // applies when the row is laid out.
        linearLayoutParamsButton.setMargins(0, 0, spacing, 0);

        showButton = new Button(context);
        showButton.setBackgroundColor((Color.TRANSPARENT));
        showButton.setGravity(Gravity.CENTER);
        showButton.setTextColor(Color.parseColor(UiConstants.colorPrimary));
        showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
        showButton.setPadding(spacing, spacing, spacing * 2, spacing);
        RelativeLayout.LayoutParams buttonLinearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        buttonLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        showButton.setLayoutParams(buttonLinearLayoutParams);
        showButton.setFocusable(false);
        showButton.setFocusableInTouchMode(false);
        // The button only shows its label; because it is not clickable, taps fall through to the
        // list row.
        showButton.setClickable(false);
        showButton.setText("Show");
        showButton.setTextSize(UiConstants.fontSize);

        row.addView(showButton);
        // In a RelativeLayout, position comes from the rules rather than the order views are
        // added; the button is added first only to satisfy the sibling id reference.
        row.addView(layoutMain);
        return row;
    }

    /**
     * Loads the checked image when isSelected is true and the unchecked image otherwise. A null
     * Boolean throws NullPointerException when it is unboxed.
     */
    protected void bindIcon(ImageView btnBindIcon, Boolean isSelected) {
        ImageLoader.getInstance().loadImageInto((isSelected) ? ButtonStyles.checked : ButtonStyles.unchecked, btnBindIcon);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Example: an id of "42" gives 42, and a null id gives -1. An id that is not numeric makes
        // parseLong throw NumberFormatException.
        long id = -1;
        if (items.get(position).getId() != null) {
            id = Long.parseLong(items.get(position).getId());
        }
        return id;
    }


    /**
     * text must not be null. The result is built on the calling thread from allItems alone.
     */
    public void filter(String text) {
        final String query = text.toLowerCase(Locale.getDefault());
        final List<ScreenListItem> result = new ArrayList<>();

        // An empty query restores every item in the snapshot.
        if (query.length() == 0) {
            result.addAll(allItems);
        } else {
            for (ScreenListItem item : allItems) {
                // && binds tighter than ||, so an item matches if its title contains the query
                // ignoring case, or if its id text contains the query. The id is not lower-cased,
                // and a null id becomes the text "null", so the query "nu" matches items with no
                // id.
                if (item.getTitle() != null && item.getTitle().toLowerCase(Locale.getDefault()).contains(query) ||
                        String.valueOf(item.getId()).contains(query)) {
                    result.add(item);
                }
            }
        }

        // The change is posted to the main looper, so filter can be called off the UI thread. The
        // list content is replaced on the main thread right before the notification.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                visibleItems.clear();
                visibleItems.addAll(result);
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Returns an oval 23dp across, filled with the given color string, for example "#FF0000".
     * parseColor throws IllegalArgumentException on text it cannot parse.
     */
    protected GradientDrawable createColorCircle(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        int spacing = ViewUtils2.dpToPx(23);
        drawable.setSize(spacing, spacing);
        drawable.setColor(android.graphics.Color.parseColor(color));
        return drawable;
    }

    /**
     * Builds the same icon-and-text layout as createShowRow, with a smaller type line under the
     * title and a tinted CheckBox on the right in place of the Show button.
     */
    protected RelativeLayout createCheckRow() {
        int spacing = ViewUtils2.dpToPx(5);

        RelativeLayout row = new RelativeLayout(context);
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setPadding(7, spacing, 7, spacing);

        LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageLayout = new LinearLayout(context);
        LinearLayout.LayoutParams imageLinearLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int imageSpacing = ViewUtils2.dpToPx(15);
        imageLayout.setPadding(imageSpacing, imageSpacing, imageSpacing, imageSpacing);
        imageLinearLayoutParams.gravity = Gravity.LEFT;
        imageLinearLayoutParams.gravity = Gravity.CENTER;
        imageLayout.setLayoutParams(imageLinearLayoutParams);

        imageView = new ImageView(context);
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageLayout.addView(imageView);

        LinearLayout layout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(spacing, 0, spacing, 0);
        layout.setLayoutParams(layoutParam);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("title");
        try {
            android.support.v4.view.ViewCompat.setElevation(titleView, 0);
        }
        catch (Throwable e){
            Logger.error(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.colorDarkText));
        // The plain float overload of setTextSize uses sp units, so the title is 20sp and the type
        // line is 12sp.
        titleView.setTextSize(20);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(linearLayoutParams);
        layout.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        typeView.setPadding(0, spacing / 2, 0, 0);
        typeView.setText("type");
        typeView.setTextColor(Color.parseColor(UiConstants.colorTranslucentDark));
        typeView.setTextSize(12);
        RelativeLayout.LayoutParams typeLinearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeLinearLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeLinearLayoutParams);
        layout.addView(typeView);

        layoutMain.addView(imageLayout);
        layoutMain.addView(layout);
        layoutMain.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams linearLayoutParamsCheckbox = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // As in createShowRow, only API 17 and above get the left-to-right direction and the rule
        // placing the text left of the checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                row.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            catch (Throwable e){
                Logger.error(e.getMessage());
            }
            linearLayoutParamsCheckbox.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            linearLayoutParamsCheckbox.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        layoutMain.setLayoutParams(linearLayoutParamsCheckbox);
        linearLayoutParamsCheckbox.setMargins(0, 0, spacing, 0);

        row.addView(layoutMain);
        checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(spacing, spacing, spacing * 2, spacing);
        RelativeLayout.LayoutParams buttonLinearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        buttonLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(buttonLinearLayoutParams);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // Because the checkbox is not clickable, tapping the row does not toggle it; its checked
        // state must be set in code.
        checkBox.setClickable(false);


        // ColorStateList uses the first spec that matches. The minus sign means "not checked", so
        // the divider color is used when unchecked and the blue color when checked.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };

        int[] colors = new int[]{
                Color.parseColor(UiConstants.colorDivider),
                Color.parseColor(UiConstants.colorBlueAlt)
        };

        ColorStateList csl = new ColorStateList(states, colors);

        // Uses the compat helper so the tint also applies on API levels where CompoundButton has
        // no built-in button tint.
        android.support.v4.widget.CompoundButtonCompat.setButtonTintList(checkBox, csl);
        row.addView(checkBox);
        return row;
    }
}
