/*
 * Binds ScreenListItem data into check rows for a list of screens or goals, reusing recycled rows.
 * Each row gets its title and type text, a coloured circle chosen by the item's own selected flag,
 * and a checkbox state looked up in selectedStates under the item's id parsed as a number.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for screen and goal list items.
 *
 */
public class ScreenItemAdapter extends BaseItemAdapter {

    /**
     * Constructor.
     *
     * @param context Activity context
     * @param items   Screen or goal list
     */
    public ScreenItemAdapter(final Context context, final List<ScreenListItem> items, HashMap<Long, Boolean> selectedStates) {
        super(context, items);
        // The map is kept as given; if it is null, every checkbox is left untouched.
        this.selectedStates = selectedStates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // In a recycled row, the child views are looked up again by id so that the fields refer to
        // this row's children before they are filled.
        if (view == null) {
            view = createCheckRow();
        } else {
            titleView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            typeView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            imageView = (ImageView) view.findViewById(R.id.abbi_walk_power_mode_image_view);
            checkBox = (CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
        }
        ScreenListItem item = items.get(position);
        if (titleView != null) {
            titleView.setText(item.getTitle());
        }
        if (typeView != null) {
            typeView.setText(item.getType());
        }
        if (imageView != null) {
            imageView.setImageDrawable(item.isSelected() ? createColorCircle("#FF00EB97") :
                    createColorCircle("#FFFF6060"));
        }
        if(selectedStates!=null && checkBox!=null){
            // Item ids must be numeric strings. A null or non-numeric id counts as unchecked.
            Long itemIdLong = null;
            try {
                itemIdLong = Long.parseLong(item.getId());
            } catch (NumberFormatException e) {
                itemIdLong = null;
            }
            // The box is ticked only when the map holds TRUE for the id; a missing key, a null
            // value or FALSE all untick it, which also clears state left over from a recycled row.
            if(itemIdLong!=null && selectedStates.containsKey(itemIdLong) && selectedStates.get(itemIdLong)!=null && selectedStates.get(itemIdLong)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
        return view;
    }
}
