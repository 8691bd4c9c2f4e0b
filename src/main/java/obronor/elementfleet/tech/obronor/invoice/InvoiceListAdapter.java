/*
 * Binds a list of invoice summaries to RecyclerView rows, with one inflated row layout per
 * invoice. Each row holds two alternative views, an open card and a completed panel. bindHolder
 * shows one of them by comparing the invoice's review-status text with two string resources, then
 * fills in the matching dates through NetworkUtils formatters. onCreateViewHolder and
 * onBindViewHolder only forward to createHolder and bindHolder.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;

public class InvoiceListAdapter extends RecyclerView.Adapter {

    /**
     * Replaced by the constructor's list. The adapter keeps that same reference, so later edits to
     * the caller's list appear only once the adapter is notified of them.
     */
    private List<InvoiceListPojo> invoices = new ArrayList<>();
    Context context;


    @Override
    public int getItemCount() {
        return invoices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a recycled holder only for
        // the same position. The viewType passed to onCreateViewHolder therefore carries no layout
        // choice.
        return position;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        bindHolder((InvoiceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Constructor to initialise invoice list and context
     *
     * @param context  context of list fragment
     * @param invoices list of invoices
     */
    public InvoiceListAdapter(Context context, List<InvoiceListPojo> invoices) {
        this.context = context;
        // Stored as given, not copied.
        this.invoices = invoices;
    }


    /**
     * creates the item view that is used to hold an invoice data in invoice list
     *
     * @return invoice item view
     */

    public InvoiceViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.fragment_invoice_list_item, parent, false);
        InvoiceViewHolder holder = new InvoiceViewHolder(v);

        return holder;
    }

    /**
     * binds the provided invoice data to the view
     *
     * @param holder   invoice item view
     * @param position Position of the invoice in the invoice list
     */

    public void bindHolder(InvoiceViewHolder holder, final int position) {
        InvoiceListPojo current = invoices.get(position);

        if (invoices.isEmpty()) {
            holder.cardView.setVisibility(View.GONE);
            holder.completedView.setVisibility(View.GONE);
        } else {


            // Matching ignores case but otherwise needs the server's status text to equal one of
            // the two localized resources, and the status must not be null. For any other status,
            // neither view's visibility is touched.
            if (current.getReviewStatusCdShortDesc().equalsIgnoreCase(context.getResources().getString(R.string.invoice_open_from_response))) {
                holder.completedView.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);
                holder.openDateText.setText(NetworkUtils.formatMonthYear(current.getInvSmryDt()));
            } else if (current.getReviewStatusCdShortDesc().equalsIgnoreCase(context.getResources().getString(R.string.invoice_approved_from_response))) {
                holder.cardView.setVisibility(View.GONE);
                holder.completedView.setVisibility(View.VISIBLE);
                holder.completedDateText.setText(NetworkUtils.formatMonthYear(current.getInvSmryDt()));
                // The label resource is joined directly to the formatted date, so any space
                // between them has to come from the resource text.
                holder.approvedDateText.setText(context.getString(R.string.invoice_approved) + NetworkUtils.formatDayMonthYear(current.getDriverApproveDt()));

            }

        }
    }


    /**
     * Looks up the row's child views once per inflated row. bindHolder changes only the card, the
     * completed view and the three date texts.
     */
    public class InvoiceViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        LinearLayout openView, completedView;
        ImageView rightArrow, checkmarkImage;
        TextView openDateText, completedDateText, approvedDateText;
        Button approveButton;


        public InvoiceViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.invoice_list_item_cardview);
            openView = itemView.findViewById(R.id.invoice_list_item_open_view);
            completedView = itemView.findViewById(R.id.invoice_list_item_comp_view);
            rightArrow = itemView.findViewById(R.id.invoice_list_item_rightarrow);
            checkmarkImage = itemView.findViewById(R.id.invoice_list_item_checkmark_image);
            openDateText = itemView.findViewById(R.id.invoice_list_item_invoice_open_smry_date);
            completedDateText = itemView.findViewById(R.id.invoice_list_item_cmp_inv_smry_date);
            approvedDateText = itemView.findViewById(R.id.invoice_list_item_apprv_date);
            approveButton = itemView.findViewById(R.id.invoice_list_item_btn_approve);

        }
    }
}
