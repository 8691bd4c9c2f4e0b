/*
 * Shows a list of ResourceItem entries as rows of the resource_list_row layout, each row showing
 * the item's name. onCreateViewHolder inflates a row and wraps it in ItemViewHolder, which looks
 * up the title and separator views once per row. onBindViewHolder then fills those views for each
 * position.
 */
package obronor.elementfleet.tech.obronor.resources2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ItemViewHolder> {

    private List<ResourceItem> items = new ArrayList<>();
    private final LayoutInflater inflater;

    /**
     * The given list replaces the empty default and is read on every bind and count, so later
     * changes to it show once the adapter is notified.
     */
    public ResourceAdapter(Context context, List<ResourceItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.resource_list_row, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        return itemViewHolder;
    }

    @Override public void onBindViewHolder(ItemViewHolder holder, int position) {
        ResourceItem item = items.get(position);

        // With 3 items, positions 0 and 1 show a separator and position 2 hides it; the else
        // branch is needed because a recycled holder keeps the visibility from its last bind.
        if (position == items.size() - 1) {
            holder.separatorView.setVisibility(View.GONE);
        } else {
            holder.separatorView.setVisibility(View.VISIBLE);
        }

        String title = item.getName();
        holder.titleView.setText(title);
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final View separatorView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.resource_name);
            separatorView = itemView.findViewById(R.id.view_seperator);
        }
    }
}
