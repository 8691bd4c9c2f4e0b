/*
 * Displays one invoice's line items in a RecyclerView and collects the driver's yes/no answer and
 * comment for each line. onBindViewHolder chooses a binding mode from the status string.
 * "Approved" gives a read-only row through bindClosedInvoice. "open" gives an editable row through
 * bindOpenInvoice, plus a radio listener that writes ContractId, StatusCd and Active straight into
 * the details list. Text typed into a row's comment box reaches the same list through
 * InvoiceCommentWatcher, so getDetails returns the edited items. Row 0 also shows the invoice
 * header from the first summary, and the view-more button later reads that summary for the invoice
 * number.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;

/*
  This Adapter class used to display RecyclerView
 */
public class InvoiceDetailAdapter extends RecyclerView.Adapter<InvoiceDetailAdapter.InvoiceViewHolder> {

    /**
     * status selects the binding mode, unitNumber is shown on every row, and psnId is stamped onto
     * an item before the item is handed to the view-more screen.
     */
    private String status, unitNumber, psnId;
    /**
     * The rows to display, one per entry; radio answers and comments are written back into these
     * same objects.
     */
    private ArrayList<InvoiceSupplierDetails> details = new ArrayList<>();
    /**
     * Only the first element is read, by showHeader.
     */
    private ArrayList<InvoiceAssetDetails> summaries = new ArrayList<>();
    /**
     * Assigned by showHeader when row 0 is bound, and read by the view-more click handler for the
     * invoice number.
     */
    InvoiceAssetDetails summary;
    /**
     * When this is null, tapping view more builds the fragment but never shows it.
     */
    FragmentManager fragmentManager = null;
    Context context;

    public InvoiceDetailAdapter() {
    }

