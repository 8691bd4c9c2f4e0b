/*
 * Displays LinkItem rows in a RecyclerView. onCreateViewHolder delegates to inflateRow, which
 * inflates one row layout and caches its name text and separator views in a LinkViewHolder.
 * onBindViewHolder delegates to fillRow, which writes the item's name and sets the separator's
 * visibility. The caller's list is held by reference, not copied.
 */
package obronor.elementfleet.tech.obronor.resources;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

public class LinkAdapter extends RecyclerView.Adapter
{
    /**
     * The constructor replaces this initial empty list with the caller's list reference.
     */
    private List<LinkItem> items = new ArrayList<LinkItem>();
    private final LayoutInflater inflater;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index)
    {
        // The cast relies on every holder coming from inflateRow, since the adapter has a single
        // view type.
        fillRow((LinkViewHolder) holder, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateRow(parent, viewType);
    }

    public LinkAdapter(Context context, List<LinkItem> items)
    {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public LinkViewHolder inflateRow(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        final View view = inflater.inflate(R.layout.resource_list_row, parent, false);
        return new LinkViewHolder(view);
    }

    public void fillRow(LinkViewHolder holder, int position)
    {
        final LinkItem item = items.get(position);

        // Hides the divider only under the final row: with 3 items, position 2 gets GONE and
        // positions 0 and 1 get VISIBLE. The else branch is needed because a recycled holder keeps
        // the visibility left by its previous row.
        if(position == (items.size()-1))
        {
            holder.separatorView.setVisibility(View.GONE);
        }
        else
        {
            holder.separatorView.setVisibility(View.VISIBLE);
        }

        final String name = item.getName();
        holder.nameView.setText(name);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public static class LinkViewHolder extends RecyclerView.ViewHolder
    {
        final TextView nameView;
        final View separatorView;

        public LinkViewHolder(View view)
        {
            super(view);
            nameView = (TextView) view.findViewById(R.id.resource_name);
            separatorView = view.findViewById(R.id.view_seperator);
        }
    }
}
