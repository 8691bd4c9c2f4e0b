/*
 * Displays a list of strings in a RecyclerView, splitting any line that contains a digit into a
 * title and a separate price column. Lines without digits are shown unchanged with the price view
 * hidden. The Context is used only to fetch the unlead string placed before split titles.
 */
package obronor.elementfleet.tech.obronor.findservices.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlainStringAdapter extends RecyclerView.Adapter {

    private List<String> items;
    Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        PlainStringAdapter.PlainStringHolder ph = (PlainStringHolder) holder;
        fillHolder(ph, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return newHolder(viewGroup, i);
    }

    public PlainStringAdapter(List<String> list, Context context){
        this.items = list;
        this.context = context;
    }

    public PlainStringHolder newHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rowview_plain_string, viewGroup, false);
        PlainStringHolder pvh = new PlainStringHolder(v);
        return pvh;
    }

    public void fillHolder(PlainStringHolder holder, final int position){

        String line = items.get(position);

        // Any single digit anywhere in the line selects the split layout.
        Pattern r = Pattern.compile("([0-9])");
        Matcher m = r.matcher(line);

        // Lines containing digits are split into a title and a price
        if(m.find()) {
            line.replaceAll("[^0-9$]", "");
            // The price keeps everything except ASCII letters, and the title drops digits and the
            // literal "$. " sequence. For "$3.25 Diesel" the price becomes "$3.25 " and the title
            // "Diesel", shown after the unlead prefix.
            String mOnlyPrice = line.replaceAll("([a-zA-Z])", "");
            String mOnlyTitle = line.replaceAll("\\d", "").replace("$. ", "");
            holder.titleText.setText(context.getResources().getString(R.string.unlead) + " " + mOnlyTitle);
            holder.priceText.setText(mOnlyPrice);
            // Visibility is set in both branches because a recycled row may have been bound by the
            // other case.
            holder.priceText.setVisibility(View.VISIBLE);

        } else {
            holder.titleText.setText(items.get(position));
            holder.priceText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class PlainStringHolder extends RecyclerView.ViewHolder {

        TextView titleText, priceText;

        PlainStringHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.rowview_plain_string_text);
            priceText = itemView.findViewById(R.id.rowview_plain_string_text_price);
        }

    }

}