    /**
     * Both lists are cast to ArrayList, so callers must pass ArrayList instances or the
     * constructor throws ClassCastException; the adapter keeps the caller's list objects
     * themselves, so edits made here are visible to the caller.
     */
    public InvoiceDetailAdapter(Context context, List<InvoiceSupplierDetails> details, String status, String unitNumber, List<InvoiceAssetDetails> summaries, String psnId, FragmentManager fragmentManager) {
        this.context = context;
        this.details = (ArrayList<InvoiceSupplierDetails>) details;
        this.status = status;
        this.unitNumber = unitNumber;
        this.summaries = (ArrayList<InvoiceAssetDetails>) summaries;
        this.psnId = psnId;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(context).inflate(R.layout.invoice_detail_item_adapter, parent, false);
        return new InvoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final InvoiceViewHolder holder, final int position) {

        // Turning recycling off keeps each holder on one position, so the radio listener and text
        // watcher attached below stay with the row they were bound for.
        holder.setIsRecyclable(false);
        final InvoiceSupplierDetails invoiceSupplierDetails = details.get(position);

        if (!details.isEmpty()) {

            showHeader(position, holder);

            // Both status checks ignore case; any other status binds only the header and the
            // view-more button.
            if (status.equalsIgnoreCase("Approved")) {

                holder.radioLayout.setVisibility(View.GONE);  // hide radio buttons
                bindClosedInvoice(invoiceSupplierDetails, holder);
            } else if (status.equalsIgnoreCase("open")) {
                bindOpenInvoice(invoiceSupplierDetails, holder, position);

                // items not marked active default to approved
                if (!invoiceSupplierDetails.active) {

                    // Active stays false here, so this default is applied again on every bind
                    // until the driver picks an answer.
                    details.get(position).setContractId("Yes");
                    details.get(position).setStatusCd("Y");
                    // The watcher was attached in bindOpenInvoice before this call, so clearing
                    // the box also empties the item's BillingRefId that was just loaded into it.
                    holder.comments.setText("");
                }

                // Registered before the No button is checked further down, so that check runs the
                // No branch and makes the comment box and reason visible again.
                holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {

                        // Yes hides and clears the comment, which through the watcher also wipes
                        // the saved BillingRefId; No keeps whatever was typed. Both branches set
                        // Active, so the default above no longer overrides the answer on later
                        // binds.
                        if (checkId == R.id.invoice_detail_radio_yes) {

                            holder.comments.setVisibility(View.GONE);
                            holder.reason.setVisibility(View.GONE);
                            details.get(position).setActive(true);
                            details.get(position).setContractId("Yes");
                            details.get(position).setStatusCd("Y");
                            holder.comments.setText("");
                        } else if (checkId == R.id.invoice_detail_radio_no) {

                            holder.comments.setVisibility(View.VISIBLE);
                            holder.reason.setVisibility(View.VISIBLE);
                            details.get(position).setActive(true);
                            details.get(position).setContractId("No");
                            details.get(position).setStatusCd("N");
                        }
                    }
                });

                // A row answered No shows that answer and its comment again when it is bound anew.
                if (invoiceSupplierDetails.active && invoiceSupplierDetails.getStatusCd().equals("N")) {
                    // The comment text is not set here; bindOpenInvoice already restored it from
                    // BillingRefId, and the unanswered-row clearing above is skipped for active
                    // items.
                    holder.noRadio.setChecked(true);
                }
            }
        }

        // Opens the line-item detail screen; setOwnerId and setInvoiceId change the entry held in
        // details itself, and that same object is placed in the bundle.
        holder.viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InvoiceViewMoreFragment invoiceViewMoreFragment = new InvoiceViewMoreFragment();
                Bundle bundle = new Bundle();
                InvoiceSupplierDetails invoiceSupplierDetailsPojo = details.get(position);
                invoiceSupplierDetailsPojo.setOwnerId(psnId);
                // summary comes from showHeader, which fills it when row 0 is bound.
                invoiceSupplierDetailsPojo.setInvoiceId(summary.getInvNo());
                bundle.putSerializable("invoiceSupplierDetailsPojo", invoiceSupplierDetailsPojo);
                invoiceViewMoreFragment.setArguments(bundle);

                if (fragmentManager != null) {
                    final FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.activity_base_frame_for_fragments, invoiceViewMoreFragment);
                    // Adding to the back stack lets Back return to this invoice's line items.
                    ft.addToBackStack((String) null);
                    ft.commit();
                }

            }
        });

        holder.vehicleDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    // binding `header` values
    private void showHeader(int position, InvoiceViewHolder holder) {

        // Only row 0 fills and shows the header, using the first summary; summaries must then be
        // non-empty, or get(0) throws IndexOutOfBoundsException.
        if (position == 0) {

            holder.headerLayout.setVisibility(View.VISIBLE);
            summary = summaries.get(0);
            // First and last name are joined with two spaces.
            holder.driverName.setText(summary.getFirstNm() + "  " + summary.getLastNm());
            holder.invoiceNumber.setText(summary.getInvNo());
            holder.invoiceDate.setText(NetworkUtils.formatDayMonthYear(summary.getInvSmryDt()));
        }
    }

    /**
     * Fills an editable row. The watcher is attached before the stored BillingRefId is set into
     * the box, so loading the text passes through the watcher and writes the same value back.
     */
    private void bindOpenInvoice(final InvoiceSupplierDetails invoiceSupplierDetails, final InvoiceViewHolder holder, int position) {

        // approvedLabel is hidden only for ApproveInd Y or N (any case); other values leave it as
        // the layout defines it.
        if (invoiceSupplierDetails.getApproveInd().equalsIgnoreCase("Y") || invoiceSupplierDetails.getApproveInd().equalsIgnoreCase("N")) {

            holder.approvedLabel.setVisibility(View.GONE);
        }

        holder.radioLayout.setVisibility(View.VISIBLE);
        holder.comments.addTextChangedListener(new InvoiceCommentWatcher(position));
        holder.comments.setText(invoiceSupplierDetails.getBillingRefId());

        // A supplier name that is blank after trimming shows the not-available string in light
        // gray and not upper-cased; getSupplierNm must not return null.
        if (!invoiceSupplierDetails.getSupplierNm().trim().equalsIgnoreCase("")) {

            Log.d("----->>>", "" + invoiceSupplierDetails.getSupplierNm().trim());
            holder.supplierName.setText(invoiceSupplierDetails.getSupplierNm());

        } else {

            Log.d("-----+++", "" + invoiceSupplierDetails.getSupplierNm().trim());
            holder.supplierName.setText(context.getResources().getString(R.string.notavailable));
            holder.supplierName.setTextColor(context.getColor(R.color.light_gray));
            holder.supplierName.setAllCaps(false);
        }


        holder.txnDate.setText(NetworkUtils.formatDayMonthYear(invoiceSupplierDetails.getTxnDt()));
        // Charge code, a space, "$" and the amount rounded to two decimals, e.g. code "GAS" with
        // amount "12.5" gives "GAS $12.50". Double.valueOf throws NumberFormatException on
        // non-numeric text, and String.format uses the default locale's decimal separator.
        holder.amount.setText(invoiceSupplierDetails.getChrgCd() + " " + "$" + String.format("%.2f", Double.valueOf(invoiceSupplierDetails.getChrgAmt())));
        holder.vehicleDesc.setText(invoiceSupplierDetails.getVehDesc());
        holder.unitNumberView.setText("# " + unitNumber);

        bindCategory(invoiceSupplierDetails, holder);
    }

    /**
     * Fills a read-only row. It hides the divider, gives mainLayout a weight of 2 and sets 50, 35,
     * 50, 0 pixel margins on childLayout. The same params object is reused for the reason view
     * further down.
     */
    private void bindClosedInvoice(InvoiceSupplierDetails invoiceSupplierDetails, InvoiceViewHolder holder) {

        holder.verticalDivider.setVisibility(View.GONE);
        holder.mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(50, 35, 50, 0);
        holder.childLayout.setLayoutParams(params);

        if (!invoiceSupplierDetails.getSupplierNm().trim().equalsIgnoreCase("")) {

            Log.d("----->>>", "" + invoiceSupplierDetails.getSupplierNm().trim());
            holder.supplierName.setText(invoiceSupplierDetails.getSupplierNm());
        } else {
            Log.d("-----+++", "" + invoiceSupplierDetails.getSupplierNm().trim());
            holder.supplierName.setText(context.getResources().getString(R.string.notavailable));
            holder.supplierName.setTextColor(context.getColor(R.color.light_gray));
            holder.supplierName.setAllCaps(false);
        }

        holder.txnDate.setText(NetworkUtils.formatDayMonthYear(invoiceSupplierDetails.getTxnDt()));
        holder.amount.setText(invoiceSupplierDetails.getChrgCd() + " " + "$" + String.format("%.2f", Double.valueOf(invoiceSupplierDetails.getChrgAmt())));
        holder.vehicleDesc.setText(invoiceSupplierDetails.getVehDesc());
        holder.unitNumberView.setText("# " + unitNumber);

        bindCategory(invoiceSupplierDetails, holder);

        // The radio group is hidden here as well as the radio layout that onBindViewHolder already
        // hid.
        holder.radioGroup.setVisibility(View.GONE);

        // Y shows "Yes" and N shows "No"; any other value leaves the label's text as it was.
        if (invoiceSupplierDetails.getApproveInd().equalsIgnoreCase("Y")) {


            holder.approvedLabel.setText("Yes");


        } else if (invoiceSupplierDetails.getApproveInd().equalsIgnoreCase("N")) {

            holder.approvedLabel.setText("No");
        }

        //bind reason , if not null
        if (invoiceSupplierDetails.getDisputeReason() != null && !invoiceSupplierDetails.getDisputeReason().equalsIgnoreCase("null") && invoiceSupplierDetails.getApproveInd().equalsIgnoreCase("N")) {
            // The reason appears only on N rows whose dispute reason is neither null nor the
            // literal text "null".
            holder.reason.setVisibility(View.VISIBLE);

            if (!invoiceSupplierDetails.getDisputeReason().trim().equalsIgnoreCase("")) {

                holder.reason.setText(context.getString(R.string.invoice_reason) + "\n" + invoiceSupplierDetails.getDisputeReason());
                // Only a non-blank reason gets childLayout's margins; a blank one shows "Reason:"
                // and the not-available string in light gray.
                holder.reason.setLayoutParams(params);
            } else {

                holder.reason.setText("Reason:" + "  " + context.getResources().getString(R.string.notavailable));
                holder.reason.setTextColor(context.getColor(R.color.light_gray));
                holder.reason.setAllCaps(false);
            }

        } else
            holder.reason.setVisibility(View.GONE);

        //bind approved status
        if (invoiceSupplierDetails.getApproveInd().equalsIgnoreCase("Y")) {
            // Y shows "Approved" and N shows "Pending"; any other value leaves approvedStatus
            // untouched.
            holder.approvedStatus.setVisibility(View.VISIBLE);
            holder.approvedStatus.setText("Approved");

        } else if (invoiceSupplierDetails.getApproveInd().equalsIgnoreCase("N")) {
            holder.approvedStatus.setVisibility(View.VISIBLE);
            holder.approvedStatus.setText("Pending");
        }

    }

    /**
     * The category text always goes on fuelButton. MAINT and SAFETY get a blue background, FUEL
     * orange and OTHER light gray, matched ignoring case; any other category keeps the layout's
     * background.
     */
    private void bindCategory(InvoiceSupplierDetails invoiceSupplierDetails, InvoiceViewHolder holder) {

        if (invoiceSupplierDetails.getChrgCdCtgy().equalsIgnoreCase("MAINT") || invoiceSupplierDetails.getChrgCdCtgy().equalsIgnoreCase("SAFETY")) {

            holder.fuelButton.setText(invoiceSupplierDetails.getChrgCdCtgy());
            holder.fuelButton.setBackgroundColor(context.getColor(R.color.text_color_blue));
        } else if (invoiceSupplierDetails.getChrgCdCtgy().equalsIgnoreCase("FUEL")) {

            holder.fuelButton.setText(invoiceSupplierDetails.getChrgCdCtgy());
            holder.fuelButton.setBackgroundColor(context.getColor(R.color.color_orange));
        } else if (invoiceSupplierDetails.getChrgCdCtgy().equalsIgnoreCase("OTHER")) {

            holder.fuelButton.setText(invoiceSupplierDetails.getChrgCdCtgy());
            holder.fuelButton.setBackgroundColor(context.getColor(R.color.light_gray));
        } else {
            holder.fuelButton.setText(invoiceSupplierDetails.getChrgCdCtgy());
        }
    }

    @Override
    public int getItemCount() {
        // One row per line item; the header is drawn inside row 0, not as an extra row.
        return details.size();
    }

    /**
     * Looks up every view of the row layout once, so binding only sets values.
     */
    public class InvoiceViewHolder extends RecyclerView.ViewHolder {

        final TextView supplierName;
        final TextView txnDate;
        final TextView amount;
        final TextView vehicleDesc;
        final TextView unitNumberView;
        final TextView reason;
        final TextView approvedLabel;
        final TextView driverName;
        final TextView invoiceNumber;
        final TextView invoiceDate;
        final TextView approvedStatus;
        final Button viewMoreButton;
        final Button fuelButton;
        final EditText comments;
        final RadioGroup radioGroup;
        final RadioButton yesRadio;
        final RadioButton noRadio;
        final LinearLayout radioLayout;
        final LinearLayout mainLayout;
        final LinearLayout childLayout;
        final LinearLayout headerLayout;
        final View verticalDivider;

        @SuppressLint("ClickableViewAccessibility")
        public InvoiceViewHolder(View view) {
            super(view);

            supplierName = view.findViewById(R.id.invoice_detail_tv_supplier_name);
            txnDate = view.findViewById(R.id.invoice_detail_tv_txnDate);
            amount = view.findViewById(R.id.invoice_detail_tv_chrgCD_amonut);
            vehicleDesc = view.findViewById(R.id.invoice_detail_tv_vehicle_desc);
            unitNumberView = view.findViewById(R.id.invoice_detail_tv_unit_number);
            reason = view.findViewById(R.id.invoice_detail_tv_reason);
            approvedLabel = view.findViewById(R.id.invoice_detail_tv_approved);
            driverName = view.findViewById(R.id.invoice_detail_driver_name);
            invoiceNumber = view.findViewById(R.id.invoice_detail_inv_number);
            invoiceDate = view.findViewById(R.id.invoice_detail_inv_date);
            approvedStatus = view.findViewById(R.id.invoice_tv_approved);
            viewMoreButton = view.findViewById(R.id.invoice_detail_btn_view_more);
            fuelButton = view.findViewById(R.id.invoice_detail_btn_fuel_btn);
            comments = view.findViewById(R.id.invoice_detail_edit_comments);
            radioGroup = view.findViewById(R.id.invoice_detail_radio_group);
            yesRadio = view.findViewById(R.id.invoice_detail_radio_yes);
            noRadio = view.findViewById(R.id.invoice_detail_radio_no);
            radioLayout = view.findViewById(R.id.invoice_detail_radio_group_layout);
            mainLayout = view.findViewById(R.id.invoice_detail_main_linear);
            childLayout = view.findViewById(R.id.invoice_detail_child_linear);
            headerLayout = view.findViewById(R.id.invoice_details_linear_layour_main);
            verticalDivider = view.findViewById(R.id.invoice_detail_view_vertical);

            // Returning false passes each touch on to the EditText's own handling, so focus and
            // typing work as usual.
            comments.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
    }

    /**
     * Writes every change of one row's comment box into BillingRefId of the details entry at the
     * position captured when the watcher was created.
     */
    public class InvoiceCommentWatcher implements TextWatcher {

        private int position;

        public InvoiceCommentWatcher(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            Log.d("inv adapter", "" + i1);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            // onTextChanged receives the whole new text, so BillingRefId always holds the full
            // current comment, not just the changed part.
            details.get(position).setBillingRefId(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

            Log.d("inv adapter", "" + editable);
        }
    }

    /**
     * Returns the adapter's live list, including radio answers and comments, for the caller to
     * read after the driver's edits.
     */
    public List<InvoiceSupplierDetails> getDetails() {
        return details;
    }
}
