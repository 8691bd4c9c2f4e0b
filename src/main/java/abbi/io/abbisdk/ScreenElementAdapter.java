/*
 * List adapter for screen elements. An item whose id is "-1" is shown as a plain section header
 * with the item's title. Every other item gets a Show row with a checked or unchecked icon based
 * on isSelected, plus its title. Filtering, counts and item lookup come from BaseItemAdapter, and
 * getView builds a new view on every call.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ScreenElementAdapter extends BaseItemAdapter {
    private TextView headerView;

    public ScreenElementAdapter(Context c, List<ElementItem> items) {
        super(c, items);
    }

    /**
     * Header with 15dp padding; getView always replaces the placeholder text with the item's
     * title.
     */
    private TextView createHeaderView() {
        int spacing = ViewUtils2.dpToPx(15);

        headerView = new TextView(context);
        headerView.setText("Other screen elements");
        headerView.setTextSize(UiConstants.fontSize);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);

        headerView.setPadding(spacing, spacing, spacing, spacing);
        return headerView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            if (view == null) {
                ScreenListItem item = items.get(position);
                // The id is checked for null before equals, so items with no id become normal rows
                // and are never treated as headers.
                if (item.getId() != null && item.getId().equals("-1")) {

                    // Even when a view is passed in, both branches build a new one, because header
                    // rows and Show rows have different layouts.
                    view = createHeaderView();

                    headerView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(item.getTitle());
                } else {

                    view = createShowRow();

                    titleView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    imageView = (ImageView) view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = (Button) view.findViewById(R.id.abbi_walk_power_mode_show_button_view);

                    // isSelected is unboxed inside bindIcon; a null value throws there, and that
                    // exception is caught below.
                    bindIcon(imageView, item.isSelected());
                    titleView.setText(item.getTitle());
                }
            } else {
                ScreenListItem item = items.get(position);
                if (item.getId() != null && item.getId().equals("-1")) {

                    view = createHeaderView();

                    headerView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(item.getTitle());
                } else {

                    view = createShowRow();

                    titleView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    imageView = (ImageView) view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = (Button) view.findViewById(R.id.abbi_walk_power_mode_show_button_view);

                    bindIcon(imageView, item.isSelected());
                    titleView.setText(item.getTitle());
                }
            }
        }
        catch (Exception e){
            Logger.error(e.getMessage());
        }

        return view;
    }
}
