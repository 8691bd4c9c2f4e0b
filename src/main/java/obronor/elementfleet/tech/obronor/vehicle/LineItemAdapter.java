/*
 * Binds each object in a JSONArray of order line items to a plain TextView row showing a bullet
 * and its componentDescription. The row count and positions come straight from the array passed to
 * the constructor.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Lists the components of one maintenance order (its "lineItems"), one line each, by the component's
 * description.
 */
public class LineItemAdapter extends RecyclerView.Adapter<LineItemAdapter.LineItemHolder> {

    private final JSONArray lineItems;

    public LineItemAdapter(JSONArray lineItems) {
        // The array is stored as given, not copied, so each bind reads its contents at that
        // moment.
        this.lineItems = lineItems;
    }

    @Override
    public LineItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is in raw pixels, 4 above and 4 below.
        row.setPadding(0, 4, 0, 4);
        return new LineItemHolder(row);
    }

    @Override
    public void onBindViewHolder(LineItemHolder holder, int position) {
        // optString yields an empty string when the key is missing, which leaves just the bullet.
        holder.description.setText("\u2022 " + lineItems.optJSONObject(position).optString("componentDescription"));
    }

    @Override
    public int getItemCount() {
        return lineItems.length();
    }

    static class LineItemHolder extends RecyclerView.ViewHolder {
        final TextView description;

        LineItemHolder(TextView itemView) {
            super(itemView);
            description = itemView;
        }
    }
}
