/*
 * Supplies rows for a list built from (title, value) string pairs. getView chooses the row by the
 * pair's first string: a gray spacer for "separator", a header for "User Attributes", and
 * otherwise a two-line title and value row. Two titles also get a right-aligned text button whose
 * clicks go to ListActionListener: the sync row calls onSync, and the logs row calls onTrackLogs
 * or onSendLogs depending on its value string. The titleView, valueView and rowLayout fields hold
 * whichever row was built last, since each builder overwrites them.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PowerModeListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference; getCount, getItem and getView read it directly.
     */
    private ArrayList<Pair<String, String>> items;
    private ListActionListener listener;
    /**
     * These three fields point at the views of the most recently built row and are not tied to any
     * position.
     */
    private TextView titleView;
    private TextView valueView;
    private RelativeLayout rowLayout;

    public PowerModeListAdapter(Context context, ArrayList<Pair<String, String>> items, ListActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * The title and value text are placeholders that getView replaces; their ids are how getView
     * finds the two views again.
     */
    private RelativeLayout createAppInfoRow() {
        int padding = ViewUtils2.dpToPx(5);
        int horizontalPadding = ViewUtils2.dpToPx(8);

        rowLayout = new RelativeLayout(context);
        // Blocking descendant focus keeps the child views from taking focus away from the list row
        // itself.
        rowLayout.setDescendantFocusability(RelativeLayout.FOCUS_BLOCK_DESCENDANTS);
        rowLayout.setPadding(horizontalPadding, padding, horizontalPadding, padding);

        LinearLayout textLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(padding, padding, padding, padding);
        textLayout.setLayoutParams(layoutParams);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("App Info title");
        try {
            // A failure setting elevation is caught and logged, and the row is still built.
            ViewCompat.setElevation(titleView, 0);
        } catch (Throwable t) {
            Logger.error(t.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.colorDarkText));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(titleParams);
        // Applied after the color and size above, so a color or size in that style can override
        // them.
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        textLayout.addView(titleView);

        valueView = new TextView(context);
        valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // Half of the 5 dp padding separates the value from the title.
        valueView.setPadding(0, padding / 2, 0, 0);
        valueView.setText("App Info value");
        valueView.setTextColor(Color.parseColor(UiConstants.colorTranslucentDark));
        valueView.setTextSize(12);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(valueParams);
        textLayout.addView(valueView);

        rowLayout.addView(textLayout);
        return rowLayout;
    }

    /**
     * Fixed title with 15 dp padding; getView uses it when the first string is exactly "User
     * Attributes" and ignores the second string.
     */
    private RelativeLayout createHeaderRow() {
        int padding = ViewUtils2.dpToPx(15);

        rowLayout = new RelativeLayout(context);
        rowLayout.setDescendantFocusability(RelativeLayout.FOCUS_BLOCK_DESCENDANTS);

        titleView = new TextView(context);
        titleView.setText("User Attributes");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        titleView.setId(R.id.abbi_walk_power_mode_list_header_view);
        titleView.setPadding(padding, padding, padding, padding);
        rowLayout.addView(titleView);

        return rowLayout;
    }

    private RelativeLayout createSeparatorRow() {
        rowLayout = new RelativeLayout(context);
        rowLayout.setDescendantFocusability(RelativeLayout.FOCUS_BLOCK_DESCENDANTS);

        View separator = new View(context);
        separator.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 50));
        separator.setBackgroundColor(Color.parseColor("#f6f6f6"));
        rowLayout.addView(separator);

        return rowLayout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<String, String> item = items.get(position);
        View view = null;

        switch (item.first) {
            case "separator":
                view = createSeparatorRow();
                break;
            case "User Attributes":
                view = createHeaderRow();
                break;
            default:
                view = createAppInfoRow();
                // Looks the two text views up by id on the new row, which gives the same views the
                // builder just stored in these fields.
                titleView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                valueView = (TextView) view.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
                if (titleView != null) {
                    titleView.setText((CharSequence) item.first);
                }
                if (valueView != null) {
                    valueView.setText((CharSequence) item.second);
                }

                String title = item.first;
                switch (title) {
                    case "Sync app":
                        // The button is added only when the row has no view with this id yet.
                        if (view.findViewById(R.id.abbi_walk_power_mode_sync_button) == null) {
                            Button syncButton = new Button(context);
                            syncButton.setId(R.id.abbi_walk_power_mode_sync_button);
                            syncButton.setBackgroundColor(0);
                            syncButton.setTextColor(Color.parseColor(UiConstants.colorPrimary));
                            syncButton.setText("Sync");
                            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // The layout direction is forced to left-to-right only on versions
                            // above JELLY_BEAN_MR1.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                buttonParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                            }
                            // Pins the button to the right edge, over the right end of the text
                            // block.
                            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            syncButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onSync();
                                    }
                                }
                            });
                            ((RelativeLayout) view).addView(syncButton, buttonParams);
                        }
                        break;
                    case "Acme Logs":
                        if (view.findViewById(R.id.abbi_walk_power_mode_send_logs_button) == null) {
                            Button logsButton = new Button(context);
                            logsButton.setId(R.id.abbi_walk_power_mode_send_logs_button);
                            logsButton.setBackgroundColor(0);
                            logsButton.setTextColor(Color.parseColor(UiConstants.colorPrimary));
                            logsButton.setText("Send Logs");
                            RelativeLayout.LayoutParams logsParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                logsParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
                            }
                            logsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            View.OnClickListener clickListener;
                            // The value string picks the action: exactly "Start Tracking SDK Logs"
                            // gives a "Track Logs" button calling onTrackLogs, and any other value
                            // keeps "Send Logs" and calls onSendLogs. A null value string throws
                            // here.
                            if (item.second.equals("Start Tracking SDK Logs")) {
                                logsButton.setText("Track Logs");
                                clickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onTrackLogs();
                                        }
                                    }
                                };
                            } else {
                                logsButton.setText("Send Logs");
                                clickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onSendLogs();
                                        }
                                    }
                                };
                            }
                            logsButton.setOnClickListener(clickListener);
                            ((RelativeLayout) view).addView(logsButton, logsParams);
                        }
                        break;
                    default:
                        // Any other title removes a logs or sync button if the row has one, so
                        // only the two matching titles show a button.
                        View existingLogsButton = view.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                        if (existingLogsButton != null) {
                            ((ViewGroup) existingLogsButton.getParent()).removeView(existingLogsButton);
                        }
                        View existingSyncButton = view.findViewById(R.id.abbi_walk_power_mode_sync_button);
                        if (existingSyncButton != null) {
                            ((ViewGroup) existingSyncButton.getParent()).removeView(existingSyncButton);
                        }
                        break;
                }
                break;
        }
        return view;
    }

    /**
     * Each row button checks the listener for null before calling these.
     */
    public interface ListActionListener {
        void onSync();

        void onSendLogs();

        void onTrackLogs();
    }
}
