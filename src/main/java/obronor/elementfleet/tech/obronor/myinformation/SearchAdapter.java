/*
 * Shows each zip lookup result as a row with "city, state" on one line and the county on another.
 * The adapter and its base class share the caller's list, so new results appear when that list is
 * refilled and notifyDataSetChanged is called. The filter returns that same list for any typed
 * text and only asks for a redraw.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;

/**
 * Suggestions for the zip code field. The list is the caller's, filled from the zip lookup
 * response, so the filter keeps every entry instead of matching them against the typed text.
 */
public class SearchAdapter extends ArrayAdapter<SearchItem> {
    private final ArrayList<SearchItem> items;
    private final int layoutId;

    public SearchAdapter(Context context, int layoutId, ArrayList<SearchItem> items) {
        super(context, layoutId, items);
        // Same list object the base class was given, so getView, getItemAt and the base count all
        // see one set of entries.
        this.items = items;
        this.layoutId = layoutId;
    }

    public SearchItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates only when no recycled row is offered; a recycled row is reused and its two
            // texts are overwritten.
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        SearchItem item = items.get(position);
        ((TextView) view.findViewById(R.id.tv_zipsearch_city)).setText(item.getCity() + ", " + item.getState());
        ((TextView) view.findViewById(R.id.tv_zipsearch_county)).setText(item.getCounty());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
