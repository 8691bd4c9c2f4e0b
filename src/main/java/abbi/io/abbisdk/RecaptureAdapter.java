/*
 * Renders screen list rows with a selection icon, a title and a button that reads "recapture" when
 * enabled or is hidden otherwise. It reuses BaseItemAdapter's item list and row creation.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class RecaptureAdapter extends BaseItemAdapter {
    private boolean showRecapture;

    public RecaptureAdapter(Context context, List<ScreenListItem> items, boolean showRecapture) {
        super(context, items);
        this.showRecapture = showRecapture;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // New rows come from createShowRow. Reused rows have their views looked up again into
            // the shared titleView, imageView and showButton fields that the code below reads.
            if (convertView == null) {
                convertView = createShowRow();
            } else {
                titleView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                imageView = convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
                showButton = convertView.findViewById(R.id.abbi_walk_power_mode_show_button_view);
            }

            ScreenListItem item = items.get(position);
            bindIcon(imageView, item.isSelected());

            if (titleView != null) {
                titleView.setText(item.getTitle());
            }

            if (showButton != null) {
                if (showRecapture) {
                    showButton.setText("recapture");
                } else {
                    // INVISIBLE keeps the button's space in the row layout, unlike GONE.
                    showButton.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            // On failure, the row is still returned, possibly only partly bound.
            Logger.error(e.getMessage());
        }

        return convertView;
    }
}
